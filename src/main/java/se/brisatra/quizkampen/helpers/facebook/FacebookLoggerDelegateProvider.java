package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Builds the app-events logger; the delegate's constructor is package-private.
 */
public final class FacebookLoggerDelegateProvider {

   private FacebookLoggerDelegateProvider() {
   }

   public static AbstractFacebookLoggerDelegate newLogger(@NonNull final Context context) {
      return new FacebookLoggerDelegate(context);
   }
}
