package com.bellemex.adspace.models;

import com.bellemex.AdInfo;

/**
 * What an ad space shows: the current ad and the space's frame.
 */
public class AdSpaceModel {

    private AdInfo currentAdInfo;
    private Frame frame = new Frame(0, 0, 0, 0);

    public AdInfo getCurrentAdInfo() {
        return currentAdInfo;
    }

    public void setCurrentAdInfo(AdInfo currentAdInfo) {
        this.currentAdInfo = currentAdInfo;
    }

    public Frame getFrame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }
}
