/*
 * Shows a yes/no dialog at most once per user id on this device, and yes opens the new-game screen
 * for that user. The shown flag lives in its own preferences file under a key made from the user
 * id.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

/**
 * The popup that the server asks for after a Facebook login: once for each user, it offers to
 * challenge Facebook friends, which opens the new-game screen.
 */
public final class FacebookOnLoginPopupDialogDelegator {

   private static final String PREFS_NAME = "facebook_popup";

   private final long mUserId;

   private FacebookOnLoginPopupDialogDelegator(final long userId) {
      mUserId = userId;
   }

   public static FacebookOnLoginPopupDialogDelegator newInstance(@NonNull final Activity activity, final long userId) {
      // The activity is not kept; showIfShould takes one when it is called.
      return new FacebookOnLoginPopupDialogDelegator(userId);
   }

   public void showIfShould(@NonNull final Activity activity) {
      final String key = "shown_" + mUserId;
      // A finishing activity gets no dialog and the flag stays unset, so the popup can still
      // appear later.
      if (activity.isFinishing() || activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false)) {
         return;
      }
      // The flag is written before the dialog shows, so the popup counts as shown even if the user
      // leaves it without choosing.
      activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
      new CustomDialog.Builder(activity)
            .withTitle(R.string.facebook_popup_title)
            .withText(R.string.facebook_popup_mess)
            .addButton(0, activity.getString(android.R.string.yes), new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent intent = new Intent(activity, NewGameActivity.class);
                  // The new-game screen opens for the user this popup was made for.
                  intent.putExtra(DatabaseHandler.KEY_USER_ID, mUserId);
                  activity.startActivity(intent);
               }
            }, true, false)
            .addButton(1, activity.getString(android.R.string.no), null, true, false)
            .build()
            .show();
   }

   /**
    * The popup starts no screen for a result, so there is nothing to hand on.
    */
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
   }
}
