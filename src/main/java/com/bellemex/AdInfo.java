/*
 * Parses an ad-server JSON response into an AdRootObject and exposes its fields through getters
 * that guard against a missing root. The constructor passes the raw string to
 * createAdInfoFromJSON. That method reads status and error text first and stops if the error text
 * is non-blank. Otherwise it copies scalar fields, stamps the receive time, and fills the
 * animation, layout, speech credential and media content objects through helper methods. Three
 * nested enums turn response strings into constants with case-insensitive lookups that fall back
 * to a default, and a cached flag is held next to the parsed data.
 */
package com.bellemex;

import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AdLayoutObject;
import com.bellemex.internal.entity.AdRootObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the Ad object returned to the SDK Ad Request
 * 
 */
public class AdInfo {
    /**
     * Used as the default video width and height and as the fallback of the layout width and
     * height getters.
     */
    public static final String SIZE_AUTO             = "auto";
    /**
     * The leading space matters: a suffix as in "left fade" is detected, but a bare "fade" value
     * is not, so it is looked up whole and yields NONE.
     */
    public static final String FADE_STRING_IN_RESPONSE       = " fade";
    public static final String CONTENT_TYPE_VIDEO            = "html+video";
    public static final String CONTENT_TYPE_AUDIO            = "html+audio";
    public static final int    DEFAULT_UPDATE_FREQUENCY      = 0;
    public static final long   DEFAULT_PASSIVE_TIME_MS         = 0;
    /**
     * These three defaults apply both when the response omits the key and when a getter runs
     * without a root object.
     */
    public static final int    DEFAULT_SHOW_TIME             = 30;

    public enum AdStatus {
        OK("ok"),
        ERROR("error"),
        NO_AD("noAd");

        private String status;

        AdStatus(String status) {
            this.status = status;
        }

        /**
         * Compares against each constant's response string, not its enum name, ignoring case. So
         * "NOAD" gives NO_AD, while "NO_AD" gives ERROR, because "no_ad" differs from "noad". A
         * null argument throws NullPointerException because equalsIgnoreCase is called on it.
         */
        public static AdStatus getEnumFromString(String statusString) {
            AdStatus result = ERROR;

            for (AdStatus status : AdStatus.values()) {
                if (statusString.equalsIgnoreCase(status.toString())) {
                    result = status;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return status;
        }
    }

    public enum AdType {
        NORMAL("normal"),
        EXPANDABLE("expandable"),
        RAW("raw"),
        SPLASH("splash");

        private String type;

        AdType(String type) {
            this.type = type;
        }

        /**
         * Unrecognised strings fall back to NORMAL: "Splash" gives SPLASH, but "popup" gives
         * NORMAL.
         */
        public static AdType getEnumFromString(String typeString) {
            AdType result = NORMAL;

            for (AdType type : AdType.values()) {
                if (typeString.equalsIgnoreCase(type.toString())) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    public enum AdAnimationType {
        NONE("none"),
        LEFT("left"),
        RIGHT("right"),
        UP("up"),
        DOWN("down"),
        ZOOM_IN("zoomIn"),
        ZOOM_OUT("zoomOut"),
        ROTATE_X("rotateX"),
        ROTATE_Y("rotateY");

        private String animationType;

        AdAnimationType(String animationType) {
            this.animationType = animationType;
        }

        /**
         * Unknown names fall back to NONE, and case is ignored, so "zoomin" matches ZOOM_IN.
         */
        public static AdAnimationType getEnumFromString(String animationTypeString) {
            AdAnimationType result = NONE;

            for (AdAnimationType animation : AdAnimationType.values()) {
                if (animationTypeString.equalsIgnoreCase(animation.toString())) {
                    result = animation;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return animationType;
        }
    }

    /**
     * Holds every parsed value. It is assigned only after the response text has parsed as JSON, so
     * a malformed response makes the constructor throw JSONException and no instance results.
     */
    private AdRootObject jsonAdObject;
    /**
     * Not read from the response: it starts false and changes only through setCached.
     */
    private boolean cached;

    public AdInfo(String response) throws JSONException {
        cached = false;
        createAdInfoFromJSON(response);
    }

    private void createAdInfoFromJSON(String response) throws JSONException {
        // Throws JSONException when the text is not a JSON object, and the exception propagates
        // out of the constructor.
        JSONObject jsonObject = new JSONObject(response);

        jsonAdObject = new AdRootObject();
        // A missing status key defaults to "error", and any unrecognised value also maps to ERROR.
        jsonAdObject.setStatus(AdStatus.getEnumFromString(jsonObject.optString("status", "error")));
        jsonAdObject.setErrorText(jsonObject.optString("errorText"));

        // optString gives an empty string when errorText is absent, so only a non-blank message
        // stops parsing. This holds even when the status is "ok". After an early return the root
        // keeps only status and error text, and no helper parser runs.
        if(!StringUtils.isBlank(jsonAdObject.getErrorText())) {
            //return because an error occured.
            return;
        }

        jsonAdObject.setRequestId(jsonObject.optString("reqId"));
        jsonAdObject.setAdId(jsonObject.optString("adId"));
        // A missing type defaults to "normal", which maps to NORMAL.
        jsonAdObject.setType(AdType.getEnumFromString(jsonObject.optString("type", "normal")));
        jsonAdObject.setLocationCacheUpdateFrequency(jsonObject.optString("locationCacheUpdateFrequency"));
        jsonAdObject.setCode(jsonObject.optString("code"));
        jsonAdObject.setMraidAd(jsonObject.optBoolean("mraid"));
        jsonAdObject.setShowTime(jsonObject.optInt("showTime", DEFAULT_SHOW_TIME));
        jsonAdObject.setPassiveTimeMs(jsonObject.optLong("passiveTimeMs", DEFAULT_PASSIVE_TIME_MS));
        // optLong without a default yields 0 when ttl is absent.
        jsonAdObject.setTTL(jsonObject.optLong("ttl"));
        // Taken from the local clock in milliseconds at parse time, not from the response.
        jsonAdObject.setAdReceiveTime(System.currentTimeMillis());
        jsonAdObject.setContentType(jsonObject.optString("contentType"));
        jsonAdObject.setUpdateFrequency(jsonObject.optInt("updateFrequency", DEFAULT_UPDATE_FREQUENCY));

        // Animations
        parseAnimations(jsonObject);

        // Ad Layout Object
        parseAdLayout(jsonObject);

        // Nuance Credential parsing
        parseNuanceCredentials(jsonObject);

        // Ad Content Object
        parseContentObjects(jsonObject);
    }

    /**
     * Both directions follow the same steps. If the value contains " fade", the fade flag is set
     * and the marker is stripped before the enum lookup: "zoomIn fade" gives fade true and
     * ZOOM_IN. A blank or missing key calls no setter for that direction.
     */
    private void parseAnimations(JSONObject jsonObject) {
        // In animation
        String inAnimationString = jsonObject.optString("inAnimation");
        if(!StringUtils.isBlank(inAnimationString)) {
            jsonAdObject.setShouldFadeInAnimation(inAnimationString.contains(FADE_STRING_IN_RESPONSE));

            // Stripping is needed because "left fade" matches no constant and would become NONE.
            // Every occurrence of " fade" is removed, and the rest is trimmed.
            inAnimationString = inAnimationString.replace(FADE_STRING_IN_RESPONSE, "").trim();
            jsonAdObject.setInAnimation(AdAnimationType.getEnumFromString(inAnimationString));
        }

        // Out animation
        String outAnimationString = jsonObject.optString("outAnimation");
        if(!StringUtils.isBlank(outAnimationString)) {
            jsonAdObject.setShouldFadeOutAnimation(outAnimationString.contains(FADE_STRING_IN_RESPONSE));

            outAnimationString = outAnimationString.replace(FADE_STRING_IN_RESPONSE, "").trim();
            jsonAdObject.setOutAnimation(AdAnimationType.getEnumFromString(outAnimationString));
        }
    }

    /**
     * A content object is created only when "contentObject" is present. Audio entries are added
     * before video entries, and the object is stored even if neither section is present.
     */
    private void parseContentObjects(JSONObject jsonObject) throws JSONException {
        JSONObject contentObject = jsonObject.optJSONObject("contentObject");
        if (contentObject != null) {
            AdContentObject adContentObject = new AdContentObject(null, null);

            parseAudioContentObjects(contentObject, adContentObject);

            parseVideoContentObjects(contentObject, adContentObject);

            jsonAdObject.setContentObject(adContentObject);
        }
    }

    /**
     * Each key under "video" names one clip and is passed into its VideoObject. A key equal to
     * "autoPlay", in any case, marks that clip as autoplay. getJSONObject throws JSONException
     * when a value is not an object, which aborts the whole constructor.
     */
    private void parseVideoContentObjects(JSONObject contentObject, AdContentObject adContentObject) throws JSONException {
        JSONObject videosObject = contentObject.optJSONObject("video");
        if(videosObject != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = videosObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject videoObject = videosObject.getJSONObject(key);

                if(videoObject != null) {
                    String src = videoObject.optString("src");
                    // Missing width and height become "auto", fullscreen defaults to false and
                    // closable to true.
                    String width = videoObject.optString("width", SIZE_AUTO);
                    String height = videoObject.optString("height", SIZE_AUTO);
                    boolean fullScreen = videoObject.optBoolean("fullscreen", false);
                    boolean closable = videoObject.optBoolean("closable", true);
                    boolean isAutoPlay = key.equalsIgnoreCase("autoPlay");

                    VideoObject adVideoObject = new VideoObject(src, fullScreen, width, height, closable, isAutoPlay, key);
                    adContentObject.addVideo(adVideoObject);
                }
            }
        }
    }

    /**
     * Uses the same key scheme as video, including the "autoPlay" key check, but reads only src
     * from each entry.
     */
    private void parseAudioContentObjects(JSONObject contentObject, AdContentObject adContentObject) throws JSONException {
        JSONObject audiosObject = contentObject.optJSONObject("audio");
        if(audiosObject != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> keys = audiosObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject audioObject = audiosObject.getJSONObject(key);

                if(audioObject != null) {
                    String src = audioObject.optString("src");
                    AudioObject adAudioObjet = new AudioObject(src, key, key.equalsIgnoreCase("autoPlay"));
                    adContentObject.addAudio(adAudioObjet);
                }
            }
        }
    }

    /**
     * Copies the fields of "nuance_credential" into a SpeechKitInfo. Missing strings become empty
     * and a missing port becomes 0. SSL is set to true whatever the response contains.
     */
    private void parseNuanceCredentials(JSONObject jsonObject) {
        JSONObject nuanceCredentialObject = jsonObject.optJSONObject("nuance_credential");
        if(nuanceCredentialObject != null) {
            SpeechKitInfo nuanceInfo = new SpeechKitInfo();

            nuanceInfo.setAppId(nuanceCredentialObject.optString("ndevAppId"));
            nuanceInfo.setAppKey(nuanceCredentialObject.optString("ndevAppKey"));
            nuanceInfo.setDescription(nuanceCredentialObject.optString("description"));
            nuanceInfo.setLang(nuanceCredentialObject.optString("defaultLanguage"));
            nuanceInfo.setLogicalName(nuanceCredentialObject.optString("logicalName"));
            nuanceInfo.setPort(nuanceCredentialObject.optInt("defaultPort"));
            nuanceInfo.setServer(nuanceCredentialObject.optString("defaultServer"));
            nuanceInfo.setSSL(true);

            jsonAdObject.setSpeechKitInfo(nuanceInfo);
        }
    }

    /**
     * Missing string keys come through as empty strings, not null, and a missing autoScale as
     * false.
     */
    private void parseAdLayout(JSONObject jsonObject) {
        JSONObject adLayoutObject = jsonObject.optJSONObject("adLayout");
        if(adLayoutObject != null) {
            String width = adLayoutObject.optString("width");
            String height = adLayoutObject.optString("height");
            String shadowColor = adLayoutObject.optString("shadowColor");
            String shadowSize = adLayoutObject.optString("shadowSize");
            boolean autoScale = adLayoutObject.optBoolean("autoScale");

            AdLayoutObject adLayout = new AdLayoutObject(width, height, shadowColor, shadowSize, autoScale);
            jsonAdObject.setAdLayoutObject(adLayout);
        }
    }
    
    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * This getter and the ones after it delegate to the root object and fall back to null, false
     * or the class defaults when there is none.
     */
    public AdStatus getStatus() {
        return jsonAdObject != null ? jsonAdObject.getStatus() : null;
    }

    public AdType getType() {
        return jsonAdObject != null ? jsonAdObject.getType() : null;
    }

    public String getRequestId() {
        return jsonAdObject != null ? jsonAdObject.getRequestId() : null;
    }

    public String getAdId() {
        return jsonAdObject != null ? jsonAdObject.getAdId() : null;
    }

    public String getCode() {
        return jsonAdObject != null ? jsonAdObject.getCode() : null;
    }

    public String getErrorText() {
        return jsonAdObject != null ? jsonAdObject.getErrorText() : null;
    }

    public int getUpdateFrequency() {
        return  jsonAdObject != null ? jsonAdObject.getUpdateFrequency() : DEFAULT_UPDATE_FREQUENCY;
    }

    public String getLocationCacheUpdateFrequency() {
        return jsonAdObject != null ? jsonAdObject.getLocationCacheUpdateFrequency() : null;
    }

    public int getShowTime() {
        return jsonAdObject != null ? jsonAdObject.getShowTime() : DEFAULT_SHOW_TIME;
    }

    public long getPassiveTimeMs() {
        return jsonAdObject != null ? jsonAdObject.getPassiveTimeMs() : DEFAULT_PASSIVE_TIME_MS;
    }

    /**
     * Returns -1 without a root object, which differs from the 0 that a missing ttl key produces.
     */
    public long getAdReceiveTime() {
        return jsonAdObject != null ? jsonAdObject.getAdReceiveTime() : -1L;
    }

    public long getAdTTL() {
        return jsonAdObject != null ? jsonAdObject.getTTL() : -1L;
    }

    public boolean isVibrationEnabled() {
        return jsonAdObject != null ? jsonAdObject.getVibration() : false;
    }

    public boolean isMRAID() {
        return jsonAdObject != null ? jsonAdObject.isMraidAd() : false;
    }

    public AdAnimationType getInAnimation() {
        return jsonAdObject != null ? jsonAdObject.getInAnimation() : null;
    }

    public AdAnimationType getOutAnimation() {
        return jsonAdObject != null ? jsonAdObject.getOutAnimation() : null;
    }

    /**
     * Returns a boxed Boolean. The fallback false is autoboxed, so the result is never null from
     * this method itself.
     */
    public Boolean shouldFadeIn() {
        return jsonAdObject != null ? jsonAdObject.shouldFadeIn() : false;
    }

    public Boolean shouldFadeOut() {
        return jsonAdObject != null ? jsonAdObject.shouldFadeOut() : false;
    }

    /**
     * Falls back to "auto" only when there is no root, no layout or a null width. Otherwise the
     * stored string is returned as is, empty strings included.
     */
    public String getAdLayoutWidth() {
        String result = SIZE_AUTO;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getWidth() != null) {
            result = jsonAdObject.getAdLayoutObject().getWidth();
        }

        return result;
    }

    /**
     * Converts the stored width with IOUtils.parsePixelString, and returns 0 when there is no
     * width to convert.
     */
    public int getAdLayoutWidthInPixels() {
        int result = 0;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getWidth() != null) {
            result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getWidth());
        }

        return result;
    }

    public String getAdLayoutHeight() {
        String result = SIZE_AUTO;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null) {
            result = jsonAdObject.getAdLayoutObject().getHeight();
        }

        return result;
    }

    public int getAdLayoutHeightInPixels() {
        int result = 0;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getHeight() != null) {
            result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getHeight());
        }

        return result;
    }

    /**
     * Unlike width and height, the shadow getters fall back to null rather than "auto".
     */
    public String getAdLayoutShadowColor() {
        String result = null;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowColor() != null) {
            result = jsonAdObject.getAdLayoutObject().getShadowColor();
        }

        return result;
    }

    public String getAdLayoutShadowSize() {
        String result = null;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null) {
            result = jsonAdObject.getAdLayoutObject().getShadowSize();
        }

        return result;
    }

    public int getAdLayoutShadowSizeInPixels() {
        int result = 0;

        if(jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().getShadowSize() != null) {
            result = IOUtils.parsePixelString(jsonAdObject.getAdLayoutObject().getShadowSize());
        }

        return result;
    }

    public String getContentType() {
        return jsonAdObject != null ? jsonAdObject.getContentType() : null;
    }

    public boolean isTransparent() {
        return jsonAdObject != null ? jsonAdObject.getTransparent() : false;
    }

    public boolean isClickToContinue() {
        return jsonAdObject != null ? jsonAdObject.getClickToContinue() : false;
    }

    /**
     * True whenever a content object was created, even if it holds no audio or video. hasVideo and
     * hasAudio check the actual entries.
     */
    public boolean hasMediaContent() {
        return jsonAdObject != null && jsonAdObject.getContentObject() != null;
    }

    public AdContentObject getContentObject() {
        return (jsonAdObject != null && jsonAdObject.getContentObject() != null) ? jsonAdObject.getContentObject() : null;
    }

    public SpeechKitInfo getSpeechKitInfo() {
        return jsonAdObject != null ? jsonAdObject.getSpeechKitInfo() : null;
    }

    public boolean hasVideo() {
        boolean result = false;

        if(jsonAdObject != null && jsonAdObject.getContentObject() != null) {
            result = jsonAdObject.getContentObject().hasVideo();
        }

        return result;
    }

    public boolean hasAudio() {
        boolean result = false;

        if(jsonAdObject != null && jsonAdObject.getContentObject() != null) {
            result = jsonAdObject.getContentObject().hasAudio();
        }

        return result;
    }

	/**
	 * Short-circuits to false when there is no root or no layout.
	 */
	public boolean isAutoScaleEnabled() {
		return jsonAdObject != null && jsonAdObject.getAdLayoutObject() != null && jsonAdObject.getAdLayoutObject().isAutoScaleEnabled();
	}

}
