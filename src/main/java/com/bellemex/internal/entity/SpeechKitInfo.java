/*
 * Holds speech service settings that are filled one setter at a time; the class has no getters,
 * and each setter stores its value unchecked.
 */
package com.bellemex.internal.entity;

/**
 * The speech service credentials that an ad answer may carry.
 */
public class SpeechKitInfo {

    private String appId;
    private String appKey;
    private String description;
    private String lang;
    private String logicalName;
    /**
     * port and ssl are stored independently; an unset port reads as 0 and an unset ssl as false.
     */
    private int port;
    private String server;
    private boolean ssl;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }
}
