package com.talbemex.dis.error;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for reading KB version from CameraSettingsKB_xxx.json file
 */
public class KbVersionReader {
    /**
     * Returns KB version from CameraSettingsKB_xxx.json file
     *
     * @param filename name of file to read
     * @return KB version, or null when the file cannot be read or parsed
     */
    public static String readKbVersion(String filename) {
        String ret = null;
        try {
            FileInputStream fis = new FileInputStream(filename);
            // Reads the whole file in one call, sized by available(), which for a local file gives
            // its remaining length.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            String str = new String(data, "UTF-8");
            JSONObject json = new JSONObject(str);

            // optString returns an empty string, not null, when the key is missing, so a file that
            // parses without a kbVersion still gives a non-null result.
            ret = json.optString("kbVersion");
        } catch (IOException | JSONException e) {
            // null is OK
        }
        // Returns null when the file cannot be opened, read or parsed.
        return ret;
    }
}
