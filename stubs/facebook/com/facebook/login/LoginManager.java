package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

/**
 * Stand-in for the Facebook SDK's login (Facebook's sign-in is not to be had here). Instead of
 * Facebook's screens it opens StandInLoginActivity, where the person names the account to sign in
 * with, and hands back that account's id, name, e-mail and a token as the activity's result.
 */
public class LoginManager {

    static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    static final String EXTRA_NAME = "com.facebook.login.NAME";
    static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";
    static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, StandInLoginActivity.class), requestCode);
    }

    /**
     * @return the signed-in account, or null when the person cancelled.
     */
    public LoginResult getResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        return new LoginResult(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_NAME),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_TOKEN));
    }

    /**
     * The stand-in account id of a name: the same name always gives the same id.
     */
    public static String accountId(String name) {
        return String.valueOf(1000000000L + (name.toLowerCase(Locale.ENGLISH).hashCode() & 0x7fffffff));
    }
}
