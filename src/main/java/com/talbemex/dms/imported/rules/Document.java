package com.talbemex.dms.imported.rules;

import java.util.List;

public class Document {

    /**
     * Each field stays null when its key is missing from the input.
     */
    private String docType;
    private String kbVersion;
    private List<Rule> rules;
    private Rule fallbackRule = null;

    // The platform value is not stored
    public void setPlatform(String string) { }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void setKbVersion(String version) {
        this.kbVersion = version;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public String getKbVersion() {
        return kbVersion;
    }

    /**
     * Nothing in the parser sets this, so it remains null after parsing.
     */
    Rule getFallbackRule() {
        return fallbackRule;
    }

    void setFallbackRule(Rule rule) {
        this.fallbackRule = rule;
    }

}
