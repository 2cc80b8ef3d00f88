/*
 * Turns a rules JSON string into a Document. parse builds the root object, copies the top-level
 * fields, then builds one Rule per entry of the rules array with its actions, four match criteria,
 * version bounds and label. Lookups go through JsonUtils, so absent keys become null fields rather
 * than errors. Invalid JSON or a rules entry that is not an object still throws JSONException. One
 * Document is created per parser, so a second parse call overwrites fields on the same object.
 */
package com.talbemex.dms.imported.rules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RuleParser {

    private final Document document;
    private JSONObject root;

    RuleParser() {
        document = new Document();
    }

    Document parse(String input) throws JSONException {
        // Null or empty input returns the Document with every field still unset instead of
        // throwing.
        if ((input != null) && (! input.isEmpty())) {
            this.root = new JSONObject(input);
            parseDocumentFields();
            parseRules();
        }
        return document;
    }

    private void parseDocumentFields() {
        // Document discards the doc type, so this value is read but never kept.
        document.setDocType(JsonUtils.getString("docType", root));
        document.setKbVersion(JsonUtils.getString("kbVersion", root));
        document.setPlatform(JsonUtils.getString("platform", root));
    }

    private void parseRules() throws JSONException {
        List<Rule> rules = null;
        JSONArray array = JsonUtils.getJsonArray("rules", root);
        if ((array != null) && (array.length() > 0)) {
            rules = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Rule rule = new Rule();
                // Throws JSONException if the entry is not an object, which aborts the whole
                // parse.
                JSONObject child = array.getJSONObject(i);
                rule.setActions(parseActions(child));

                // Each criterion is null when its key is missing.
                rule.setModelNameMatch(parseChild("modelName", child));
                rule.setBrandMatch(parseChild("brand", child));
                rule.setHardwareMatch(parseChild("hardware", child));
                rule.setManufacturerMatch(parseChild("manufacturer", child));

                // Version bounds stay raw strings, absent ones null. The JSON keys are
                // maxDMSDKVersion and minDMSDKVersion.
                rule.setMaxSdkVersion(JsonUtils.getString("maxDMSDKVersion", child));
                rule.setMinSdkVersion(JsonUtils.getString("minDMSDKVersion", child));
                rule.setMaxOsVersion(JsonUtils.getString("maxOSVersion", child));
                rule.setMinOsVersion(JsonUtils.getString("minOSVersion", child));
                rule.setLabel(JsonUtils.getString("ruleName", child));

                rules.add(rule);
            }
        }
        // Stays null when rules is missing or empty.
        document.setRules(rules);
    }

    private List<Action> parseActions(JSONObject jsonObject) {
        List<Action> actions = null;
        JSONArray array = JsonUtils.getJsonArray("actions", jsonObject);
        if ((array != null) && (array.length() > 0)) {
            actions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Action action = new Action();
                try {
                    action.setAction(JsonUtils.getString("action", array.getJSONObject(i)));
                    action.setParameters(parseParameters(array.getJSONObject(i)));
                    actions.add(action);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return actions;
                }
            }
        }
        return actions;
    }

    private Parameters parseParameters(JSONObject jsonObject) {
        Parameters parameters = null;
        JSONObject object = JsonUtils.getJsonObject("parameters", jsonObject);
        // Without a parameters object the action's Parameters stays null. Otherwise all five
        // values are kept as strings, with null for each absent one.
        if (object != null) {
            parameters = new Parameters();
            parameters.setWidth(JsonUtils.getString("width", object));
            parameters.setHeight(JsonUtils.getString("height", object));
            parameters.setLimited(JsonUtils.getString("limited", object));
            parameters.setPostProcessing(JsonUtils.getString("postProcessing", object));
            parameters.setSettings(JsonUtils.getString("settings", object));
        }
        return parameters;
    }

    /**
     * Returns null when the key is absent. Otherwise MatchCriteria is built from the nested JSON
     * object itself.
     */
    private MatchCriteria parseChild(String key, JSONObject jsonObject) {
        MatchCriteria node = null;
        JSONObject child = JsonUtils.getJsonObject(key, jsonObject);
        if (child != null) {
            node = new MatchCriteria(child);
        }
        return node;
    }

}
