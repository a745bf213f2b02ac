package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;

/**
 * Facebook sign-in through the Facebook SDK. Building it initialises the SDK; the activity that
 * builds it is the QkFacebookListener that hears the outcome.
 */
public class FacebookHelper extends AbstractFacebookHelper {

   private static final int LOGIN_REQUEST = 64206;

   private final QkFacebookListener mListener;

   public FacebookHelper(@NonNull final Activity activity) {
      mListener = (QkFacebookListener) activity;
      new FacebookSdkDelegate().sdkInitialize(activity.getApplicationContext());
   }

   @Override
   public void login(final Activity activity) {
      LoginManager.getInstance().logIn(activity, LOGIN_REQUEST);
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      if (requestCode != LOGIN_REQUEST) {
         return;
      }
      LoginResult result = LoginManager.getInstance().getResult(resultCode, data);
      if (result == null) {
         mListener.onCancel();
         return;
      }
      mListener.fetchUserInfoStart();
      mListener.facebookLoginSucceeded(result.getUserId(), result.getEmail(), result.getName(), result.getToken());
   }
}
