package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the game table was last fetched in full from the server, and the lock that lets only one
 * refresh run at a time. A screen takes the lock before it asks for games; it is released when
 * the answer has been handled (QkApiWrapper.cancelProgressDialog, which every callback's onFinish
 * reaches).
 */
public class QkRefreshGametableHelper {

    private static final String PREFS_NAME = "qk_refresh";
    private static final String KEY_LAST_FULL_REFRESH = "last_full_refresh";

    private static final RefreshHandler sHandler = new RefreshHandler();

    public static RefreshHandler getHandler() {
        return sHandler;
    }

    /**
     * True when more than frequency ms have passed since the last full refresh, or there has been
     * none.
     */
    public static boolean moreTimeSinceLastFullRefresh(Context c, long frequency) {
        long last = prefs(c).getLong(KEY_LAST_FULL_REFRESH, 0);
        return last == 0 || System.currentTimeMillis() - last > frequency;
    }

    /**
     * Makes the next refresh a full one.
     */
    public static void setPrepareFullRefresh(Context c) {
        prefs(c).edit().remove(KEY_LAST_FULL_REFRESH).apply();
    }

    static void setFullRefreshDone(Context c) {
        prefs(c).edit().putLong(KEY_LAST_FULL_REFRESH, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The refresh lock.
     */
    public static class RefreshHandler {
        private boolean mRefreshing;

        public synchronized boolean isRefreshing() {
            return mRefreshing;
        }

        public synchronized void setRefreshing() {
            mRefreshing = true;
        }

        public synchronized void setDoneRefreshing() {
            mRefreshing = false;
        }
    }
}
