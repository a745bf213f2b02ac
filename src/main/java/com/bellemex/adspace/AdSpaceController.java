/*
 * Drives one ad space from request to removal. runAd takes a queued ad or calls fetch, which
 * builds the server URL, downloads on a new thread and posts the body back to the main-looper
 * Handler; there read turns it into an AdInfo and picks the AdCallback branch. present loads the
 * ad's HTML and arms endOfShowTime. endAd then closes or keeps the ad, and with auto update
 * scheduleUpdate arms the next runAd. pause and resume cancel and re-arm the show-time timer and
 * relay to every joined media player, so timers and server answers all run on the main looper.
 */
package com.bellemex.adspace;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.R;
import com.bellemex.adframework.FrameworkController;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdSpaceModel;
import com.bellemex.adspace.models.AdState;
import com.bellemex.adspace.models.Frame;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.wisper.controller.RemoteObjectController;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs an ad space: asks the ad server (the string resource bellemex_ad_server_url, with the
 * space's sid, its extra parameters and "regulated") for ads, shows an ad's code in the space's
 * web view for its show time, then closes it or keeps it (the end action) and, with auto update,
 * runs the next one; prefetched ads wait in the queue. Reports each step to the listeners, and
 * pauses and resumes the ad's media with the space.
 */
public class AdSpaceController {

    private final AdSpace adSpace;
    private final WSWebView webView;
    /**
     * A non-null current ad means one is on screen: present sets it, closeAd clears it, and endAd
     * and resume do nothing for it when it is null.
     */
    private final AdSpaceModel model = new AdSpaceModel();
    private final AdQueueHandler queueHandler = new AdQueueHandler();
    /**
     * Insertion-ordered, so query parameters are appended in the order first set; setting a key
     * again replaces its value in place.
     */
    private final LinkedHashMap<String, String> extraParameters = new LinkedHashMap<String, String>();
    private final ArrayList<RPCAudioController> mediaClients = new ArrayList<RPCAudioController>();
    /**
     * Main-looper Handler: the show-time timer, auto start, updates and posted server answers all
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CapabilityManager capabilityManager = new CapabilityManager();
    /**
     * Held in a field so removeCallbacks in pause and closeAd can cancel exactly this pending end.
     */
    private final Runnable endOfShowTime = new Runnable() {
        @Override
        public void run() {
            endAd();
        }
    };
    private final Runnable autoStart = new Runnable() {
        @Override
        public void run() {
            // Read when the post runs, not when it was made, so setAutoStart(false) before then
            // cancels the first ad.
            if (autoStartEnabled) {
                runAd();
            }
        }
    };

    private String sid;
    private boolean autoStartEnabled;
    private boolean autoUpdate;
    private boolean regulatedMode;
    private boolean gpsEnabled;
    private boolean animationEnabled = true;
    private boolean paused;
    /**
     * Stays UNDEFINED until the first present, pause or resume.
     */
    private AdState adState = AdState.UNDEFINED;
    /**
     * Defaults to CLOSE, so an ad leaves when its show time ends unless KEEP is set.
     */
    private AdEndAction adEndAction = AdEndAction.CLOSE;
    private AdEventListener adEventListener;
    private AdErrorEventListener adErrorEventListener;
    private AdAnimationEventListener adAnimationEventListener;
    private AdMediaSessionEventListener adMediaSessionEventListener;
    private AdMediaEventListener adMediaEventListener;
    private AdSoundsEventListener adSoundsEventListener;

    /**
     * Puts the ad's web view into the space and gives the script's objects the space and the web
     * view; with auto start the first ad runs once the constructing code is done.
     */
    AdSpaceController(AdSpace adSpace, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
        this.adSpace = adSpace;
        this.sid = sid;
        this.autoStartEnabled = autoStart;
        this.autoUpdate = autoUpdate;
        webView = new WSWebView(adSpace.getContext());
        adSpace.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RemoteObjectController remoteObjectController = FrameworkController.sharedInstance().getRemoteObjectController();
        remoteObjectController.setExtra("adspace", adSpace);
        remoteObjectController.setExtra("webview", webView);
        CapabilityManager.registerAdSpace(adSpace);
        // Goes through the setter so the capability manager gets the publisher's choice as well.
        setGPSEnabled(gpsEnabled);
        // Posted rather than called, so setters that the creating code calls right after
        // construction, such as setSID, are in place when the first runAd happens.
        handler.post(this.autoStart);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the size is tracked; the origin is always 0,0.
        model.setFrame(new Frame(0, 0, w, h));
    }

    /**
     * The show time runs on while the window is hidden; pause() holds it.
     */
    public void onWindowVisibilityChanged(int visibility) {
    }

    /**
     * Shows the oldest queued ad, or asks the server for one.
     */
    public void runAd() {
        // Sent for queued and fetched ads alike, before either path is chosen.
        if (adEventListener != null) {
            adEventListener.onAdLoading(adSpace);
        }
        // poll drops expired ads first, so a stale prefetched ad is skipped and the next valid
        // one, or a fetch when none is left, follows.
        AdInfo queued = queueHandler.poll();
        if (queued != null) {
            present(queued);
            return;
        }
        fetch(new AdCallback() {
            @Override
            public void received(AdInfo adInfo) {
                present(adInfo);
            }

            @Override
            public void noAd() {
                if (adEventListener != null) {
                    adEventListener.onNoAdRecieved(adSpace);
                }
                // With auto update, an empty answer still arms the next try.
                scheduleUpdate();
            }
        });
    }

    /**
     * Asks the server for an ad and queues it.
     */
    public void prefetchAd() {
        fetch(new AdCallback() {
            @Override
            public void received(AdInfo adInfo) {
                // add marks the ad cached before queuing it; it waits there until runAd polls it
                // or it expires.
                queueHandler.add(adInfo);
                prefetched(PrefetchStatus.SUCCESS);
            }

            @Override
            public void noAd() {
                prefetched(PrefetchStatus.NO_AD);
            }
        });
    }

    public void closeAd() {
        // Read before the model is cleared so both events carry the type; it is null when no ad is
        // current.
        AdInfo.AdType type = model.getCurrentAdInfo() != null ? model.getCurrentAdInfo().getType() : null;
        // Cancels a pending end so endAd cannot fire for an ad that is already gone.
        handler.removeCallbacks(endOfShowTime);
        if (adEventListener != null) {
            adEventListener.onAdClosing(adSpace, type);
        }
        // The blank page unloads the ad's markup and scripts from the web view.
        webView.loadUrl("about:blank");
        model.setCurrentAdInfo(null);
        if (adEventListener != null) {
            adEventListener.onAdClosed(adSpace, type);
        }
    }

    /**
     * Holds the show time and the ad's media; resume() starts the show time anew.
     */
    public void pause() {
        paused = true;
        adState = AdState.PAUSED;
        // Only the show-time end is cancelled; a pending update or auto start still runs while
        // paused.
        handler.removeCallbacks(endOfShowTime);
        for (RPCAudioController client : mediaClients) {
            client.adSpacePaused();
        }
    }

    public void resume() {
        paused = false;
        adState = AdState.RESUMED;
        for (RPCAudioController client : mediaClients) {
            client.adSpaceResumed();
        }
        if (model.getCurrentAdInfo() != null) {
            // Seconds to milliseconds as a long: a show time of 15 arms the end 15000 ms from now.
            handler.postDelayed(endOfShowTime, model.getCurrentAdInfo().getShowTime() * 1000L);
        }
    }

    /**
     * The space goes away: no more timers, no web view, no permission pauses.
     */
    public void onDetachedFromWindow() {
        // A null token removes every callback and message on this Handler: the show-time end, auto
        // start, updates and any server answer already posted.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        CapabilityManager.unregisterAdSpace(adSpace);
    }

    public void onAdsoundsActivityResumed() {
        for (RPCAudioController client : mediaClients) {
            client.onResume();
        }
    }

    public void onAdsoundsActivityPaused() {
        for (RPCAudioController client : mediaClients) {
            client.onPause();
        }
    }

    /**
     * Joins an ad's player to the space: it is paused and resumed with the space, and its media
     * events go to the media listener.
     */
    public AvPlayerStateHandler getAvListenerInstance(RPCAudioController client, int mediaInstanceId) {
        // Each call adds the player, so pause and resume reach every player joined so far.
        mediaClients.add(client);
        return new AvPlayerStateHandler() {
            @Override
            public void onMediaStarting(MediaType mediaType) {
                if (adMediaEventListener != null) {
                    adMediaEventListener.onMediaStarting(adSpace, mediaType);
                }
            }

            @Override
            public void onMediaCompleted(MediaType mediaType) {
                if (adMediaEventListener != null) {
                    adMediaEventListener.onMediaCompleted(adSpace, mediaType);
                }
            }

            @Override
            public void onMediaStopped(MediaType mediaType) {
                if (adMediaEventListener != null) {
                    adMediaEventListener.onMediaStopped(adSpace, mediaType);
                }
            }
        };
    }

    public boolean isPaused() {
        return paused;
    }

    public AdInfo getNextAdInfo() {
        return queueHandler.peek();
    }

    public AdSpaceModel model() {
        return model;
    }

    /**
     * A parameter for the ad server's requests; a blank key is refused.
     */
    public boolean setExtraParameter(String key, String value) {
        // Blank keys are refused with false, leaving the map unchanged.
        if (StringUtils.isBlank(key)) {
            return false;
        }
        extraParameters.put(key, value);
        return true;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStartEnabled = autoStart;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public String getSid() {
        return sid;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    public boolean getRegulatedMode() {
        return regulatedMode;
    }

    public void setRegulatedMode(boolean regulatedMode) {
        this.regulatedMode = regulatedMode;
    }

    public boolean isGPSEnabled() {
        return gpsEnabled;
    }

    public void setGPSEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
        capabilityManager.setGPSEnabledByPublisher(gpsEnabled);
    }

    public AdQueueHandler getQueueHandler() {
        return queueHandler;
    }

    public boolean getAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public AdState getProvidedAdState() {
        return adState;
    }

    public void clearAdSpaceFocus() {
        webView.clearFocus();
        adSpace.clearFocus();
    }

    public AdEndAction retrieveAdEndAction() {
        return adEndAction;
    }

    public void setAdEndAction(AdEndAction adEndAction) {
        this.adEndAction = adEndAction;
    }

    public void setAdEventListener(AdEventListener listener) {
        adEventListener = listener;
    }

    public void setAdErrorEventListener(AdErrorEventListener listener) {
        adErrorEventListener = listener;
    }

    public void setAdAnimationEventListener(AdAnimationEventListener listener) {
        adAnimationEventListener = listener;
    }

    public void setAdMediaSessionEventListener(AdMediaSessionEventListener listener) {
        adMediaSessionEventListener = listener;
    }

    public void setAdMediaEventListener(AdMediaEventListener listener) {
        adMediaEventListener = listener;
    }

    public void setAdSoundsEvenetListener(AdSoundsEventListener listener) {
        adSoundsEventListener = listener;
    }

    private void present(AdInfo adInfo) {
        boolean media = adInfo.hasMediaContent();
        model.setCurrentAdInfo(adInfo);
        if (adEventListener != null) {
            adEventListener.onAdLoaded(adSpace, adInfo.getType());
            adEventListener.onAdPresenting(adSpace, media, adInfo.getType());
        }
        // A null base URL leaves about:blank as the page's origin, and the code is read as UTF-8
        // HTML.
        webView.loadDataWithBaseURL(null, adInfo.getCode(), "text/html", "UTF-8", null);
        // An ad presented while paused is shown but its show time is not armed; resume arms it.
        adState = paused ? AdState.PAUSED : AdState.RESUMED;
        if (adEventListener != null) {
            adEventListener.onAdPresented(adSpace, media, adInfo.getType());
        }
        if (!paused) {
            handler.postDelayed(endOfShowTime, adInfo.getShowTime() * 1000L);
        }
    }

    private void endAd() {
        AdInfo adInfo = model.getCurrentAdInfo();
        // No current ad means nothing to dismiss and no update is armed.
        if (adInfo == null) {
            return;
        }
        boolean media = adInfo.hasMediaContent();
        if (adEventListener != null) {
            adEventListener.onAdDismissing(adSpace, media, adInfo.getType());
            // Dismissing and dismissed go out back to back; nothing runs between them.
            adEventListener.onAdDismissed(adSpace, media, adInfo.getType());
        }
        // With KEEP the ad stays loaded and current, and later updates take their timing from it.
        if (adEndAction == AdEndAction.CLOSE) {
            closeAd();
        }
        scheduleUpdate();
    }

    /**
     * With auto update the next ad runs after the last ad's update frequency (seconds; at once
     * when it has none).
     */
    private void scheduleUpdate() {
        if (autoUpdate) {
            AdInfo last = model.getCurrentAdInfo();
            // Drops a pending initial auto start so it cannot run a second ad beside this update.
            handler.removeCallbacks(autoStart);
            // This anonymous Runnable can be removed only by the removeCallbacksAndMessages in
            // onDetachedFromWindow.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runAd();
                }
            }, last != null ? last.getUpdateFrequency() * 1000L : 0);
        }
    }

    private void prefetched(PrefetchStatus status) {
        if (adEventListener != null) {
            adEventListener.onPrefetchAd(adSpace, status);
        }
    }

    private void failed(ExceptionTypes type, String text, Exception exception) {
        if (adErrorEventListener != null) {
            adErrorEventListener.onFailedWithError(adSpace, type, text, exception);
        }
    }

    private interface AdCallback {

        void received(AdInfo adInfo);

        void noAd();
    }

    /**
     * Asks the server on a thread of its own; the answer is read on the main thread.
     */
    private void fetch(final AdCallback callback) {
        // Uri.Builder percent-encodes each value; a sid of abc with regulated off yields
        // base?sid=abc&regulated=false, followed by any extra parameters in their set order.
        Uri.Builder url = Uri.parse(adSpace.getContext().getString(R.string.bellemex_ad_server_url)).buildUpon()
                .appendQueryParameter("sid", sid).appendQueryParameter("regulated", String.valueOf(regulatedMode));
        for (Map.Entry<String, String> parameter : extraParameters.entrySet()) {
            url.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        final String request = url.build().toString();
        // Built on the calling thread before the worker starts; the worker only uses the finished
        // strings.
        final String userAgent = new DeviceInfo(adSpace.getContext()).getDeviceUserAgent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                IOException error = null;
                try {
                    // Blocking download off the main thread; only an IOException is caught here.
                    answer = new HttpManager().get(request, userAgent);
                } catch (IOException e) {
                    error = e;
                }
                final String body = answer;
                final IOException failure = error;
                // The result is handed back to the main looper so read and every AdCallback run
                // there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        read(body, failure, callback);
                    }
                });
            }
        }).start();
    }

    private void read(String body, IOException failure, AdCallback callback) {
        if (failure != null) {
            // A network failure goes to the error listener as NETWORK_ERROR, with the IOException
            // attached.
            failed(ExceptionTypes.NETWORK_ERROR, failure.getMessage(), failure);
            return;
        }
        AdInfo adInfo;
        try {
            // A body that is not valid JSON is reported as INVALID_RESPONSE.
            adInfo = new AdInfo(body);
        } catch (JSONException e) {
            failed(ExceptionTypes.INVALID_RESPONSE, e.getMessage(), e);
            return;
        }
        // OK goes to received, NO_AD to noAd, and any other status to the error listener as
        // SERVER_ERROR with the server's text and no exception.
        if (adInfo.getStatus() == AdInfo.AdStatus.OK) {
            callback.received(adInfo);
        } else if (adInfo.getStatus() == AdInfo.AdStatus.NO_AD) {
            callback.noAd();
        } else {
            failed(ExceptionTypes.SERVER_ERROR, adInfo.getErrorText(), null);
        }
    }
}
