package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.managers.ModalWindowManager;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * 
 * Video Player controller for this rpc library. Handles all player UI actions, creation and destruction of the player.
 * Passes incoming callback events from media player to the bridge.
 * 
 */
public class AvController
{

	private static final String TAG = "AVPlayer";

	private static enum FullscreenState {
		UNDEFINDED, FULLSCREEN, DEFAULT
	}

	private Surface surface;
	private RelativeLayout adspaceLayout;

	private Context context;

	private int videoWidth;
	private int videoHeight;
	private String source;
	private String title;
	private String providerIconSource;

	private InstanceEventCallback eventCallback;
	private AvMediaPlayer avMediaPlayer;

	private WsVideoView videoView;
	private PlayerState state;
	private AvPlayerStateHandler avPlayerStateHandler;

	private int closableDelay = -1;
	private float volume = -1;
	private float shouldSeekTo = -1;

	private boolean showControls = true;
	private boolean showProviderTitle = true;
	private boolean showProviderIcon = true;

	private boolean fullscreenWhenReady = false;
	private boolean adspacePaused = false;

	private boolean closeCalledInFullscreenMode = false;
	private boolean playAfterFullscreenSwitch = false;
	private boolean surfaceActive = false;
	private boolean playWhenPrepared = false;
	private boolean inFullscreen = false;

	private Dialog dialog;
	VideoControlPanel videoControlPanel;

	/**
	 * start() is called only from these states. In any other state play() sets playWhenPrepared
	 * and onPrepared starts playback later.
	 */
	EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED, PlayerState.PAUSED, PlayerState.FINISHED, PlayerState.CLOSED);

	/**
	 * Callbacks from mediaplayer.
	 */
	private MediaPlayerCallbacks serviceCallback;

	/**
	 * Event callback to js that has to be passed
	 */
	public interface InstanceEventCallback
	{
		void onEvent(final String method, final Object data);
	}

	/**
	 * Constructor
	 * 
	 * @param eventCallback
	 *            Callback that accepts basic method calls and method data up to js layer
	 */
	public AvController(InstanceEventCallback eventCallback)
	{
		serviceCallback = new MediaPlayerCallbacks();
		this.eventCallback = eventCallback;
		videoControlPanel = new VideoControlPanel();
	}

	/**
	 * Initialize controller by passing in the context and layout as well
	 * 
	 * @param context
	 *            Current context
	 * @param adspaceLayout
	 *            Containter layout of the bridge
	 * @param height
	 *            Height of video in pixels
	 * @param width
	 *            Width of video in pixels
	 */
	public void initialize(final Context context, RelativeLayout adspaceLayout, int height, int width)
	{
		// After CLOSED the old view is dropped so a fresh one is built below.
		if ((state != null) && (state == PlayerState.CLOSED))
		{
			videoView = null;
		}
		this.context = context;
		videoHeight = height;
		videoWidth = width;
		if (avMediaPlayer == null)
		{
			avMediaPlayer = new AvMediaPlayer(context);
		}
		// The player is initiated with the current source on both paths, so setSource must run
		// before initialize.
		if (adspaceLayout != null && videoView == null)
		{
			this.adspaceLayout = adspaceLayout;
			createVideoView(height, width);
			avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
		}
		else
		{
			avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
		}
	}

	/**
	 * Creates VideoView to play videos.
	 * 
	 * @param height
	 *            Height of video in pixels
	 * @param width
	 *            Width of video in pixels
	 * @return created instance of WsVideoView used for videos
	 */
	private WsVideoView createVideoView(int height, int width)
	{
		// Keeps fullscreen across a view rebuild: the flag is consumed by play() or onPrepared.
		if (inFullscreen)
		{
			fullscreenWhenReady = true;
		}
		// With a dialog open this also cancels it and flags closeCalledInFullscreenMode.
		closeVideoView();
		videoView = new WsVideoView(context, height, width);
		videoView.setVideoControlPanel(videoControlPanel);
		if (title != null)
		{
			videoView.setTitle(title);
		}
		videoViewListener = new VideoViewListener();
		videoView.setListener(videoViewListener);
		// -1 means nothing pending. The stored delay is applied once, then cleared.
		if (closableDelay != -1)
		{
			videoView.setClosableDelay(closableDelay);
			closableDelay = -1;
		}
		if (providerIconSource != null)
		{
			videoView.setProvicerIcon(providerIconSource);
		}
		videoView.setMediaPlayer(avMediaPlayer);
		videoView.setVideoHeight(height);
		videoView.initiate();
		videoView.setBuffering(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.height = height;
		params.width = width;
		videoView.setLayoutParams(params);
		// A frame stored by setVideoFrame before the view existed is applied once, then dropped.
		if (frameMap != null)
		{
			videoView.updateFrameSize(frameMap, inFullscreen);
			frameMap = null;
		}

		return videoView;
	}

	/**
	 * Gets created video view.
	 * 
	 * @return the video view, or null if none was created
	 */
	public WsVideoView getVideoView()
	{
		return videoView;
	}

	/**
	 * Called from bridge. Pauses video.
	 */
	public void pause()
	{
		if ((avMediaPlayer != null) && (state == PlayerState.PLAYING))
		{
			avMediaPlayer.pause();
		}
		if ((videoView != null))
		{
			videoView.pause();
		}
	}

	/**
	 * Called from bridge onPause. Clears display.
	 */
	public void onPause()
	{
		// The display is cleared only while a surface is active.
		if (avMediaPlayer != null && surfaceActive)
		{
			avMediaPlayer.clearDisplay();
		}
	}

	/** Whether media was playing when the adspace went to background */
	private boolean wasPlayingWhenGoingToBackground = false;

	public void adSpaceResumed()
	{
		adspacePaused = false;
		// With a view, resumes only once a surface is active; audio-only resumes at once. Only a
		// PAUSED player is resumed.
		if ((surfaceActive || videoView == null) && (state == PlayerState.PAUSED))
		{
			play();
		}
	}

	/**
	 * On background adspace pause. Pause, and remember if we were playing before.
	 */
	public void adSpacePaused()
	{
		adspacePaused = true;
		// Consumed in onPrepared to restart playback.
		if (state != null && state == PlayerState.PLAYING)
		{
			wasPlayingWhenGoingToBackground = true;
		}
		pause();
	}

	/**
	 * True while a play request is waiting for onPrepared, which clears it.
	 */
	public boolean getFlagForAutoplay()
	{
		return playWhenPrepared;
	}

	/**
	 * Called from bridge. Pauses video and sets playback position back to 0;
	 */
	public void stop()
	{
		if (avMediaPlayer != null)
		{
			avMediaPlayer.pause();
			avMediaPlayer.setCurrentTime(0);
		}
		// Drops a pending seek so a later prepare does not jump away from 0.
		shouldSeekTo = -1;
	}

	/**
	 * Called from bridge. Pauses video and sets playback position back to 0; closes if in fullscreen mode
	 */
	public void close()
	{
		// The view is closed before the player is reset. The state field changes only when the
		// player reports it back through onPlayerStateChanged.
		closeVideoView();
		if (avMediaPlayer != null)
		{
			avMediaPlayer.pause();
			avMediaPlayer.setCurrentTime(0);
		}
		shouldSeekTo = -1;
		if (avMediaPlayer != null)
		{
			avMediaPlayer.setState(PlayerState.CLOSED);
		}
	}

	/**
	 * Destructs player
	 */
	public void destruct()
	{
		if (avMediaPlayer != null)
		{
			avMediaPlayer.stop();
			avMediaPlayer.onDestroy();
			avMediaPlayer = null;
		}
		closeVideoView();
	}

	/**
	 * Close video view.
	 */
	private void closeVideoView()
	{
		// Sets closeCalledInFullscreenMode, which the dialog's close callback reads to decide
		// where the view goes.
		if (videoView == null) { return; }
		videoView.stop();
		if (dialog != null)
		{
			closeCalledInFullscreenMode = true;
			setVideoModeDefault();
		}
		else
		{
			try
			{
				// The view is removed only if it is currently a child of the adspace layout.
				if ((adspaceLayout != null) && (videoView != null) && (adspaceLayout.indexOfChild(videoView) != -1))
				{
					adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));
				}
			}
			catch (NullPointerException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Helper menthod to play service.
	 */
	public void play()
	{
		// No playback attempt is made after an error.
		if (state == PlayerState.ERROR) { return; }
		// if we were previously stopped
		if ((state == PlayerState.STOPPED) && (adspaceLayout != null) && (videoView != null))
		{
			ViewGroup parent = (ViewGroup) videoView.getParent();
			if (parent != null)
			{
				parent.removeView(videoView);
			}
			adspaceLayout.addView(videoView);
		}
		if (videoView != null)
		{
			toggleVideoViewVisibility(true);
		}
		if (avMediaPlayer != null && playableState.contains(state))
		{
			avMediaPlayer.start();
			// The view only renders once a surface has arrived; otherwise surfaceCreated resumes
			// it.
			if ((videoView != null) && (surface != null))
			{
				videoView.play();
			}
			if (fullscreenWhenReady)
			{
				setFullscreen(true);
				fullscreenWhenReady = false;
			}
		}
		else
		{
			playWhenPrepared = true;
		}
	}

	/**
	 * Helper method for JS API
	 * 
	 * @return current player state, or null if there is no player.
	 */
	public PlayerState getPlayerState()
	{
		return avMediaPlayer != null ? avMediaPlayer.getPlayerState() : null;
	}

	/**
	 * Audio is assumed whenever no video view exists.
	 */
	private MediaType getMediaType()
	{
		return videoView != null ? MediaType.VIDEO : MediaType.AUDIO;
	}

	/**
	 * Make video view visible, make sure its in adspace layout. Locks adspace height if the view had to be added.
	 * 
	 * @param show
	 *            Flag to show the video view; false does nothing
	 */
	private void toggleVideoViewVisibility(boolean show)
	{
		if (show)
		{
			// Precondition: videoView and adspaceLayout are non-null. A detached view is added to
			// the adspace and the height is locked.
			final ViewGroup parent = (ViewGroup) videoView.getParent();
			if (parent == null)
			{
				adspaceLayout.addView(videoView);
				lockAdspaceHeight();
			}
			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoHeightMatchParent(inFullscreen);
			if (!inFullscreen)
			{
				videoView.updateVideoSize(videoWidth, videoHeight);
			}
			videoView.requestLayout();
		}
	}

	/**
	 * Pins the layout to its current measured height so adding the video view does not resize the
	 * adspace. For example, a layout measured at 250px gets params.height = 250. Before the first
	 * layout pass getHeight() is 0.
	 */
	private void lockAdspaceHeight()
	{
		ViewGroup.LayoutParams params = adspaceLayout.getLayoutParams();
		params.height = adspaceLayout.getHeight();
		adspaceLayout.setLayoutParams(params);
	}

	/**
	 * Shows video in fullscreen, can also be used for hiding the fullscreen.
	 * 
	 * @param mode
	 *            FullscreenState mode.
	 */
	private void showFullscreen(final FullscreenState mode)
	{
		switch (mode)
		{
			case FULLSCREEN:
				// In any other case, including when already in fullscreen, only
				// fullscreenWhenReady is set.
				if (!inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED))
				{
					setVideoModeFullscreen();
				}
				else
				{
					fullscreenWhenReady = true;
				}
				break;
			case DEFAULT:
				if (inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED))
				{
					setVideoModeDefault();
				}
				break;
			// Toggle used by the expand button: fullscreen if allowed, otherwise back to default.
			case UNDEFINDED:
				if (!inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED))
				{
					setVideoModeFullscreen();
				}
				else
				{
					setVideoModeDefault();
				}
				break;
		}
	}

	/**
	 * Video mode default.
	 */
	private void setVideoModeDefault()
	{
		inFullscreen = false;
		if(dialog != null)
		{
			dialog.cancel();
			dialog = null;
		}
	}

	/**
	 * Sets video mode fullscreen.
	 */
	private void setVideoModeFullscreen()
	{
		inFullscreen = true;

		dialog = new FullScreenDialog(context, videoView, true, videoViewListener, this, new FullScreenDialog.DialogCallback()
		{
			public void onDialogClose(boolean shouldPauseAllPlayers)
			{
				inFullscreen = false;
				ModalWindowManager.getInstance().onModalDismissed();
				final ViewGroup parent = (ViewGroup) videoView.getParent();
				if (avMediaPlayer != null)
				{
					avMediaPlayer.clearDisplay();
				}
				// Recorded before pausing so onPrepared can resume playback after the switch.
				playAfterFullscreenSwitch = state == PlayerState.PLAYING ? true : false;
				if (avMediaPlayer != null)
				{
					avMediaPlayer.pause();
				}
				try
				{
					// Failures here, such as a null parent, are ignored so the rest of the close
					// handling still runs.
					parent.removeViewAt(parent.indexOfChild(videoView));
				}
				catch (Exception e)
				{

				}
				// Set by closeVideoView. In that case the view is not put back into the adspace,
				// and fullscreenWhenReady is raised so fullscreen returns on the next play or
				// prepare.
				if (closeCalledInFullscreenMode)
				{
					closeCalledInFullscreenMode = false;
					fullscreenWhenReady = true;
				}
				else
				{
					adspaceLayout.addView(videoView);

					videoView.initiate();
					eventCallback.onEvent("fullscreen", false);
				}
				videoView.setFullscreenStatus(false);
				videoView.setContainerStandardSize();
			}
			@Override
			public void onDialogCreated()
			{
				eventCallback.onEvent("fullscreen", true);
				videoView.setFullscreenStatus(true);
				videoView.setContainerFullscreen();
			}
		});

		// The display is cleared and playback paused before the view moves into the dialog.
		// Whether it was playing is recorded first, and onPrepared consumes that record.
		if (avMediaPlayer != null)
		{
			avMediaPlayer.clearDisplay();
		}
		playAfterFullscreenSwitch = state == PlayerState.PLAYING ? true : false;
		if (avMediaPlayer != null)
		{
			avMediaPlayer.pause();
		}
		// Precondition: videoView is a child of adspaceLayout at this point.
		adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));
		dialog.show();
		// Paired with onModalDismissed in onDialogClose.
		ModalWindowManager.getInstance().onModalPresenting();
	}

	private VideoViewListener videoViewListener;

	private class VideoViewListener implements WsVideoView.VideoViewCallbacks
	{

		@Override
		public void surfaceCreated(Surface newSurface)
		{
			surfaceActive = true;
			// While the adspace is paused the new surface is ignored. The surface field stays
			// unchanged and the player is not given the surface.
			if (!adspacePaused)
			{
				if (!playWhenPrepared)
				{
					toggleVideoViewVisibility(false);
				}
				else
				{
					toggleVideoViewVisibility(true);
				}
				surface = newSurface;
				// If playback started before the surface existed, the view catches up here.
				if (state == PlayerState.PLAYING && videoView != null)
				{
					videoView.updatePlayerState(state);
					videoView.play();
					videoView.animateHideControlls();
				}
				if (avMediaPlayer != null && !adspacePaused)
				{
					avMediaPlayer.setSurface(newSurface);
				}
			}
		}

		/**
		 * Click callbacks, user triggered.
		 */
		@Override
		public void playClicked()
		{
			if (avMediaPlayer != null)
			{
				avMediaPlayer.start();
			}
			if (videoView != null)
			{
				videoView.userInitiatedPlay();
			}
		}

		@Override
		public void pauseClicked()
		{
			pause();
		}

		@Override
		public void closeClicked()
		{
			close();
			// Passes the enum itself, while onPlayerStateChanged passes its toString().
			eventCallback.onEvent("state", PlayerState.CLOSED);
		}

		@Override
		public void providerIconClicked()
		{
			eventCallback.onEvent("iconTap", null);
		}

		@Override
		public void expandButtonClicked()
		{
			showFullscreen(FullscreenState.UNDEFINDED);
		}

		@Override
		public void videoTouched(float x, float y)
		{
			// Keys "x" and "y" carry the touch position to js.
			HashMap<String, Float> coordinatesMap = new HashMap<String, Float>();
			coordinatesMap.put("x", x);
			coordinatesMap.put("y", y);
			eventCallback.onEvent("videoTap", coordinatesMap);
		}

		@Override
		public void surfaceDestroyed(SurfaceTexture surface)
		{
			if (avMediaPlayer != null)
			{
				avMediaPlayer.clearDisplay();
			}
			surfaceActive = false;
		}

	}

	private class MediaPlayerCallbacks implements AvMediaPlayer.WsVideoPlayerCallback
	{

		public void onPrepared(final MediaPlayer mediaPlayer)
		{
			if (videoView != null)
			{
				videoView.onServicePrepared(mediaPlayer);
				videoView.setBuffering(false);
			}
			// -1 marks "not set"; setMediaVolume rejects values below 0, so -1 never collides with
			// a real volume.
			if (volume != -1)
			{
				avMediaPlayer.setVolume(volume);
				volume = -1;
			}
			// Truncated to int, so 12.7 seeks to 12. setCurrentTime rejects negatives, so -1 is a
			// safe marker.
			if (shouldSeekTo != -1)
			{
				avMediaPlayer.setCurrentTime((int) shouldSeekTo);
				shouldSeekTo = -1;
			}

			// Three one-shot flags are each cleared here. Any one of them causes a single play()
			// call.
			boolean shouldPlay = false;
			if (playAfterFullscreenSwitch)
			{
				shouldPlay = true;
				playAfterFullscreenSwitch = false;
			}
			if (playWhenPrepared)
			{
				shouldPlay = true;
				playWhenPrepared = false;
			}
			if (wasPlayingWhenGoingToBackground)
			{
				shouldPlay = true;
				wasPlayingWhenGoingToBackground = false;
			}

			if (shouldPlay)
			{
				play();
			}
			// Runs after play(). showFullscreen only opens the dialog in PLAYING, PAUSED or
			// FINISHED; in any other state it sets fullscreenWhenReady again.
			if (fullscreenWhenReady)
			{
				fullscreenWhenReady = false;
				setFullscreen(true);
			}

			// on prepared called -> push duration back to js
			eventCallback.onEvent("duration", avMediaPlayer.getDuration());
		}

		public void onProgressChanged(double currentTime)
		{
			eventCallback.onEvent("currentTime", (float) currentTime);
			if (videoView != null)
			{
				videoView.onProgressChanged(currentTime);
			}
		}

		public void onInitiated(final MediaPlayer mediaPlayer)
		{
			if (videoView != null)
			{
				videoView.onServiceInitiated(mediaPlayer);
			}
		}

		public void onPlayerStateChanged(PlayerState state)
		{
			if (state != PlayerState.PREPARED)
			{
				eventCallback.onEvent("state", state.toString());
			}
			// This is the only place the state field is written, so every state check in this
			// class reflects the last callback from the player. PREPARED is never reported to js
			// as a state.
			AvController.this.state = state;
			if ((videoView != null))
			{
				videoView.updatePlayerState(state);
			}

		}

		public void onReadyStateChanged(ReadyState state)
		{
			eventCallback.onEvent("readyState", state.toString());
		}

		public void onMediaError(int what, int extra)
		{
			setFullscreen(false);
			HashMap<String, Object> errorMap = new HashMap<String, Object>();
			// The player's what value becomes the code; extra is carried only in the message text.
			errorMap.put("domain", 20);
			errorMap.put("code", what);
			errorMap.put("name", "Media error");
			errorMap.put("message", "Extra code: " + extra);
			eventCallback.onEvent("error", errorMap);
		}

		@Override
		public void onMediaStarting()
		{
			if (avPlayerStateHandler != null)
				avPlayerStateHandler.onMediaStarting(getMediaType());
		}

		@Override
		public void onMediaCompleted()
		{
			if (avPlayerStateHandler != null)
				avPlayerStateHandler.onMediaCompleted(getMediaType());
			if (videoView != null)
			{
				videoView.updatePlayerState(PlayerState.FINISHED);
				videoView.updateVideoViewOnMediaCompleted();
			}
		}

		@Override
		public void onMediaStopped()
		{
			if (avPlayerStateHandler != null)
				avPlayerStateHandler.onMediaStopped(getMediaType());
		}

		@Override
		public void onBufferingStarted()
		{
			if (videoView != null)
				videoView.setBuffering(true);
		}

		@Override
		public void onBufferingEnded()
		{
			if (videoView != null)
				videoView.setBuffering(false);
		}
		
		@Override
		public void onMetaDataAvailable(HashMap<String, Object> metaData)
		{
			eventCallback.onEvent("metadata", metaData);
			// Metadata arrival also reports the METADATA ready state to js.
			serviceCallback.onReadyStateChanged(ReadyState.METADATA);
		}

	}

	/**
	 * Sets media source.
	 * 
	 * @param source
	 *            Source of the video.
	 */

	public void setSource(final String source)
	{
		if (source == null)
			throw new IllegalArgumentException("Source cannot be null!");
		// Replacing the source during playback makes the next prepared source start automatically.
		if (state == PlayerState.PLAYING)
			playWhenPrepared = true;
		this.source = source;
	}

	public void setCurrentTime(float time)
	{
		if (time < 0)
			throw new IllegalArgumentException("Current time can't be less than zero");
		// Seeks apply directly only in PREPARED, PLAYING or PAUSED. Otherwise the time is kept for
		// onPrepared, for example 3.9 is later truncated to 3.
		if (avMediaPlayer != null
				&& (state == PlayerState.PREPARED || state == PlayerState.PLAYING || state == PlayerState.PAUSED))
		{
			avMediaPlayer.setCurrentTime((int) time);
		}
		else
		{
			shouldSeekTo = time;
		}
	}

	HashMap<String, Number> frameMap;

	/**
	 * Sets video frame; kept until the video view exists.
	 * 
	 * @param frameMap
	 *            HashMap containing frame dimensions.
	 */
	public void setVideoFrame(HashMap<String, Number> frameMap)
	{
		Log.e("Video frame updated", "Frame updated");
		if (videoView != null)
		{
			videoView.updateFrameSize(frameMap, inFullscreen);
		}
		else
		{
			this.frameMap = frameMap;
		}
	}

	/**
	 * Enables showing Controls.
	 * 
	 * @param showControls
	 *            Boolean flag to show or remove controls.
	 */
	public void controlsVisibility(boolean showControls)
	{
		this.showControls = showControls;
		if (videoView != null)
		{
			videoView.toggleControlsVisiblity(showControls);
		}
	}

	/**
	 * Show controls container visiblity.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showControlsContainer(boolean visible)
	{
		videoControlPanel.showControlsContainer = visible;
		if (videoView != null)
		{
			videoView.manageControlsContainerVisibility();
		}
	}

	/**
	 * Show close button visiblity.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showCloseButton(boolean visible)
	{
		videoControlPanel.showCloseButton = visible;
		if (videoView != null)
		{
			videoView.manageCloseButtonVisibiliy();
		}
	}

	/**
	 * Show play pause button.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showPlayPauseButton(boolean visible)
	{
		videoControlPanel.showPlayPauseButton = visible;
		if (videoView != null)
		{
			videoView.managePlayPauseButtonVisibility();
		}
	}

	public boolean getPlayPauseButtonVisibility()
	{
		return videoControlPanel.showPlayPauseButton;
	}

	/**
	 * Show video time label visibility.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showVideoTimeLabel(boolean visible)
	{
		videoControlPanel.showVideoTimeLabel = visible;
		if (videoView != null)
		{
			videoView.manageVideoTimeLabelVisibility();
		}
	}

	public boolean isVideoTimeLabelVisible()
	{
		return videoControlPanel.showVideoTimeLabel;
	}

	/**
	 * Show buffering indicator visibility.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showBufferingIndicator(boolean visible)
	{
		videoControlPanel.showBufferingIndicator = visible;
		if (videoView != null)
		{
			videoView.manageBufferingIndicatorVisibility();
		}
	}

	public boolean isBufferingIndicatorVisible()
	{
		return videoControlPanel.showBufferingIndicator;
	}

	/**
	 * Show progress bar visibility.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showProgressBar(boolean visible)
	{
		videoControlPanel.showProgressBar = visible;
		if (videoView != null)
		{
			videoView.manageProgressBarVisibility();
		}
	}

	public boolean isProgressBarVisible()
	{
		return videoControlPanel.showProgressBar;
	}

	/**
	 * Show provider title visibility.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showProviderTitle(boolean visible)
	{
		showProviderTitle = visible;
		if (videoView != null)
		{
			videoView.showProviderText(visible);

		}
	}

	/**
	 * Show provider icon visibility.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showProviderIcon(boolean visible)
	{
		showProviderIcon = visible;
		if (videoView != null)
		{
			videoView.showProviderIcon(visible);

		}
	}

	/**
	 * Show switch to fullscreen/default button on video view.
	 * 
	 * @param visible
	 *            Boolean flag to show or remove.
	 */
	public void showFullscreenButton(boolean visible)
	{
		videoControlPanel.showFullscreenButton = visible;
		if (videoView != null)
		{
			videoView.manageFullscreenButtonVisibility();
		}
	}

	/**
	 * Set fullscreen mode.
	 * 
	 * @param inFullscreen
	 *            Whether we should display in fullscreen or not.
	 */
	public void setFullscreen(boolean inFullscreen)
	{
		if (inFullscreen)
		{
			showFullscreen(FullscreenState.FULLSCREEN);
		}
		else
		{
			showFullscreen(FullscreenState.DEFAULT);
		}
	}

	/**
	 * Sets provider icon source (video overlay).
	 * 
	 * @param providerIconSource
	 *            Source string of the provider icon;
	 */
	public void setProvicerIcon(String providerIconSource)
	{
		if (providerIconSource == null)
			throw new IllegalArgumentException("Source cannot be null!");
		this.providerIconSource = providerIconSource;
		if (videoView != null)
		{
			videoView.setProvicerIcon(providerIconSource);
		}

	}

	/**
	 * Helper for JS API. Set audio volume.
	 * 
	 * @param volume
	 *            Volume between 0 and 1.
	 */
	public void setMediaVolume(float volume)
	{
		if (volume < 0 || volume > 1)
			throw new IllegalArgumentException("Volume value has to be between 0 and 1");
		if (avMediaPlayer != null)
		{
			avMediaPlayer.setVolume(volume);
		}
		else
		{
			// Stored only while there is no player, and applied once in onPrepared.
			this.volume = volume;
		}
	}

	/**
	 * Set closable delay (countdown ms);
	 * 
	 * @param milliseconds
	 *            Delay before the video can be closed.
	 */
	public void setClosableDelay(int milliseconds)
	{
		if (videoView != null)
		{
			videoView.setClosableDelay(milliseconds);
		}
		else
		{
			// Kept until createVideoView builds a view.
			closableDelay = milliseconds;
		}
	}

	/**
	 * Set video title.
	 * 
	 * @param title
	 *            Title string.
	 */
	public void setTitle(String title)
	{
		if (title == null)
			throw new IllegalArgumentException("Title cannot be null!");
		this.title = title;
		if (videoView != null)
		{
			videoView.setTitle(title);
		}
	}

	public void setAvListener(AvPlayerStateHandler avPlayerStateHandler)
	{
		this.avPlayerStateHandler = avPlayerStateHandler;
	}

	public void adSpaceActivityResumed()
	{
		// The next onPrepared will start playback.
		playWhenPrepared = true;
	}

	public VideoControlPanel getVideoControlPanel()
	{
		return videoControlPanel;
	}
	
}
