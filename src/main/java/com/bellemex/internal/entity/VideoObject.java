package com.bellemex.internal.entity;

/**
 * A video of an ad: its source, size, whether it is full screen, closable and plays at once, and
 * its name.
 */
public class VideoObject {

    private final String src;
    private final boolean fullScreen;
    private final String width;
    private final String height;
    private final boolean closable;
    private final boolean autoPlay;
    private final String name;

    public VideoObject(String src, boolean fullScreen, String width, String height, boolean closable, boolean autoPlay, String name) {
        this.src = src;
        this.fullScreen = fullScreen;
        this.width = width;
        this.height = height;
        this.closable = closable;
        this.autoPlay = autoPlay;
        this.name = name;
    }
}
