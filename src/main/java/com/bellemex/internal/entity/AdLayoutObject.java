/*
 * Layout values of an ad, set once in the constructor and read through getters; sizes and shadow
 * stay as the text the ad gave.
 */
package com.bellemex.internal.entity;

/**
 * An ad's layout: its size, its shadow and whether it scales to the ad space.
 */
public class AdLayoutObject {

    /**
     * Width and height stay as text such as "320px" or "auto"; IOUtils.parsePixelString reads such
     * text as pixels and gives 0 for "auto".
     */
    private final String width;
    private final String height;
    private final String shadowColor;
    private final String shadowSize;
    private final boolean autoScale;

    public AdLayoutObject(String width, String height, String shadowColor, String shadowSize, boolean autoScale) {
        this.width = width;
        this.height = height;
        this.shadowColor = shadowColor;
        this.shadowSize = shadowSize;
        this.autoScale = autoScale;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public String getShadowSize() {
        return shadowSize;
    }

    public boolean isAutoScaleEnabled() {
        return autoScale;
    }
}
