/*
 * Immutable position and size; asHashMap gives the script-facing form with the keys x, y, width
 * and height, each boxed as an Integer.
 */
package com.bellemex.adspace.models;

import java.util.HashMap;

/**
 * An ad space's position and size in pixels.
 */
public class Frame {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Frame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A new map is built on each call, so callers may change it without touching the frame.
     */
    public HashMap<String, Number> asHashMap() {
        HashMap<String, Number> map = new HashMap<String, Number>();
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        return map;
    }
}
