/*
 * Callbacks a screen gets from a Facebook sign-in: success with account details, a user-info fetch
 * starting and finishing, friends received, a connection error, or a cancel.
 */
package se.brisatra.quizkampen.facebook;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;

/**
 * What a screen hears from the Facebook sign-in.
 */
public interface QkFacebookListener {

    void facebookLoginSucceeded(String fid, String email, String name, String accessToken);

    void fetchUserInfoStart();

    void fetchUserInfoFinished();

    void friendListReceived(List<String> friendList, Map<String, String> friendNames, List<FacebookFriend> friends);

    void connectionError();

    void onCancel();
}
