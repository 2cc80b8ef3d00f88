/*
 * Pulls three entries out of ReaderOptions: two flags that are on only when the value is exactly
 * "1", and the raw CameraKbJson string. parse resets all three first, so nothing from an earlier
 * call survives. Unknown keys are ignored.
 */
package com.talbemex.dms.imported.utils;

import com.talbemex.dms.readers.ReaderOptions;

import java.util.Set;

public class ReaderOptionsParser {

    private boolean optionEntry2Enabled = false;
    private boolean optionEntry6Enabled = false;
    private String cameraKbJson;


    private void reset() {
        optionEntry2Enabled = false;
        cameraKbJson = null;
        optionEntry6Enabled = false;
    }

    public void parse(ReaderOptions readerOptions){
        Set<String> keys = readerOptions.getKeys();

        reset();

        for (String key: keys) {
            String value = readerOptions.getValue(key);

            // lets do some checks for the value
            if (value == null || value.isEmpty()) {
                // Null or empty values are skipped, so an empty "OptionEntry6" keeps the flag
                // false and an empty CameraKbJson leaves hasCameraKbJson() false.
                continue;
            }

            // Looks like we have something meaningful, lets parse it now
            switch(key){
                case "OptionEntry6": {
                    // Any value other than "1", such as "true" or "0", gives false.
                    optionEntry6Enabled = value.equals("1");
                } break;

                case "OptionEntry2": {
                    optionEntry2Enabled = value.equals("1");
                } break;

                case "CameraKbJson": {
                    cameraKbJson = value;
                } break;
            }
        }
    }

    public boolean hasCameraKbJson() {
        return cameraKbJson != null;
    }

    public boolean isOptionEntry2Enabled() {
        return optionEntry2Enabled;
    }

    public boolean isOptionEntry6Enabled() {
        return optionEntry6Enabled;
    }

    public String getCameraKbJson() {
        return cameraKbJson;
    }
}
