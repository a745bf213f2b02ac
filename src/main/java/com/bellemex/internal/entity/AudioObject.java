package com.bellemex.internal.entity;

/**
 * An audio track of an ad: its source, its name and whether it plays at once.
 */
public class AudioObject {

    private final String src;
    private final String name;
    private final boolean autoPlay;

    public AudioObject(String src, String name, boolean autoPlay) {
        this.src = src;
        this.name = name;
        this.autoPlay = autoPlay;
    }
}
