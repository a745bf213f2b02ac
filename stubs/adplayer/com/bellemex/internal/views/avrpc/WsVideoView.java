package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * Stand-in for the ad's video view: a black box with no controls that keeps the player's state
 * it is told and the listener of its (absent) controls; the layout and control calls change
 * nothing.
 */
public class WsVideoView extends RelativeLayout {

    /**
     * Hears the view's surface and its controls.
     */
    public interface VideoViewCallbacks {

        void surfaceCreated(Surface surface);

        void playClicked();

        void pauseClicked();

        void closeClicked();

        void providerIconClicked();

        void expandButtonClicked();

        void videoTouched(float x, float y);

        void surfaceDestroyed(SurfaceTexture surface);
    }

    private VideoViewCallbacks listener;
    private PlayerState playerState;
    private boolean fullscreen;

    public WsVideoView(Context context, int height, int width) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setListener(VideoViewCallbacks listener) {
        this.listener = listener;
    }

    public VideoViewCallbacks getListener() {
        return listener;
    }

    public void updatePlayerState(PlayerState state) {
        playerState = state;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setFullscreenStatus(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void play() {
        playerState = PlayerState.PLAYING;
    }

    public void pause() {
        playerState = PlayerState.PAUSED;
    }

    public void stop() {
        playerState = PlayerState.STOPPED;
    }

    public void setVideoControlPanel(VideoControlPanel panel) {
    }

    public void setMediaPlayer(AvMediaPlayer player) {
    }

    public void setTitle(String title) {
    }

    public void setClosableDelay(int milliseconds) {
    }

    public void setProvicerIcon(String source) {
    }

    public void setVideoHeight(int height) {
    }

    public void initiate() {
    }

    public void setBuffering(boolean buffering) {
    }

    public void updateFrameSize(HashMap<String, Number> frame, boolean inFullscreen) {
    }

    public void setVideoHeightMatchParent(boolean matchParent) {
    }

    public void updateVideoSize(int width, int height) {
    }

    public void setContainerStandardSize() {
    }

    public void setContainerFullscreen() {
    }

    public void animateHideControlls() {
    }

    public void userInitiatedPlay() {
    }

    public void onServicePrepared(MediaPlayer mediaPlayer) {
    }

    public void onProgressChanged(double currentTime) {
    }

    public void onServiceInitiated(MediaPlayer mediaPlayer) {
    }

    public void updateVideoViewOnMediaCompleted() {
    }

    public void toggleControlsVisiblity(boolean visible) {
    }

    public void manageControlsContainerVisibility() {
    }

    public void manageCloseButtonVisibiliy() {
    }

    public void managePlayPauseButtonVisibility() {
    }

    public void manageVideoTimeLabelVisibility() {
    }

    public void manageBufferingIndicatorVisibility() {
    }

    public void manageProgressBarVisibility() {
    }

    public void showProviderText(boolean visible) {
    }

    public void showProviderIcon(boolean visible) {
    }

    public void manageFullscreenButtonVisibility() {
    }
}
