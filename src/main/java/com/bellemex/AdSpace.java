/*
 * A layout view that apps place in their screens to show ads. Every public call is forwarded to an
 * AdSpaceController built at construction, while a WisperAdSpace mirrors the space to the script
 * side over the shared FrameworkController's RPC channel. Construction, from code or from XML,
 * first reinitializes the shared FrameworkController, then builds the controller, then the mirror.
 * runAd and setSID reach both sides; the other calls touch only the controller. After destroy,
 * calls that reach the controller throw NullPointerException, except the null-checked size and
 * visibility callbacks.
 */
package com.bellemex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bellemex.adframework.FrameworkController;
import com.bellemex.adframework.WisperAdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.AdSpaceControllerFactory;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdState;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.capability.PermissionResultListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Class representing an Ad Space. This is the main, public class which will be used by app developers
 * as a view in their layout.
 */

public final class AdSpace extends RelativeLayout implements ActivityLifecycle {

	/**
	 * Created once in initializeAdSpace and set to null by destroy; every public delegate below
	 * dereferences it without a check.
	 */
	private AdSpaceController adSpaceController;

	private RemoteObjectController remoteObjectController;
	private WisperAdSpace wisperAdSpace;
	/**
	 * Static, so one permission listener serves every AdSpace in the process, and destroy on any
	 * instance clears it for all of them.
	 */
	private static PermissionResultListener listener;


	/**
	 * A code-built space with an empty SID, auto-start and auto-update off, and GPS on.
	 */
	public AdSpace(Context context) {
		this(context, "", false, false);
	}

	/**
	 * Here both auto-start and auto-update default to true, and GPS to on.
	 */
	public AdSpace(Context context, String sid) {
		this(context, sid, true, true);
	}

	public AdSpace(Context context, String sid, boolean autoStart) {
		this(context, sid, autoStart, true);
	}

	public AdSpace(Context context, String sid, boolean autoStart,
			boolean autoUpdate) {
		this(context, sid, autoStart, autoUpdate, true);
	}

	private AdSpace(Context context, String sid, boolean autoStart,
			boolean autoUpdate, boolean isGpsEnabled) {
		super(context);

		initializeAdSpace(null, sid, autoStart, autoUpdate, isGpsEnabled);
	}

	public AdSpace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * When inflated from XML, attrs is non-null and initializeAdSpace reads the settings from it;
	 * if attrs is null it falls back to the code path with a null SID and both auto flags off.
	 */
	public AdSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initializeAdSpace(attrs, null, false, false, true);
	}

	private void initializeAdSpace(AttributeSet attrs, String sid,
			boolean autoStart, boolean autoUpdate, boolean isGpsEnabled) {

		// Runs on every construction, so each new AdSpace replaces the shared executor and RPC
		// controller and resets their handshake. It must come first because WisperAdSpace takes
		// the RPC controller from it.
		FrameworkController.sharedInstance().initialize(this.getContext());

		if (attrs != null) {
			adSpaceController = new AdSpaceControllerFactory().initFromXml(
					this, attrs);
		} else {
			adSpaceController = new AdSpaceControllerFactory().initFromCode(
					this, sid, autoStart, autoUpdate, isGpsEnabled);
		}
		remoteObjectController = FrameworkController.sharedInstance().getRemoteObjectController();
		try {
			// Built last because its constructor reads getSID(), which goes through
			// adSpaceController. The JSONException is rethrown unchecked, so no constructor
			// declares it.
			wisperAdSpace = new WisperAdSpace(this);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The null check lets view callbacks that arrive after destroy has cleared the controller
		// pass harmlessly.
		if (adSpaceController != null) {
			adSpaceController.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (adSpaceController != null) {
			adSpaceController.onWindowVisibilityChanged(visibility);
		}
	}

	
	public void setAdEventListener(AdEventListener listener) {
		adSpaceController.setAdEventListener(listener);
	}
	
	/**
	 * Static entry point for the activity's permission callback. It forwards to the registered
	 * listener and does nothing when none is set or after destroy has cleared it.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	if(listener != null) {
	listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		}
	}

	public static void setRequestListener(PermissionResultListener listener) {
		AdSpace.listener = listener ;
	}
	
	public void setAdAnimationEventListener(AdAnimationEventListener listener) {
		adSpaceController.setAdAnimationEventListener(listener);
	}

	public void setAdErrorEventListener(AdErrorEventListener listener) {
		adSpaceController.setAdErrorEventListener(listener);
	}
	
	public void setAdMediaSessionEventListener(AdMediaSessionEventListener listener) {
		adSpaceController.setAdMediaSessionEventListener(listener);
	}

	public void setAdMediaEventListener(AdMediaEventListener listener) {
		adSpaceController.setAdMediaEventListener(listener);
	}

	public void runAd() {
		// The controller runs first. The mirror's runAd only sends its request once the script
		// side has returned an adspace id, so a call made before then reaches the controller
		// alone.
		adSpaceController.runAd();
		try {
			wisperAdSpace.runAd();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void prefetchAd() {
		adSpaceController.prefetchAd();
	}

	public void closeAd() {
		adSpaceController.closeAd();
	}

	@Override
	public void pause() {
		adSpaceController.pause();
	}

	@Override
	public void resume() {
		adSpaceController.resume();
	}

	@Override
	public void destroy() {
		// Tells the controller it is detached before cleanUp drops the reference. After this, a
		// second destroy or any delegate call throws NullPointerException.
		adSpaceController.onDetachedFromWindow();
		cleanUp();
	}
	
	public void onAdsoundsActivityResumed(){
		adSpaceController.onAdsoundsActivityResumed();
	}
	
	public void onAdsoundsActivityPaused(){
		adSpaceController.onAdsoundsActivityPaused();
	}
	
	public AvPlayerStateHandler getAvListenerInstance(
			RPCAudioController adsoundsClient, int mediaInstanceId) {
		return adSpaceController.getAvListenerInstance(adsoundsClient, mediaInstanceId);
	}

	public boolean isPaused() {
		return adSpaceController.isPaused();
	}

	public AdInfo getNextAdInfo() {
		return adSpaceController.getNextAdInfo();
	}

	public AdInfo getCurrentAdInfo() {
		// Read from the controller's model, unlike getNextAdInfo, which asks the controller
		// directly.
		return adSpaceController.model().getCurrentAdInfo();
	}

	public boolean setExtraParameter(String urlParameterKey,
			String urlParameterValue) {
		return adSpaceController.setExtraParameter(urlParameterKey,
				urlParameterValue);
	}

	public Map<String, String> getExtraParameters() {
		return adSpaceController.getExtraParameters();
	}

	public void setAutoStart(boolean autoStart) {
		adSpaceController.setAutoStart(autoStart);
	}

	public void setAutoUpdate(boolean autoUpdate) {
		adSpaceController.setAutoUpdate(autoUpdate);
	}

	public String getSID() {
		return adSpaceController.getSid();
	}

	public void setSID(String sID) {
		// Updates the controller first, then sends a sid property event for this space's adspace
		// id, which is still null if registration has not been answered.
		adSpaceController.setSID(sID);
		try {
			wisperAdSpace.setSid(sID);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean getRegulatedMode() {
		return adSpaceController.getRegulatedMode();
	}

	public void setRegulatedMode(boolean regulated) {
		adSpaceController.setRegulatedMode(regulated);
	}

	public boolean isGPSEnabled() {
		return adSpaceController.isGPSEnabled();
	}

	public void setGPSEnabled(boolean gpsEnabled) {
		adSpaceController.setGPSEnabled(gpsEnabled);
	}

	public AdQueueHandler getQueueHandler() {
		return adSpaceController.getQueueHandler();
	}

	public boolean getAnimationEnabled() {
		return adSpaceController.getAnimationEnabled();
	}

	public void setAnimationEnabled(boolean isAdAnimationEnabled) {
		adSpaceController.setAnimationEnabled(isAdAnimationEnabled);
	}

	private void cleanUp() {
		this.adSpaceController = null;
		listener = null;
	}

	public AdState getProvidedAdState() {
		return adSpaceController.getProvidedAdState();
	}

	public void clearAdSpaceFocus() {
		adSpaceController.clearAdSpaceFocus();
	}



	public AdEndAction retrieveAdEndAction() {
		return adSpaceController.retrieveAdEndAction();
	}

	public void setAdEndAction(AdEndAction adEndAction) {
		adSpaceController.setAdEndAction(adEndAction);
	}

	public void setAdSoundsEvenetListener(
			AdSoundsEventListener adSoundsEventListener) {
		this.adSpaceController
				.setAdSoundsEvenetListener(adSoundsEventListener);

	}

	public HashMap<String, Number> getFrameDictionary() {
		// The model's current frame, converted by asHashMap into a String-to-Number map.
		return adSpaceController.model().getFrame().asHashMap();
	}


}
