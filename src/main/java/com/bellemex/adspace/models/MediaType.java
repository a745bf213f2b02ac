package com.bellemex.adspace.models;

/**
 * Kind of an ad's media.
 */
public enum MediaType {
    AUDIO, VIDEO
}
