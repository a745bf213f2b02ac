package com.bellemex.internal.views.avrpc;

/**
 * Which controls a video view shows; all are shown until the script hides them.
 */
public class VideoControlPanel {

    public boolean showControlsContainer = true;
    public boolean showCloseButton = true;
    public boolean showPlayPauseButton = true;
    public boolean showVideoTimeLabel = true;
    public boolean showBufferingIndicator = true;
    public boolean showProgressBar = true;
    public boolean showFullscreenButton = true;
}
