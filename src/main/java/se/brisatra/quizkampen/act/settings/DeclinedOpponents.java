/*
 * Remembers declined opponents' ids as strings in a private preferences file under one key; adding
 * reads the current set, copies it, adds the id and writes the set back. Adding an id already
 * present leaves the set unchanged.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import se.brisatra.quizkampen.models.User;

/**
 * Remembers in the preferences the ids of the players whose invitations the user has declined.
 */
public class DeclinedOpponents {

    private static final String PREFS_NAME = "declined_opponents";
    private static final String KEY_IDS = "ids";

    public static void addDeclinedOpponent(Context context, User opponent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // HashSet before the id is added.
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(opponent.getId()));
        prefs.edit().putStringSet(KEY_IDS, ids).apply();
    }
}
