/*
 * Reads the "matches", "contains" and "startsWith" arrays of a JSON object into string lists and
 * exposes them through getters; Rule holds one of these for each device property it checks.
 */
package com.talbemex.dms.imported.rules;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchCriteria {
    private List<String> contains;
    private List<String> matches;
    private List<String> startsWith;

    /**
     * How a missing key or a non-string entry turns out depends on JsonUtils, which does each
     * conversion.
     */
    MatchCriteria(JSONObject json) {
        JSONArray matchesArray = JsonUtils.getJsonArray("matches", json);
        JSONArray containsArray = JsonUtils.getJsonArray("contains", json);
        JSONArray startsWithArray = JsonUtils.getJsonArray("startsWith", json);

        // Initialise the lists
        this.matches = JsonUtils.toStringList(matchesArray);
        this.contains = JsonUtils.toStringList(containsArray);
        this.startsWith = JsonUtils.toStringList(startsWithArray);
    }

    public List<String> getContains() {
        return contains;
    }

    public List<String> getMatches() {
        return matches;
    }

    public List<String> getStartsWith() {
        return startsWith;
    }
}
