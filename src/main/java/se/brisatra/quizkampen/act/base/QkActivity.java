package se.brisatra.quizkampen.act.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.LicenseFlaker;
import com.google.android.vending.licensing.StrictPolicy;

import se.brisatra.quizkampen.act.login.SelectLanguageActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * The base of the app's screens. It sets the theme of the user's font size, knows the screen's
 * size in pixels from onCreate on, opens the language screen where there is a choice, and runs
 * the Google Play licence check when the server asks for one: a refused or failed check leaves no
 * licence answer stored, so none goes to the server.
 */
public abstract class QkActivity extends AppCompatActivity {

    protected int screenWidth;
    protected int screenHeight;

    private static final int[] FONT_THEMES = {R.style.Theme_Qk_Font0, R.style.Theme_Qk_Font1, R.style.Theme_Qk_Font2};

    private LicenseChecker mLicenseChecker;

    /**
     * The theme of the font index that MainActivity chose by screen width comes first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(FONT_THEMES[Math.max(0, QkSettingsHelper.getFontSize(this))]);
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Where the app has several languages, opens the language screen for a result with
     * requestCode, titled with the action that follows it.
     *
     * @return true when the language screen was opened; false when there is no choice to make.
     */
    public boolean startSelectLanguageActivity(int requestCode, String title, boolean isNewUser) {
        if (!QkLanguageHelper.isUsingMultiLanguage(this)) {
            return false;
        }
        Intent intent = new Intent(this, SelectLanguageActivity.class);
        intent.putExtra(SelectLanguageActivity.KEY_TITLE, title);
        startActivityForResult(intent, requestCode);
        return true;
    }

    public void clearLicenseCache() {
        LicenseFlaker.clear(this);
    }

    public void doLicenseCheck() {
        if (mLicenseChecker == null) {
            mLicenseChecker = new LicenseChecker(this, new StrictPolicy(), getString(R.string.licence_public_key));
        }
        mLicenseChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
            }

            @Override
            public void dontAllow(int reason) {
                clearLicenseCache();
            }

            @Override
            public void applicationError(int errorCode) {
                clearLicenseCache();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLicenseChecker != null) {
            mLicenseChecker.onDestroy();
        }
    }
}
