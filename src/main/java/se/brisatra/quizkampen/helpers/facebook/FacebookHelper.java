/*
 * Signs the user in to Facebook and passes the outcome to the activity that built the helper.
 * login starts the SDK's login flow, and the activity forwards its result to onActivityResult.
 * That method reports a cancel or a success to the listener. On success it then asks the Graph API
 * for the account's friends and hands them to the same listener.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;

/**
 * Facebook sign-in through the Facebook SDK. Building it initialises the SDK; the activity that
 * builds it is the QkFacebookListener that hears the outcome, and then the account's friends.
 */
public class FacebookHelper extends AbstractFacebookHelper {

   /**
    * Request code that ties the login screen's result to this helper; onActivityResult ignores
    * every other code.
    */
   private static final int LOGIN_REQUEST = 64206;

   private final QkFacebookListener mListener;

   public FacebookHelper(@NonNull final Activity activity) {
      // The cast throws ClassCastException when the activity is not a QkFacebookListener.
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
      // Without a login result the login is reported as cancelled.
      if (result == null) {
         mListener.onCancel();
         return;
      }
      // fetchUserInfoStart and the login details reach the listener before the friend request is
      // even sent, so the listener hears of the login before any friends arrive.
      mListener.fetchUserInfoStart();
      mListener.facebookLoginSucceeded(result.getUserId(), result.getEmail(), result.getName(), result.getToken());
      requestFriends(result.getToken());
   }

   /**
    * Hands the signed-in account's friends to the listener: their ids, their names by id and
    * each as a FacebookFriend.
    */
   private void requestFriends(final String accessToken) {
      GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
         @Override
         public void onCompleted(JSONArray objects) {
            List<String> friendList = new ArrayList<String>();
            Map<String, String> friendNames = new HashMap<String, String>();
            List<FacebookFriend> friends = new ArrayList<FacebookFriend>();
            // A null array gives empty friend lists. Entries that are not objects are skipped, and
            // a missing id or name becomes "" through optString. A repeated id keeps its last name
            // in the map but appears twice in both lists.
            for (int i = 0; objects != null && i < objects.length(); i++) {
               JSONObject friend = objects.optJSONObject(i);
               if (friend == null) {
                  continue;
               }
               String id = friend.optString("id");
               String name = friend.optString("name");
               friendList.add(id);
               friendNames.put(id, name);
               friends.add(new FacebookFriend(id, name));
            }
            mListener.friendListReceived(friendList, friendNames, friends);
         }
      }).executeAsync();
   }
}
