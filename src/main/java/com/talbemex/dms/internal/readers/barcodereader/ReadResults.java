/*
 * Parses the JSON string returned by the native reader into lists of barcode locations, decoded
 * barcodes and performance entries. parse requires the "locations", "barcodes" and "perfdata"
 * arrays and an integer "frame"; an entry that fails its own parsing is dropped alone, while a
 * missing top-level field makes parse return false. Callers take the first location and the first
 * barcode, which are linked only by both being at index 0.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadResults {
    private final List<DecodedBarcode> decodedBarcodes = new ArrayList<DecodedBarcode>();
    private final List<BarcodeLocation> locations = new ArrayList<BarcodeLocation>();
    private final List<PerfStats> perfData = new ArrayList<PerfStats>();

    /**
     * Calling parse twice on one instance appends to the same lists.
     */
    ReadResults() {
    }

    public boolean parse(String json) {
        boolean isParsed = false;

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray locationsArray = obj.getJSONArray("locations");
            JSONArray barcodesArray = obj.getJSONArray("barcodes");
            JSONArray perfArray = obj.getJSONArray("perfdata");

            for (int i = 0; i < locationsArray.length(); i++) {
                BarcodeLocation location = BarcodeLocation.fromJson(locationsArray.getJSONObject(i));
                if (location != null) locations.add(location);
            }

            for (int i = 0; i < barcodesArray.length(); i++) {
                DecodedBarcode barcode = DecodedBarcode.fromJson(barcodesArray.getJSONObject(i));
                if (barcode != null) decodedBarcodes.add(barcode);
            }

            for (int i = 0; i < perfArray.length(); i++) {
                PerfStats stat = new PerfStats();
                // PerfStats keeps no values, so perfData records only how many entries carried the
                // three integer fields.
                if (stat.validate(perfArray.getJSONObject(i))) perfData.add(stat);
            }

            // required field; its value is not used
            obj.getInt("frame");
            // Entries added above stay in the lists even when a missing "frame" makes parse return
            // false, so callers check the return value before reading them.
            isParsed = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isParsed;
    }

    boolean hasLocations() {
        return locations.size() != 0;
    }

    /**
     * Returns null when no barcode entry parsed.
     */
    DecodedBarcode getFirstBarcode() {
        DecodedBarcode result = null;
        if (hasBarcodes()) result = decodedBarcodes.get(0);
        return result;
    }

    public BarcodeLocation getFirstLocation() {
        BarcodeLocation result = null;
        if (hasLocations()) result = locations.get(0);
        return result;
    }

    boolean hasBarcodes() {
        return decodedBarcodes.size() != 0;
    }

    /**
     * As a non-static inner class, each PerfStats holds a reference to the ReadResults that
     * created it.
     */
    public class PerfStats {
        PerfStats() {
        }

        public boolean validate(JSONObject json) {
            boolean isValidated = false;
            try {
                // required fields; their values are not used
                json.getInt("operation");
                json.getInt("time");
                json.getInt("success");
                isValidated = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return isValidated;
        }
    }
}
