/*
 * Result of parsing a rules JSON: its kbVersion, platform and list of Rule objects, plus a
 * fallback rule visible only inside the package.
 */
package com.talbemex.dms.imported.rules;

import java.util.List;

public class Document {

    private String kbVersion;
    private String platform;
    /**
     * Null, not an empty list, when the input had no rules array or an empty one.
     */
    private List<Rule> rules;
    /**
     * Starts null. RuleParser never sets it, so only other package code calling setFallbackRule
     * changes it.
     */
    private Rule fallbackRule = null;

    // The doc type is not stored
    public void setDocType(String docType) { }

    public String getKbVersion() {
        return kbVersion;
    }

    public void setKbVersion(String kbVersion) {
        this.kbVersion = kbVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public String getPlatform() {
        return platform;
    }

    Rule getFallbackRule() {
        return fallbackRule;
    }

    void setFallbackRule(Rule rule) {
        this.fallbackRule = rule;
    }

}
