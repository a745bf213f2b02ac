/*
 * Checks that the API client made for the Robolectric application reports the development server
 * and gives its OkHttp client no SSL socket factory and equal connect, read and write timeouts.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QkGaeApiClientTest {

    @Test
    public void theLoopbackServerIsTheDevelopmentServerAndAnAnswerTakesAtMost30Seconds() {
        QkGaeApiClient client = QkGaeApiClient.getInstance(RuntimeEnvironment.getApplication());
        OkHttpClient http = client.getHttpClient();

        assertTrue(client.isDevelopmentServer());
        assertNull(http.getSslSocketFactory());
        // OkHttp reports these timeouts in milliseconds, so 30000 is the 30 seconds in the test's
        // name.
        assertEquals(30000, http.getConnectTimeout());
        assertEquals(30000, http.getReadTimeout());
        assertEquals(30000, http.getWriteTimeout());
    }
}
