/*
 * Turns one decoded-barcode JSON object into a code string and a symbology. fromJson decodes the
 * hex-encoded "code" field as UTF-8 text, reads the integer "type" mask and the "decoder" string,
 * and the constructor maps the mask to the first ImageSymbology whose withinMask accepts it,
 * falling back to Undefined. A missing or mistyped field makes fromJson return null.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.BaseReader.Symbology;
import com.talbemex.dms.readers.BaseReader.UndefinedSymbology;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DecodedBarcode {
    private final Symbology symbology;
    private final String code;

    DecodedBarcode(int type, String code, String decoder) {
        this.code = code;

        symbology = findSymbology(type);
    }

    Symbology getSymbology() {
        return symbology;
    }

    public String getCode() {
        return code;
    }

    private static String hexToString(String hex) {
        int length = hex.length();
        byte[] data = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            // Each pair of hex digits becomes one byte, high digit first; for example "7a" gives
            // (7 << 4) + 10 = 122. An odd-length string throws StringIndexOutOfBoundsException at
            // charAt(i+1), which fromJson's JSONException handler does not catch.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i+1), 16));
        }

        String result = "";

        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback is
            // not expected to be returned.
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private Symbology findSymbology(int type) {
        Symbology match = UndefinedSymbology.Undefined;

        // Values are tried in declaration order, so when several symbologies accept the mask the
        // earliest declared one wins.
        for (Symbology s : ImageSymbology.values()) {
            if (s.withinMask(type)) {
                match = s;
                break;
            }
        }

        return match;
    }

    public static DecodedBarcode fromJson(JSONObject json) {
        DecodedBarcode result = null;

        String code = null;
        String decoder = null;
        int type = 0;
        try {
            code = hexToString(json.getString("code"));
            decoder = json.getString("decoder");
            type = json.getInt("type");
            result = new DecodedBarcode(type, code, decoder);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
