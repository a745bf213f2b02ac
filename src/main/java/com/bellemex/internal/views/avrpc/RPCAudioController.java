/*
 * Exposes audio playback to web content as the remote class "wisp.ai.Audio": registerRpcClass maps
 * the remote method and property names to the Java methods below, and each property write reaches
 * a setter. setRemoteObjectController must run before the other calls, because it supplies the
 * context, ad state and event listener that the later calls read. Playback work is delegated to an
 * AvController, which reports back through onEvent, and onEvent forwards each event to the remote
 * side. Activity pause and resume are passed to the controller and recorded in adState.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.util.Log;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.Random;

public class RPCAudioController implements Wisper, AvController.InstanceEventCallback {

    private static final String TAG = "RPCAudioController";
    private AdSpace adSpace;

    protected Context context;
    protected AdState adState;
    protected RemoteObjectController remoteObjectController;
    /**
     * The controller receives this instance as its callback, so player events come back through
     * onEvent.
     */
    protected AvController controller = new AvController(this);
    /**
     * nextInt(1000) yields 0 to 999, so the id ranges from 1 to 1000; it tags log lines and is
     * passed when the listener is fetched.
     */
    protected int mediaInstanceId = new Random().nextInt(1000) + 1;

    public RPCAudioController() {
        Log.d(TAG, "New instance created: " + mediaInstanceId);
    }

    /**
     * Each property's remote name maps to a setter taking one typed argument: STRING for src,
     * NUMBER for currentTime and volume.
     */
    public static RPCClass registerRpcClass() {

        //Class
        RPCClass rpcClass = new RPCClass(RPCAudioController.class, "wisp.ai.Audio");

        //Methods
        RPCClassMethod play = new RPCClassMethod("play", "play");
        RPCClassMethod pause = new RPCClassMethod("pause", "pause");
        RPCClassMethod stop = new RPCClassMethod("stop", "stop");

        //Properties
        RPCClassProperty src = new RPCClassProperty("src", RPCClassPropertyMode.READ_WRITE, "setSource", RPCMethodParameterType.STRING);
        RPCClassProperty currentTime = new RPCClassProperty("currentTime", RPCClassPropertyMode.READ_WRITE, "setCurrentTime", RPCMethodParameterType.NUMBER);
        RPCClassProperty volume = new RPCClassProperty("volume", RPCClassPropertyMode.READ_WRITE, "setMediaVolume", RPCMethodParameterType.NUMBER);

        //Adding methods
        rpcClass.addInstanceMethod(play);
        rpcClass.addInstanceMethod(pause);
        rpcClass.addInstanceMethod(stop);

        //Adding properties
        rpcClass.addProperty(src);
        rpcClass.addProperty(currentTime);
        rpcClass.addProperty(volume);

        return rpcClass;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // Both extras are cast without checks, so the controller must carry an "adspace" AdSpace
        // and a "webview" WSWebView.
        this.adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
        WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        this.adState = adSpace.getProvidedAdState();
        // The listener comes from the ad space, keyed by this instance and its id, and is handed
        // to the player controller.
        this.setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
        context = webView.getContext();
    }

    @Override
    public void destruct() {
        Log.e(TAG, "Method called: destruct() " + mediaInstanceId);
        // Clearing the reference makes onEvent stop forwarding events once the object has been
        // torn down.
        this.remoteObjectController = null;
        controller.destruct();
    }

    public void play() {
        Log.d(TAG, "Method called: play() " + mediaInstanceId);
        controller.play();
    }

    public void adSpaceResumed() {
        Log.d(TAG, "Method called: adSpaceResumed() " + mediaInstanceId);
        controller.adSpaceResumed();
    }

    public void adSpacePaused() {
        Log.e(TAG, "Method called: adSpacePaused() " + mediaInstanceId);
        controller.adSpacePaused();
    }

    public void pause() {
        Log.d(TAG, "Method called: pause() " + mediaInstanceId);
        controller.pause();
    }

    public void stop() {
        Log.d(TAG, "Method called: stop() " + mediaInstanceId);
        controller.stop();
    }

    public void setCurrentTime(Number currentTime) {
        Log.d(TAG, "Method called: setCurrentTime() " + mediaInstanceId);
        // A remote number may arrive as any Number subtype, so an Integer 3 becomes 3.0f here.
        controller.setCurrentTime(currentTime.floatValue());
    }

    public void setMediaVolume(Number value) {
        Log.d(TAG, "Method called: setMediaVolume() " + mediaInstanceId);
        controller.setMediaVolume(value.floatValue());
    }

    public void setSource(String url) {
        Log.d(TAG, "Method called: setSource(), src:" + url + " " + mediaInstanceId);
        // Every src write sets the source and then re-initializes the controller, with no layout
        // and -1 for height and width.
        controller.setSource(url);
        // The context read here is only set in setRemoteObjectController.
        controller.initialize(context, null, -1, -1);
    }

    @Override
    public void onEvent(String event, Object params) {
        Log.d(TAG, "Sending event: " + event + ", Value: " + params + ", Id: " + mediaInstanceId);
        // Events raised before the remote controller is set, or after destruct, are only logged
        // and then dropped.
        if (remoteObjectController != null)
            remoteObjectController.sendInstanceEvent(this, event, params);
    }


    protected void setMediaEventListener(AvPlayerStateHandler listener) {
        controller.setAvListener(listener);
    }

    public void onPause() {
        // The pause is passed to the controller's own onPause, while resume goes to
        // adSpaceActivityResumed; the recorded state is read by the video subclass when choosing
        // how to initialize.
        controller.onPause();
        adState = AdState.PAUSED;
    }

    public void onResume() {
        controller.adSpaceActivityResumed();
        adState = AdState.RESUMED;
    }
}
