/*
 * Carries one ad-server answer as plain fields. Each setter stores its value as given, and each
 * getter returns it unchanged, with no checks, copies or derived values. Fields left unset keep
 * Java defaults, so object fields read as null, numbers as 0 and flags as false. The content,
 * speech and layout objects are held by reference and shared with whoever set them or reads them.
 */
package com.bellemex.internal.entity;

import com.bellemex.AdInfo;

/**
 * An ad answer from the ad server as AdInfo reads it: status, ids, timing, animations, layout,
 * speech credentials and media content.
 */
public class AdRootObject {

    /**
     * Null until setStatus is called; a status change neither sets nor clears errorText, which is
     * a separate field.
     */
    private AdInfo.AdStatus status;
    private String errorText;
    private String requestId;
    private String adId;
    private AdInfo.AdType type;
    private String locationCacheUpdateFrequency;
    private String code;
    private boolean mraidAd;
    /**
     * showTime and updateFrequency are ints, while passiveTimeMs, ttl and adReceiveTime are longs.
     * No range checks are made, so an unset value reads as 0, the same as an explicit 0.
     */
    private int showTime;
    private long passiveTimeMs;
    /**
     * ttl and adReceiveTime are kept apart and never combined here, so any expiry test has to add
     * them up itself.
     */
    private long ttl;
    private long adReceiveTime;
    private String contentType;
    private int updateFrequency;
    /**
     * Each fade flag is independent of its animation type: shouldFadeIn can be true while
     * inAnimation is null, and neither setter touches the other field.
     */
    private boolean shouldFadeIn;
    private AdInfo.AdAnimationType inAnimation;
    private boolean shouldFadeOut;
    private AdInfo.AdAnimationType outAnimation;
    /**
     * Held by reference, so changes made through the returned AdContentObject, such as addVideo,
     * show up in this answer as well.
     */
    private AdContentObject contentObject;
    private SpeechKitInfo speechKitInfo;
    /**
     * Like contentObject, this is the very instance passed to setAdLayoutObject.
     */
    private AdLayoutObject adLayoutObject;
    private boolean vibration;
    private boolean transparent;
    private boolean clickToContinue;

    public AdInfo.AdStatus getStatus() {
        return status;
    }

    public void setStatus(AdInfo.AdStatus status) {
        this.status = status;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public AdInfo.AdType getType() {
        return type;
    }

    public void setType(AdInfo.AdType type) {
        this.type = type;
    }

    /**
     * Kept as a String, unlike updateFrequency, which is an int; no parsing happens here.
     */
    public String getLocationCacheUpdateFrequency() {
        return locationCacheUpdateFrequency;
    }

    public void setLocationCacheUpdateFrequency(String locationCacheUpdateFrequency) {
        this.locationCacheUpdateFrequency = locationCacheUpdateFrequency;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isMraidAd() {
        return mraidAd;
    }

    public void setMraidAd(boolean mraidAd) {
        this.mraidAd = mraidAd;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public long getPassiveTimeMs() {
        return passiveTimeMs;
    }

    public void setPassiveTimeMs(long passiveTimeMs) {
        this.passiveTimeMs = passiveTimeMs;
    }

    public long getTTL() {
        return ttl;
    }

    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    public long getAdReceiveTime() {
        return adReceiveTime;
    }

    /**
     * Stored as passed; this class never sets it from the clock itself.
     */
    public void setAdReceiveTime(long adReceiveTime) {
        this.adReceiveTime = adReceiveTime;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getUpdateFrequency() {
        return updateFrequency;
    }

    public void setUpdateFrequency(int updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    public boolean shouldFadeIn() {
        return shouldFadeIn;
    }

    /**
     * Pairs with the getter shouldFadeIn despite the different name; both use the shouldFadeIn
     * field.
     */
    public void setShouldFadeInAnimation(boolean shouldFadeIn) {
        this.shouldFadeIn = shouldFadeIn;
    }

    public AdInfo.AdAnimationType getInAnimation() {
        return inAnimation;
    }

    public void setInAnimation(AdInfo.AdAnimationType inAnimation) {
        this.inAnimation = inAnimation;
    }

    public boolean shouldFadeOut() {
        return shouldFadeOut;
    }

    /**
     * Pairs with shouldFadeOut(): the setter's name adds "Animation" but writes the same flag.
     */
    public void setShouldFadeOutAnimation(boolean shouldFadeOut) {
        this.shouldFadeOut = shouldFadeOut;
    }

    public AdInfo.AdAnimationType getOutAnimation() {
        return outAnimation;
    }

    public void setOutAnimation(AdInfo.AdAnimationType outAnimation) {
        this.outAnimation = outAnimation;
    }

    public AdContentObject getContentObject() {
        return contentObject;
    }

    public void setContentObject(AdContentObject contentObject) {
        this.contentObject = contentObject;
    }

    public SpeechKitInfo getSpeechKitInfo() {
        return speechKitInfo;
    }

    public void setSpeechKitInfo(SpeechKitInfo speechKitInfo) {
        this.speechKitInfo = speechKitInfo;
    }

    public AdLayoutObject getAdLayoutObject() {
        return adLayoutObject;
    }

    public void setAdLayoutObject(AdLayoutObject adLayoutObject) {
        this.adLayoutObject = adLayoutObject;
    }

    public boolean getVibration() {
        return vibration;
    }

    public boolean getTransparent() {
        return transparent;
    }

    public boolean getClickToContinue() {
        return clickToContinue;
    }
}
