package com.talbemex.dms.imported.rules;

/**
 * Holds display properties of the device.
 */
class DisplaySettings {

    private String widthText;
    private String heightText;
    private String density;
    private String model;
    private String scale;

    /**
     * Return device density
     */
    String getDensity() {
        return density;
    }

    /**
     * Return parsed integer value, or 1080 if it cannot be parsed
     */
    int getWidth() {
        try {
            return Integer.parseInt(widthText);
        } catch (Exception err) {
            return 1080;
        }
    }

    /**
     * Return device model.
     */
    public String getModel() {
        return model;
    }

    /**
     * Return device scale
     */
    String getScale() {
        return scale;
    }

    /**
     * Return parsed integer value, or 1920 if it cannot be parsed
     */
    int getHeight() {
        try {
            return Integer.parseInt(heightText);
        } catch (Exception err) {
            return 1920;
        }
    }

    void setDensity(String density) {
        this.density = density;
    }

    public void setWidthText(String widthText) {
        this.widthText = widthText;
    }

    public void setModel(String model) {
        this.model = model;
    }

    void setScale(String scale) {
        this.scale = scale;
    }

    public void setHeightText(String heightText) {
        this.heightText = heightText;
    }
}
