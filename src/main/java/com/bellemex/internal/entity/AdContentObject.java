/*
 * Holds an ad's videos and audio tracks in two lists: addVideo and addAudio append to them, and
 * hasVideo and hasAudio test whether they are empty.
 */
package com.bellemex.internal.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The media of an ad: its videos and its audio tracks.
 */
public class AdContentObject {

    private final List<VideoObject> videos;
    private final List<AudioObject> audios;

    /**
     * Null lists start empty.
     */
    public AdContentObject(List<VideoObject> videos, List<AudioObject> audios) {
        // A list passed in is kept as is, not copied, so later additions also show up in the
        // caller's list.
        this.videos = videos != null ? videos : new ArrayList<VideoObject>();
        this.audios = audios != null ? audios : new ArrayList<AudioObject>();
    }

    public void addVideo(VideoObject video) {
        videos.add(video);
    }

    public void addAudio(AudioObject audio) {
        audios.add(audio);
    }

    public boolean hasVideo() {
        return !videos.isEmpty();
    }

    public boolean hasAudio() {
        return !audios.isEmpty();
    }
}
