/*
 * Tests the ad space against an ad server on a Robolectric activity: a run loads, presents and,
 * once its show time has passed on the main looper, closes an ad; prefetched ads, error answers,
 * XML attributes, permission pauses and the parsing of an ad answer are covered too. Each test
 * gets a new server in setUp and stops it in tearDown. Events records every listener call as one
 * string, so a test checks order and content by comparing that list or indexing into it.
 */
package com.bellemex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import com.bellemex.adspace.models.AdState;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.mopub.mobileads.BellemexPermissionCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad space runs the ad server's ads and reports them; permission requests pause it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSpaceTest {

    /** Writes each event as a word. */
    static class Events implements AdEventListener, AdErrorEventListener {
        /**
         * The events in the order they came, for both listeners; tests compare exact sublists and
         * indexes, so one extra or missing callback shifts every later index.
         */
        final List<String> list = new ArrayList<String>();

        public void onAdClosing(AdSpace a, AdInfo.AdType t) { list.add("closing"); }
        public void onAdClosed(AdSpace a, AdInfo.AdType t) { list.add("closed"); }
        public void onAdLoading(AdSpace a) { list.add("loading"); }
        public void onAdLoaded(AdSpace a, AdInfo.AdType t) { list.add("loaded " + t); }
        public void onNoAdRecieved(AdSpace a) { list.add("no ad"); }
        public void onPrefetchAd(AdSpace a, PrefetchStatus s) { list.add("prefetch " + s); }
        public void onAdPresenting(AdSpace a, boolean m, AdInfo.AdType t) { list.add("presenting"); }
        public void onAdPresented(AdSpace a, boolean m, AdInfo.AdType t) { list.add("presented"); }
        public void onAdDismissing(AdSpace a, boolean m, AdInfo.AdType t) { list.add("dismissing"); }
        public void onAdDismissed(AdSpace a, boolean m, AdInfo.AdType t) { list.add("dismissed"); }
        /**
         * An error becomes its type and text, e.g. SERVER_ERROR with text unknown sid gives
         * "SERVER_ERROR unknown sid".
         */
        public void onFailedWithError(Object s, ExceptionTypes t, String text, Exception e) { list.add(t + " " + text); }

        /**
         * One Events is registered for both the normal and the error listener, so failures land in
         * the same ordered list as the other events.
         */
        static Events on(AdSpace adSpace) {
            Events events = new Events();
            adSpace.setAdEventListener(events);
            adSpace.setAdErrorEventListener(events);
            return events;
        }
    }

    AdServer server;
    /**
     * JUnit builds a new test object for each test, so each test gets its own set-up activity.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() throws Exception {
        // The three sids passed here are the ones the tests below build their ad spaces with.
        server = new AdServer("sid-9", "s", "xml-sid");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anAdIsShownForItsShowTimeAndThenClosed() throws Exception {
        AdSpace adSpace = new AdSpace(activity, "sid-9", false, false);
        Events events = Events.on(adSpace);
        adSpace.setExtraParameter("age", "30");
        adSpace.runAd();
        // Waits for the four events that the next assert compares before any asserts read the
        // list.
        AdServer.await(events.list, 4);
        assertEquals(Arrays.asList("loading", "loaded splash", "presenting", "presented"), events.list);
        // The extra parameter set above comes after the sid and regulated parameters in the query.
        assertEquals("sid=sid-9&regulated=false&age=30", server.queries.get(0));
        assertEquals("<p>Ad for space sid-9</p>", adSpace.getCurrentAdInfo().getCode());
        assertEquals(AdState.RESUMED, adSpace.getProvidedAdState());

        // Moving the main looper two seconds ahead lets the ad's show time run out, which adds the
        // four closing events at indexes 4 to 7.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("dismissing", "dismissed", "closing", "closed"), events.list.subList(4, 8));
        assertNull(adSpace.getCurrentAdInfo());
    }

    @Test
    public void prefetchedAdsAreShownFirstAndFailuresAreReported() throws Exception {
        AdSpace adSpace = new AdSpace(activity, "s", false, false);
        Events events = Events.on(adSpace);
        // A prefetch adds only the prefetch event and keeps the ad as the next ad info instead of
        // showing it.
        adSpace.prefetchAd();
        AdServer.await(events.list, 1);
        assertEquals("prefetch SUCCESS", events.list.get(0));
        assertEquals(AdInfo.AdType.SPLASH, adSpace.getNextAdInfo().getType());
        // Reads index 4 with no await and the server still has only one query, so the run used the
        // prefetched ad.
        adSpace.runAd();
        assertEquals("presented", events.list.get(4));
        assertEquals(1, server.queries.size());

        server.answer = "{\"status\":\"noAd\"}";
        adSpace.runAd();
        AdServer.await(events.list, 7);
        assertEquals("no ad", events.list.get(6));
        // An error status reaches the error listener as SERVER_ERROR with the answer's errorText.
        server.answer = "{\"status\":\"error\",\"errorText\":\"unknown sid\"}";
        adSpace.runAd();
        AdServer.await(events.list, 9);
        assertEquals("SERVER_ERROR unknown sid", events.list.get(8));
        // An answer that is not JSON fails the prefetch as INVALID_RESPONSE; only the prefix is
        // checked, since the text after it is not fixed here.
        server.answer = "not json";
        adSpace.prefetchAd();
        AdServer.await(events.list, 10);
        assertTrue(events.list.get(9).startsWith("INVALID_RESPONSE"));
    }

    @Test
    public void anAdSpaceFromXmlStartsByItselfAndUpdates() throws Exception {
        // With autoStart set, the constructor alone starts the ad space; runAd is never called in
        // this test.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sid, "xml-sid").addAttribute(R.attr.autoStart, "true").build();
        AdSpace adSpace = new AdSpace(activity, attrs);
        Events events = Events.on(adSpace);
        AdServer.await(events.list, 4);
        assertTrue(server.queries.get(0).startsWith("sid=xml-sid&"));
        // After the first ad's show time, the space asks the server again, giving exactly two
        // queries.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        AdServer.await(server.queries, 2);
        assertEquals(2, server.queries.size());
        assertEquals("xml-sid", adSpace.getSID());
    }

    @Test
    public void aPendingPermissionRequestPausesTheAdSpaces() throws Exception {
        ScriptSide side = new ScriptSide("s");
        side.handshake();
        side.adSpace.runAd();
        AdServer.await(server.queries, 1);
        // Adding a calendar event asks for the calendar permission with request code 3, and the ad
        // space is paused while the request is open.
        side.call("wisp.ai.calendar.addEvent", new JSONObject().put("title", "Quiz").put("start", 0));
        assertTrue(side.adSpace.isPaused());
        assertEquals(AdState.PAUSED, side.adSpace.getProvidedAdState());
        // A denied result still ends the request and unpauses the ad space.
        BellemexPermissionCallback.onRequestPermissionsResult(3, new String[]{"android.permission.WRITE_CALENDAR"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(side.adSpace.isPaused());

        // The next request's result goes to that request's callback.
        final List<Integer> results = new ArrayList<Integer>();
        // Without the phone state permission this returns false and asks for it, which pauses the
        // ad space again.
        assertFalse(CapabilityManager.isPhoneStateCapabilityPermitted(side.activity, new PermissionResultCallBlock() {
            public void perform(int requestCode, String[] permissions, int[] grantResults) { results.add(requestCode); }
        }, true));
        assertTrue(side.adSpace.isPaused());
        BellemexPermissionCallback.onRequestPermissionsResult(2, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The result for request code 2 reaches the callback passed with that request.
        assertEquals(Arrays.asList(2), results);
    }

    @Test
    public void adAnswersAreRead() throws Exception {
        // Each field of this answer maps to a getter below: "zoomIn fade" gives the ZOOM_IN type
        // plus a fade-in, "320px" gives 320, the audio block makes hasAudio true, and with no
        // showTime given the show time is 30.
        AdInfo info = new AdInfo("{\"status\":\"OK\",\"inAnimation\":\"zoomIn fade\",\"outAnimation\":\"fade\","
                + "\"adLayout\":{\"width\":\"320px\"},\"contentObject\":{\"audio\":{\"autoPlay\":{\"src\":\"a.mp3\"}}}}");
        assertEquals(AdInfo.AdStatus.OK, info.getStatus());
        assertEquals(AdInfo.AdAnimationType.ZOOM_IN, info.getInAnimation());
        assertTrue(info.shouldFadeIn());
        assertEquals(AdInfo.AdAnimationType.NONE, info.getOutAnimation());
        assertFalse(info.shouldFadeOut());
        assertEquals(320, info.getAdLayoutWidthInPixels());
        // The layout has no height, which reads as 0.
        assertEquals(0, info.getAdLayoutHeightInPixels());
        assertTrue(info.hasAudio());
        assertFalse(info.hasVideo());
        assertEquals(30, info.getShowTime());

        // An answer with errorText and no type still parses; its type reads as null.
        AdInfo error = new AdInfo("{\"status\":\"ok\",\"errorText\":\"down\",\"showTime\":5}");
        assertEquals("down", error.getErrorText());
        assertNull(error.getType());
    }
}
