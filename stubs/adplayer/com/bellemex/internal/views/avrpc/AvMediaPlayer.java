package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.bellemex.internal.util.StringUtils;

import java.util.HashMap;

/**
 * Stand-in for the ad's media player: plays nothing. A source is "prepared" on the main looper
 * (metadata with a duration of DURATION seconds, then PREPARED), or fails with a media error
 * when blank; start, pause, stop and seeking report their states to the callback, and
 * playToEnd() finishes the media and fail() breaks it as a real one's end or fault would.
 * latest() is the player made last.
 */
public class AvMediaPlayer {

    public static final float DURATION = 30f;

    /**
     * Hears the player.
     */
    public interface WsVideoPlayerCallback {

        void onPrepared(MediaPlayer mediaPlayer);

        void onProgressChanged(double currentTime);

        void onInitiated(MediaPlayer mediaPlayer);

        void onPlayerStateChanged(PlayerState state);

        void onReadyStateChanged(ReadyState state);

        void onMediaError(int what, int extra);

        void onMediaStarting();

        void onMediaCompleted();

        void onMediaStopped();

        void onBufferingStarted();

        void onBufferingEnded();

        void onMetaDataAvailable(HashMap<String, Object> metaData);
    }

    private static AvMediaPlayer latest;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WsVideoPlayerCallback callback;
    private PlayerState state;
    private float volume = 1f;

    public AvMediaPlayer(Context context) {
        latest = this;
    }

    public static AvMediaPlayer latest() {
        return latest;
    }

    public void initiatePlayerAudioOnly(final String source, final WsVideoPlayerCallback callback) {
        this.callback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isBlank(source)) {
                    setState(PlayerState.ERROR);
                    callback.onMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    return;
                }
                callback.onInitiated(null);
                HashMap<String, Object> metaData = new HashMap<String, Object>();
                metaData.put("duration", DURATION);
                callback.onMetaDataAvailable(metaData);
                setState(PlayerState.PREPARED);
                callback.onPrepared(null);
            }
        });
    }

    public void start() {
        setState(PlayerState.PLAYING);
        callback.onMediaStarting();
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            setState(PlayerState.PAUSED);
        }
    }

    public void stop() {
        if (callback != null) {
            setState(PlayerState.STOPPED);
            callback.onMediaStopped();
        }
    }

    /**
     * Plays the media to its end.
     */
    public void playToEnd() {
        callback.onProgressChanged(DURATION);
        setState(PlayerState.FINISHED);
        callback.onMediaCompleted();
    }

    /**
     * The media fails while it plays.
     */
    public void fail(int what, int extra) {
        callback.onMediaError(what, extra);
        setState(PlayerState.ERROR);
    }

    public void setState(PlayerState state) {
        this.state = state;
        if (callback != null) {
            callback.onPlayerStateChanged(state);
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public void setCurrentTime(int seconds) {
        if (callback != null) {
            callback.onProgressChanged(seconds);
        }
    }

    public float getDuration() {
        return DURATION;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setSurface(Surface surface) {
    }

    public void clearDisplay() {
    }

    public void onDestroy() {
        callback = null;
    }
}
