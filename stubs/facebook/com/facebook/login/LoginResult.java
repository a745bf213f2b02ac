package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's login result: the signed-in account and its access token.
 */
public class LoginResult {

    private final String mUserId;
    private final String mName;
    private final String mEmail;
    private final String mToken;

    LoginResult(String userId, String name, String email, String token) {
        mUserId = userId;
        mName = name;
        mEmail = email;
        mToken = token;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getToken() {
        return mToken;
    }
}
