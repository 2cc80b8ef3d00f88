package com.talbemex.dms.imported.rules;

import java.util.List;

/**
 * A rule with its match criteria and actions.
 */
class Rule {

    /**
     * The list is stored and returned as given, so changes made by the caller show through
     * getActions().
     */
    private List<Action> actions;

    private String label;
    private String maxSdkVersion;
    private String maxOsVersion;
    private String minSdkVersion;
    private String minOsVersion;
    /**
     * Model name, manufacturer, hardware and brand each have their own criteria; any of them may
     * be null if its setter is never called.
     */
    private MatchCriteria modelNameMatch;
    private MatchCriteria manufacturerMatch;
    private MatchCriteria hardwareMatch;
    private MatchCriteria brandMatch;

    void setMaxSdkVersion(String maxSdkVersion) {
        this.maxSdkVersion = maxSdkVersion;
    }

    void setMaxOsVersion(String maxOsVersion) {
        this.maxOsVersion = maxOsVersion;
    }

    void setMinSdkVersion(String minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    void setMinOsVersion(String minOsVersion) {
        this.minOsVersion = minOsVersion;
    }

    String getMaxSdkVersion() {
        return maxSdkVersion;
    }

    String getMaxOsVersion() {
        return maxOsVersion;
    }

    String getMinSdkVersion() {
        return minSdkVersion;
    }

    String getMinOsVersion() {
        return minOsVersion;
    }

    public MatchCriteria getModelNameMatch() {
        return modelNameMatch;
    }

    public String getLabel() {
        return label;
    }

    public void setBrandMatch(MatchCriteria brandMatch) {
        this.brandMatch = brandMatch;
    }

    public void setHardwareMatch(MatchCriteria hardwareMatch) {
        this.hardwareMatch = hardwareMatch;
    }

    public void setManufacturerMatch(MatchCriteria manufacturerMatch) {
        this.manufacturerMatch = manufacturerMatch;
    }

    public MatchCriteria getManufacturerMatch() {
        return manufacturerMatch;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Action> getActions() {
        return actions;
    }

    public MatchCriteria getBrandMatch() {
        return brandMatch;
    }

    public MatchCriteria getHardwareMatch() {
        return hardwareMatch;
    }

    public void setModelNameMatch(MatchCriteria modelNameMatch) {
        this.modelNameMatch = modelNameMatch;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

}
