/*
 * Drives an ad's video from the script through ScriptSide: a constructor call creates the video,
 * "src" and "fullscreen" are set on it, "play" starts it, and side.event reads what the ad space
 * sent back to the script. The ad space's media listener writes each callback as text, and the
 * closing assertion checks their order over the whole test. Full screen opens a dialog and marks
 * ModalWindowManager's modal as showing. A fault from the player must close both and report an
 * error object to the script.
 */
package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.media.MediaPlayer;

import com.bellemex.AdSpace;
import com.bellemex.ScriptSide;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.managers.ModalWindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An ad's video played from the script, full screen, its end and its fault.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void aVideoPlaysFullScreenAndAFaultEndsTheFullScreen() throws Exception {
        ScriptSide side = new ScriptSide("s");
        final List<String> media = new ArrayList<String>();
        // Each callback is recorded as its kind plus the MediaType, so the final list shows how
        // many times playback started and whether it completed or stopped.
        side.adSpace.setAdMediaEventListener(new AdMediaEventListener() {
            public void onMediaStarting(AdSpace a, MediaType t) { media.add("starting " + t); }
            public void onMediaCompleted(AdSpace a, MediaType t) { media.add("completed " + t); }
            public void onMediaStopped(AdSpace a, MediaType t) { media.add("stopped " + t); }
        });
        side.handshake();
        // The "~" call answers with the new object, and ScriptSide.id takes from it the id used as
        // the target of every later set and call.
        String video = ScriptSide.id(side.call("wisp.ai.Video~"));
        side.set("wisp.ai.Video", video, "src", "http://127.0.0.1/v.mp4");
        side.call("wisp.ai.Video:play", video);
        assertEquals("PLAYING", side.event("state"));
        // AvMediaPlayer.latest() is the player behind the play just made; playing it to the end
        // produces both the FINISHED state and the "completed VIDEO" entry.
        AvMediaPlayer.latest().playToEnd();
        assertEquals("FINISHED", side.event("state"));
        // Playing again after the end starts over, which adds the third entry, "starting VIDEO".
        side.call("wisp.ai.Video:play", video);

        side.set("wisp.ai.Video", video, "fullscreen", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(true, side.event("fullscreen"));
        assertTrue(ModalWindowManager.getInstance().isModalShowing());

        // The second argument is the extra code; MEDIA_ERROR_IO is -1004, which the error message
        // below repeats.
        AvMediaPlayer.latest().fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The error is handled through the main looper, so it is idled before the events and the
        // dialog are read.
        shadowOf(getMainLooper()).idle();
        JSONObject error = (JSONObject) side.event("error");
        assertEquals(20, error.getInt("domain"));
        assertEquals("Extra code: -1004", error.getString("message"));
        assertFalse(dialog.isShowing());
        assertEquals(false, side.event("fullscreen"));
        assertFalse(ModalWindowManager.getInstance().isModalShowing());
        // There is no "stopped VIDEO" entry, so the fault ends playback without reaching
        // onMediaStopped.
        assertEquals(Arrays.asList("starting VIDEO", "completed VIDEO", "starting VIDEO"), media);
    }
}
