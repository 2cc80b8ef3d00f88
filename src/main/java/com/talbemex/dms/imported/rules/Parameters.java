package com.talbemex.dms.imported.rules;

/**
 * Parameters of one rule action, each kept as the string read from the JSON (null when absent).
 */
class Parameters {
    private String width;
    private String height;
    private String limited;
    private String postProcessing;
    private String settings;

    /**
     * Kept as text. CameraSettingsKb trims and parses it, and skips an action whose width or
     * height is not a number.
     */
    String getWidth() {
        return width;
    }

    void setWidth(String width) {
        this.width = width;
    }

    String getHeight() {
        return height;
    }

    void setHeight(String height) {
        this.height = height;
    }

    void setLimited(String limited) {
        this.limited = limited;
    }

    void setPostProcessing(String postProcessing) {
        this.postProcessing = postProcessing;
    }

    /**
     * The settings text, "key=value" pairs separated by ';'.
     */
    String getSettings() {
        return settings;
    }

    void setSettings(String settings) {
        this.settings = settings;
    }
}
