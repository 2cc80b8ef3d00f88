package com.talbemex.dms.imported.rules;

import java.util.List;

/**
 * A rule with its match criteria and actions.
 */
class Rule {

    /**
     * The list is stored and returned as given, so changes made by the caller show through
     * getEntries().
     */
    private List<Action> entries;

    private String label;
    private String value;
    private String description;
    private String type;
    private String category;
    /**
     * Title, URL, path and body each have their own criteria; any of them may be null if its
     * setter is never called.
     */
    private MatchCriteria titleMatch;
    private MatchCriteria urlMatch;
    private MatchCriteria pathMatch;
    private MatchCriteria bodyMatch;

    void setValue(String value) {
        this.value = value;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setType(String type) {
        this.type = type;
    }

    void setCategory(String category) {
        this.category = category;
    }

    String getValue() {
        return value;
    }

    String getDescription() {
        return description;
    }

    String getType() {
        return type;
    }

    String getCategory() {
        return category;
    }

    public MatchCriteria getTitleMatch() {
        return titleMatch;
    }

    public String getLabel() {
        return label;
    }

    public void setBodyMatch(MatchCriteria bodyMatch) {
        this.bodyMatch = bodyMatch;
    }

    public void setPathMatch(MatchCriteria pathMatch) {
        this.pathMatch = pathMatch;
    }

    public void setUrlMatch(MatchCriteria urlMatch) {
        this.urlMatch = urlMatch;
    }

    public MatchCriteria getUrlMatch() {
        return urlMatch;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Action> getEntries() {
        return entries;
    }

    public MatchCriteria getBodyMatch() {
        return bodyMatch;
    }

    public MatchCriteria getPathMatch() {
        return pathMatch;
    }

    public void setTitleMatch(MatchCriteria titleMatch) {
        this.titleMatch = titleMatch;
    }

    public void setEntries(List<Action> entries) {
        this.entries = entries;
    }

}
