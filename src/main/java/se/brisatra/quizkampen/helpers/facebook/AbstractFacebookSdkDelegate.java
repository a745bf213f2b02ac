package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class AbstractFacebookSdkDelegate {

   AbstractFacebookSdkDelegate() {
   }

   /**
    * Initializes the Facebook SDK. Call this before any other Facebook calls are made.
    */
   abstract public void sdkInitialize(@NonNull final Context context);

}
