package se.brisatra.quizkampen.helpers;

import android.os.Bundle;

import java.util.Locale;

import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;

/**
 * The app's events for Facebook's app analytics, sent only while the server's settings enable
 * them (QkSettingsHelper.fbAnalyticsEnabled). Each event says where in the app it happened.
 */
public class FbEventsHelper {

    private static final String PARAM_SOURCE = "source";

    /**
     * Where a friend was added.
     */
    public enum AddedFriendValues {
        FIND_OPPONENT_ASK
    }

    /**
     * How a game was started.
     */
    public enum StartedGameValues {
        REMATCH
    }

    public static void addedFriend(AbstractFacebookLoggerDelegate logger, QkSettingsHelper settings, AddedFriendValues value) {
        log(logger, settings, "added_friend", value.name());
    }

    public static void startedGame(AbstractFacebookLoggerDelegate logger, QkSettingsHelper settings, StartedGameValues value) {
        log(logger, settings, "started_game", value.name());
    }

    private static void log(AbstractFacebookLoggerDelegate logger, QkSettingsHelper settings, String event, String source) {
        if (logger == null || settings == null || !settings.fbAnalyticsEnabled) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(PARAM_SOURCE, source.toLowerCase(Locale.ENGLISH));
        logger.logEvent(event, params);
    }
}
