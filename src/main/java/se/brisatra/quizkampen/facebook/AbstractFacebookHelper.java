package se.brisatra.quizkampen.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Signs the user in with Facebook and reports to the screen's QkFacebookListener.
 */
public abstract class AbstractFacebookHelper {

    public abstract void login(Activity activity);

    /**
     * Hands on the result of the sign-in screen; other results are ignored.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
