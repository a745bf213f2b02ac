/*
 * Extends the audio bridge into the remote class "wisp.ai.Video". It adds properties for
 * fullscreen, frame, title, closable delay and the visibility of individual player controls, each
 * routed straight to the shared AvController. setSource differs from the audio version: when the
 * ad is resumed or its state is undefined, the player is initialized inside the web view's parent
 * layout at the web view's size. Otherwise it is initialized with no layout. The inherited play,
 * pause, stop and event forwarding keep the same flow, and setRemoteObjectController still has to
 * run first.
 */
package com.bellemex.internal.views.avrpc;

import android.util.Log;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;

public class RPCVideoController extends RPCAudioController {

    private static final String TAG = "RPCVideoController";
    /**
     * The parent's adSpace field is private, so this class keeps its own copy for setFullscreen.
     */
    private AdSpace adSpace;

    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(RPCVideoController.class, "wisp.ai.Video");

        // instance methods
        RPCClassMethod play = new RPCClassMethod("play", "play");
        RPCClassMethod pause = new RPCClassMethod("pause", "pause");
        RPCClassMethod stop = new RPCClassMethod("stop", "stop");
        RPCClassMethod close = new RPCClassMethod("close", "close");

        // instance properties
        RPCClassProperty src = new RPCClassProperty("src", RPCClassPropertyMode.READ_WRITE, "setSource", RPCMethodParameterType.STRING);
        RPCClassProperty currentTime = new RPCClassProperty("currentTime", RPCClassPropertyMode.READ_WRITE, "setCurrentTime", RPCMethodParameterType.NUMBER);
        RPCClassProperty volume = new RPCClassProperty("volume", RPCClassPropertyMode.READ_WRITE, "setMediaVolume", RPCMethodParameterType.NUMBER);
        // Boolean properties each map to a setter that shows or hides a piece of the player UI, or
        // toggles a mode.
        RPCClassProperty controls = new RPCClassProperty("controls", RPCClassPropertyMode.READ_WRITE, "controlsVisibility", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty closeButton = new RPCClassProperty("closeButton", RPCClassPropertyMode.READ_WRITE, "showCloseButton", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty fullscreen = new RPCClassProperty("fullscreen", RPCClassPropertyMode.READ_WRITE, "setFullscreen", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty fullscreenButton = new RPCClassProperty("fullscreenButton", RPCClassPropertyMode.READ_WRITE, "showFullscreenButton", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty iconPath = new RPCClassProperty("iconPath", RPCClassPropertyMode.READ_WRITE, "setProvicerIcon", RPCMethodParameterType.STRING);
        RPCClassProperty closableDelay = new RPCClassProperty("closableDelay", RPCClassPropertyMode.READ_WRITE, "setClosableDelay", RPCMethodParameterType.NUMBER);
        RPCClassProperty title = new RPCClassProperty("title", RPCClassPropertyMode.READ_WRITE, "setTitle", RPCMethodParameterType.STRING);
        // The frame arrives as a map of names to numbers and is passed unchanged to setVideoFrame.
        RPCClassProperty frame = new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setVideoFrame", RPCMethodParameterType.HASHMAP);
        RPCClassProperty showPlayPauseButton = new RPCClassProperty("playPauseButton", RPCClassPropertyMode.READ_WRITE, "showPlayPauseButton", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty showVideoTimeLabel = new RPCClassProperty("timeLabel", RPCClassPropertyMode.READ_WRITE, "showVideoTimeLabel", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty showBufferingIndicator = new RPCClassProperty("bufferingIndicator", RPCClassPropertyMode.READ_WRITE, "showBufferingIndicator", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty showProgressBar = new RPCClassProperty("progressBar", RPCClassPropertyMode.READ_WRITE, "showProgressBar", RPCMethodParameterType.BOOLEAN);
        RPCClassProperty showControlsContainer = new RPCClassProperty("controlsContainer", RPCClassPropertyMode.READ_WRITE, "showControlsContainer", RPCMethodParameterType.BOOLEAN);

        rpcClass.addInstanceMethod(play);
        rpcClass.addInstanceMethod(pause);
        rpcClass.addInstanceMethod(stop);

        rpcClass.addProperty(src);
        rpcClass.addProperty(currentTime);
        rpcClass.addProperty(controls);
        rpcClass.addProperty(closeButton);
        rpcClass.addProperty(fullscreen);
        rpcClass.addProperty(fullscreenButton);
        rpcClass.addProperty(iconPath);
        rpcClass.addProperty(closableDelay);
        rpcClass.addProperty(volume);
        rpcClass.addProperty(title);

        // close is registered as a callable method alongside play, pause and stop, not as a
        // property.
        rpcClass.addInstanceMethod(close);
        rpcClass.addProperty(frame);
        rpcClass.addProperty(showPlayPauseButton);
        rpcClass.addProperty(showVideoTimeLabel);
        rpcClass.addProperty(showBufferingIndicator);
        rpcClass.addProperty(showProgressBar);
        rpcClass.addProperty(showControlsContainer);

        return rpcClass;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        // The parent version is not called, so this override repeats its work and fills this
        // class's adSpace instead of the parent's.
        this.remoteObjectController = remoteObjectController;
        this.adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
        this.adState = adSpace.getProvidedAdState();
        this.setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
        WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        // context must be set here because setSource passes it to initialize.
        context = webView.getContext();
    }


    @Override
    public void play() {
        Log.d(TAG, "Method called: play() " + mediaInstanceId);
        controller.play();
    }

    public void close() {
        Log.d(TAG, "Method called: close() " + mediaInstanceId);
        controller.close();
    }


    public void controlsVisibility(Boolean value) {
        Log.d(TAG, "Method called: controlsVisibility(), value: " + value + ", id: " + mediaInstanceId);
        controller.controlsVisibility(value);
    }

    public void showControlsContainer(Boolean value){
        controller.showControlsContainer(value);
    }

    public void setVideoFrame(HashMap<String, Number> frame){
        // The map's keys and values are interpreted by the controller, not here.
        controller.setVideoFrame(frame);
    }

    public void showCloseButton(Boolean value) {
        Log.d(TAG, "Method called: showCloseButton() " + mediaInstanceId);

        controller.showCloseButton(value);
    }

    public void showPlayPauseButton(Boolean value){
        controller.showPlayPauseButton(value);
    }

    public void showVideoTimeLabel(Boolean value){
        controller.showVideoTimeLabel(value);
    }

    public void showBufferingIndicator(Boolean value){
        controller.showBufferingIndicator(value);
    }

    public void showProgressBar(Boolean value){
        controller.showProgressBar(value);
    }

    public void setFullscreen(Boolean value) {
        Log.d(TAG, "Method called: setFullscreen(), value: " + value + ", id: " + mediaInstanceId);
        // Focus is cleared from the ad space before the fullscreen state changes, for both true
        // and false.
        adSpace.clearAdSpaceFocus();
        controller.setFullscreen(value);
    }

    public void showFullscreenButton(Boolean value) {
        Log.d(TAG, "Method called: showFullscreenButton() " + mediaInstanceId);
        controller.showFullscreenButton(value);
    }

    public void setProvicerIcon(String src) {
        Log.d(TAG, "Method called: setProvicerIcon() " + mediaInstanceId);

        controller.setProvicerIcon(src);
    }

    public void setClosableDelay(Number value) {
        Log.d(TAG, "Method called: setClosableDelay() " + mediaInstanceId);

        // The delay is truncated to an int, so 2.7 becomes 2.
        controller.setClosableDelay(value.intValue());
    }

    @Override
    public void setSource(String url) {
        Log.d(TAG, "Method called: setSource(), src:" + url + " " + mediaInstanceId);
        // The web view is read again from the extras, so it only resolves after
        // setRemoteObjectController has run.
        WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        controller.setSource(url);
        // For example, after onPause has set adState to PAUSED, a src write takes the else branch
        // and initializes with no layout and -1 sizes; after onResume it attaches to the web
        // view's parent.
        if (adState == AdState.RESUMED || adState == AdState.UNDEFINED) {
            // The parent is cast to RelativeLayout, so the web view must sit directly in one;
            // height is passed before width.
            controller.initialize(context, (RelativeLayout) webView.getParent(), webView.getWSWebViewHeight(), webView.getWSWebViewWidth());
        } else {
            controller.initialize(context, null, -1, -1);
        }

    }

    public void setTitle(String value) {
        Log.d(TAG, "Method called: setTitle(), title: " + value + " " + mediaInstanceId);
        controller.setTitle(value);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "Activity resumed");
        // This matches the inherited onResume apart from the log line, and it sets the RESUMED
        // state that setSource checks.
        controller.adSpaceActivityResumed();
        adState = AdState.RESUMED;
    }
}
