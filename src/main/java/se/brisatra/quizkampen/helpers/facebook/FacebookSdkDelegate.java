/*
 * Implements the SDK delegate by passing the Context straight to FacebookSdk.sdkInitialize.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;

final class FacebookSdkDelegate extends AbstractFacebookSdkDelegate {

   @Override
   public void sdkInitialize(@NonNull final Context context) {
      FacebookSdk.sdkInitialize(context);
   }

}
