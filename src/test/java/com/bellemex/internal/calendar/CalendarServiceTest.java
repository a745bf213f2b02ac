/*
 * Checks that the script's calendar service adds events, both from JSON and from ICS files it
 * downloads, only after the calendar permission is granted. Calendars plays the device calendar
 * under CalendarContract's authority: every query finds one calendar, and each insert is kept in
 * EVENTS. A pending permission leaves the call without an answer, so the tests deliver the result
 * through BellemexPermissionCallback and then look up the answer by request id.
 */
package com.bellemex.internal.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.bellemex.ScriptSide;
import com.mopub.mobileads.BellemexPermissionCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The script adds calendar events from JSON and from ICS files, behind the calendar
 * permission.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServiceTest {

    /**
     * Static because Robolectric builds the provider itself, so the tests can only read its
     * inserts here; setUp clears it before each test.
     */
    static final List<ContentValues> EVENTS = new ArrayList<ContentValues>();

    /** The device's calendar: one calendar, and the events put in. */
    public static class Calendars extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query answers one calendar with _ID 7, so saved events get calendar id 7.
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            cursor.addRow(new Object[]{7L});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            EVENTS.add(values);
            // The new row's id is the count of events so far, so the first insert gives id 1.
            return ContentUris.withAppendedId(uri, EVENTS.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    ScriptSide side;

    @Before
    public void setUp() throws Exception {
        EVENTS.clear();
        // Registered under the calendar authority so the service's content resolver calls reach
        // this provider.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        side = new ScriptSide("s");
        // The handshake is request s1, so each test's first calendar call is s2 and the next s3.
        side.handshake();
    }

    @Test
    public void aJsonEventWaitsForThePermissionAndIsSaved() throws Exception {
        JSONObject event = new JSONObject().put("title", "Quiz night").put("start", 1766000000000L);
        // The call gets null because the answer waits for the permission and ScriptSide stops
        // polling after fifty tries.
        assertNull(side.call("wisp.ai.calendar.addEvent", event));
        ShadowActivity.PermissionsRequest asked = shadowOf(side.activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[0]);

        // The permission is granted before the result is delivered; only then is the answer for s2
        // sent.
        shadowOf(side.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        BellemexPermissionCallback.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Calendar event was successfully saved", side.find("id", "s2").getString("result"));
        assertEquals("Quiz night", EVENTS.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(7L, (long) EVENTS.get(0).getAsLong(CalendarContract.Events.CALENDAR_ID));

        // An event without a start is answered with an error whose message names the missing
        // field.
        JSONObject error = side.call("wisp.ai.calendar.addEvent", new JSONObject().put("title", "No start"));
        assertTrue(error.getJSONObject("error").getString("message").contains("start"));
    }

    @Test
    public void aDeniedOrCancelledPermissionIsAnsweredWithAnError() throws Exception {
        assertNull(side.call("wisp.ai.calendar.addEvent", new JSONObject().put("title", "Quiz night").put("start", 0)));
        // A denied result answers the waiting request with an error message.
        BellemexPermissionCallback.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Calendar permission was denied", side.find("id", "s2").getJSONObject("error").getString("message"));

        assertNull(side.call("wisp.ai.calendar.addEventFromICS", "http://127.0.0.1:1/quiz.ics"));
        // Empty permission and result arrays, as after a cancelled request, also end the ICS
        // request with an error and save nothing.
        BellemexPermissionCallback.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertTrue(side.find("id", "s3").has("error"));
        assertTrue(EVENTS.isEmpty());
    }

    @Test
    public void anIcsEventIsFetchedAndSaved() throws Exception {
        // Granted up front, so the ICS calls are answered without a permission request.
        shadowOf(side.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only /quiz.ics holds an event, with CRLF line ends and an escaped comma in
                // SUMMARY; any other path gets a calendar with no event.
                String ics = exchange.getRequestURI().getPath().equals("/quiz.ics")
                        ? "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Quiz\\, final\r\nLOCATION:Pub\r\n"
                        + "DTSTART:20261224T180000Z\r\nDTEND:20261224T200000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
                        : "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n";
                // The text is all ASCII, so its character count is its UTF-8 byte length.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, ics.length());
                exchange.getResponseBody().write(ics.getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("Calendar event was successfully saved", side.call("wisp.ai.calendar.addEventFromICS", url + "/quiz.ics").getString("result"));
            ContentValues saved = EVENTS.get(0);
            // The escaped comma is unescaped in the saved title.
            assertEquals("Quiz, final", saved.getAsString(CalendarContract.Events.TITLE));
            // DTSTART ends in Z, so it is read as UTC and saved as epoch milliseconds.
            assertEquals(1798135200000L, (long) saved.getAsLong(CalendarContract.Events.DTSTART));

            // A calendar without any event is answered with an error, and the count of saved
            // events stays 1.
            assertTrue(side.call("wisp.ai.calendar.addEventFromICS", url + "/empty.ics").has("error"));
            assertEquals(1, EVENTS.size());
        } finally {
            server.stop(0);
        }
    }
}
