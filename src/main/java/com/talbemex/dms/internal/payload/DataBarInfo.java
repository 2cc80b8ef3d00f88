/*
 * Holds one GS1 application-identifier entry and converts between GS1 element strings and lists of
 * entries through the native Utils library. Parsing sends a GS1 string to parseGs1String, which
 * returns JSON with an AI_List that becomes DataBarInfo objects. Assembling sends a list to
 * assembleGs1String in formatted or unformatted form. Both native calls hold one shared static
 * lock, and a null or failed result comes back as null.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.payload.RawPayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBarInfo {

    static {
        // Runs when the class is first initialised; if the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError at that point.
        System.loadLibrary("Utils");
    }

    /**
     * Serialises every native call made by this class.
     */
    private static final Object lock = new Object();
    private static final String TAG = DataBarInfo.class.getName();

    public String AI;
    public String Description;
    public String Value;

    private DataBarInfo(final String AI, final String description, final String value){
        this.AI = AI;
        this.Description = description;
        Value = value;
    }

    private static String describe(List<DataBarInfo> list){
        StringBuilder stringBuilder = new StringBuilder();
        // An empty list gives an empty string, not an empty wrapper.
        if (list.size() > 0) {
            stringBuilder.append("DataBarInfo ( ");
            for (DataBarInfo dataBarInfo : list) {
                stringBuilder.append(String.format("(AI: %s Value: %s Description: %s) ", dataBarInfo.AI, dataBarInfo.Value, dataBarInfo.Description));
            }
            stringBuilder.append(" )");
        }
        return stringBuilder.toString();
    }

    static List<DataBarInfo> getDataBarInfoForBarcode(String barcode) {
        List<DataBarInfo> dataBarInfos = null;
        RawPayload rawPayload = new RawPayload(barcode);
        // Only barcodes whose protocol contains "DATABAR" are parsed; all others return null.
        if (rawPayload.getProtocol().contains("DATABAR")) {
            dataBarInfos = getDataBarInfoForGs1String(rawPayload.getBaseValue());
        }
        return dataBarInfos;
    }

    static List<DataBarInfo> getDataBarInfoForGs1String(String gs1String) {
        synchronized (lock) {
            List<DataBarInfo> dataBarInfos = null;
            String jsonData = parseGs1String(gs1String);
            if (jsonData != null) {
                dataBarInfos = parseJson(jsonData);
            }
            return dataBarInfos;
        }
    }

    static String getDescriptions(List<DataBarInfo> list){
        return describe(list);
    }

    static String getFormatted(List<DataBarInfo> list) {
        String result = getGs1StringForDataBarInfo(list, true);
        if (result == null) {
            result = "";
        }
        return result;
    }

    static String getGs1StringForDataBarInfo(List<DataBarInfo> infoList, boolean isFormatted) {
        synchronized (lock) {
            // A list of any other implementation is copied, so the native method always receives
            // an ArrayList.
            if (!(infoList instanceof ArrayList<?>)) {
                infoList = new ArrayList<>(infoList);
            }
            return assembleGs1String(infoList, isFormatted);
        }
    }

    static String getUnformattedList(List<DataBarInfo> list) {
        String result = getGs1StringForDataBarInfo(list, false);
        if (result == null) {
            result = "";
        }
        return result;
    }

    private static List<DataBarInfo> parseJson(String jsonData) {
        List<DataBarInfo> dataBarInfos = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray jsonArray = jsonObject.getJSONArray("AI_List");
            // An empty AI_List yields null rather than an empty list, so callers treat it as not
            // loaded. A missing key or a wrong type throws JSONException, which also ends in null.
            if (jsonArray.length() > 0) {
                List<DataBarInfo> parsed = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String AI = jsonObj.getString("AI");
                    String description = jsonObj.getString("Description");
                    String value = jsonObj.getString("Value");
                    parsed.add(new DataBarInfo(AI, description, value));
                }
                dataBarInfos = parsed;
            }
        } catch (JSONException e) {
            // malformed data yields null
        }
        return dataBarInfos;
    }

    public String getAI(){
        return AI;
    }

    String getAIDescription(){
        return Description;
    }

    public String getValue(){
        return Value;
    }

    private static native String assembleGs1String(List<DataBarInfo> dataBarInfos, boolean formatted);
    private static native String parseGs1String(String gs1String);
}
