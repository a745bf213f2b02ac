/*
 * Runs the MoPub interstitial adapter BellemexInterstitial against a local AdServer, with Reports
 * standing in for MoPub's listener. setUp starts a server for "space-1" before each test and
 * tearDown stops it, so every test begins with no recorded queries. One test follows a load
 * through to its dismissal and checks the query the server received. Another delivers a storage
 * permission result the host asked for itself during a load, and the load must still succeed. The
 * last checks that a missing id and an error answer from the server map to their MoPub error
 * codes.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.bellemex.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MoPub custom event loads a Bellemex ad space and reports it to MoPub's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BellemexInterstitialTest {

    /** Writes each report as a word. */
    static class Reports implements CustomEventInterstitial.CustomEventInterstitialListener {
        /**
         * Filled in the order the adapter reports, and compared whole in each test.
         */
        final List<String> list = new ArrayList<String>();

        public void onInterstitialLoaded() { list.add("loaded"); }
        /**
         * The enum constant's name is stored, so failures compare as plain strings such as
         * "NETWORK_NO_FILL".
         */
        public void onInterstitialFailed(MoPubErrorCode errorCode) { list.add(errorCode.name()); }
        public void onInterstitialShown() { list.add("shown"); }
        public void onInterstitialDismissed() { list.add("dismissed"); }
    }

    AdServer server;
    /**
     * setup() takes the activity through create, start and resume; JUnit creates a fresh test
     * instance for each test, so every test gets its own activity and Reports.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Reports reports = new Reports();

    @Before
    public void setUp() throws Exception {
        // The server's queries are read and its answer replaced by the tests.
        server = new AdServer("space-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anAdIsLoadedShownAndDismissed() throws Exception {
        HashMap<String, String> serverExtras = new HashMap<String, String>();
        serverExtras.put("id", "space-1");
        new BellemexInterstitial().loadInterstitial(activity, reports, new HashMap<String, Object>(), serverExtras);
        // Waits for the first two reports; "dismissed" only arrives after the main looper's clock
        // has run for two more seconds.
        AdServer.await(reports.list, 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("loaded", "shown", "dismissed"), reports.list);
        assertEquals(1, server.queries.size());
        // The "id" server extra ends up as sid, and regulated=false is added.
        assertEquals("sid=space-1&regulated=false", server.queries.get(0));
    }

    @Test
    public void theHostsOwnPermissionResultsPassThrough() throws Exception {
        // The host hands on every permission result, also those of its own requests (storage).
        new BellemexInterstitial().loadInterstitial(activity, reports, new HashMap<String, Object>(), Collections.singletonMap("id", "space-1"));
        // Request code 120 and the storage permission belong to the host, not to the ad; the
        // result is passed on all the same, and the load still ends loaded and shown.
        BellemexPermissionCallback.onRequestPermissionsResult(120, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        AdServer.await(reports.list, 2);
        assertEquals(Arrays.asList("loaded", "shown"), reports.list);
    }

    @Test
    public void failuresAreReported() throws Exception {
        new BellemexInterstitial().loadInterstitial(activity, reports, new HashMap<String, Object>(), Collections.<String, String>emptyMap());
        // With no "id" extra the failure is reported at once, before any request, so no waiting is
        // needed.
        assertEquals(Arrays.asList("ADAPTER_CONFIGURATION_ERROR"), reports.list);

        // The next load gets an error status in place of an ad.
        server.answer = "{\"status\":\"error\",\"errorText\":\"unknown space\"}";
        new BellemexInterstitial().loadInterstitial(activity, reports, new HashMap<String, Object>(), Collections.singletonMap("id", "x"));
        AdServer.await(reports.list, 2);
        // Index 1, because index 0 still holds the configuration error from the first load.
        assertEquals("NETWORK_NO_FILL", reports.list.get(1));
    }
}
