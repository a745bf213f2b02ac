/*
 * Acts as the app's launch and login screen. At launch it either skips ahead to the game table,
 * signs the stored user in again on the server, or builds a login screen. onCreate sets the font
 * size and either hands off to QkSettingsHelper.startApp or calls tryLogin. tryLogin reads stored
 * settings through DatabaseHandler and then launches the game table, calls requestAutoLogin, or
 * builds the standard or enterprise layout through initGUI. The account, guest and Facebook paths
 * may first open a language screen, whose result returns to onActivityResult under the
 * request-code constants; the enterprise path requests an email pin and waits on a local
 * broadcast. Facebook results arrive through the QkFacebookListener callbacks, and every
 * successful login ends in GameTableLauncher, which starts GameTableActivity and finishes the
 * calling activity.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;

public class MainActivity extends QkActivity implements QkFacebookListener, View.OnTouchListener, TextWatcher {

    /**
     * Request code for the child login screens. When one of them returns result code 1,
     * onActivityResult finishes this activity too; GameTableLauncher sets that result when
     * isFirstUser is true.
     */
    public static final int FINISH_ACTIVITY_REQUEST = 0;

    /**
     * After the language screen for this code returns, the login activity opens whatever the
     * result code is. The Facebook and guest codes below go ahead only on RESULT_OK, so cancelling
     * those screens leaves the user here.
     */
    public static final int LANGUAGE_ACTIVITY_REQUEST = 12;
    public static final int FACEBOOK_LANGUAGE_ACTIVITY_REQUEST = 13;
    private static final int GUEST_LANGUAGE_ACTIVITY_REQUEST = 14;

    /**
     * Created in onCreate and handed every activity result in onActivityResult, including results
     * an earlier branch already handled.
     */
    private AbstractFacebookHelper facebookHelper;
    private DatabaseHandler dbHandler;
    /**
     * Null until fetchUserInfoStart first creates it on the UI thread; each later call replaces
     * it. fetchUserInfoFinished and connectionError dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only when the friends popup is shown after a Facebook login. It then gets the activity
     * results whose request codes match none of the branches in onActivityResult.
     */
    private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;
    /**
     * Non-null exactly while a pin receiver is registered. The receiver clears it on its first
     * broadcast, and onDestroy unregisters it if it is still set.
     */
    private BroadcastReceiver mLoginSuccessfulBroadcastReceiver;
    @Override
    protected void onStop() {
        super.onStop();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The font index and the sound and image caches are set up before super.onCreate and
        // before any login path runs.
        initializeFontIndex();
        SoundHandler.getInstance(this); // preload SoundHandler early
        ImageCacheHelper.initCache(this);

        // Window features have to be requested before any content view is set, so this call comes
        // ahead of super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        facebookHelper = new FacebookHelper(this);

        dbHandler = new DatabaseHandler(this);

        // When checkVersion returns true, the app is handed to startApp and this activity closes
        // without trying to log in.
        if (QkSettingsHelper.checkVersion(this)) {
            QkSettingsHelper.startApp(this);
            finish();
        } else {
            tryLogin();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        FacebookLoggerDelegate.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FacebookLoggerDelegate.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoginSuccessfulBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginSuccessfulBroadcastReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // At most one of these branches runs. facebookHelper still receives every result below,
        // whichever branch handled it.
        if (requestCode == FINISH_ACTIVITY_REQUEST) {
            if (resultCode == 1) {
                finish();
            }
        } else if (requestCode == LANGUAGE_ACTIVITY_REQUEST) {
            launchLoginActivity();
        } else if (requestCode == FACEBOOK_LANGUAGE_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
            startFacebookSession();
        } else if (requestCode == GUEST_LANGUAGE_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
            Intent loginIntent = new Intent(this, NewGameTableUserActivity.class);
            startActivityForResult(loginIntent, MainActivity.FINISH_ACTIVITY_REQUEST);

        } else if (mFacebookPopupDelegator != null) {
            mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
        }

        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initialize font, depending on screen size. One time only
     */
    public void initializeFontIndex() {
        // Runs only while no font size is stored (-1), so the index is picked once. For example,
        // 1080 px at density 3.0 is 360 dp and gives index 0, and 650 dp gives 1. The bounds are
        // exclusive, so exactly 720 dp gives 1 and exactly 600 dp gives 0.
        if (QkSettingsHelper.getFontSize(this) == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            float widthInDp = width / dm.density;

            int fontIndex = 0;
            if (widthInDp > 720) {
                fontIndex = 2;
            } else if (widthInDp > 600) {
                fontIndex = 1;
            }

            QkSettingsHelper.setFontSize(this, fontIndex);
        }
    }

    private void startFacebookSession() {
        facebookHelper.login(this);
    }

    /**
     * Sends the stored entity id to the server for a fresh login. An explicit access denial clears
     * cookies and settings and shows the login screen. Any other success saves the user and opens
     * the game table. An API error shows the login screen, and a network failure offers a retry
     * that runs tryLogin again.
     */
    private void requestAutoLogin(long entityId) {
        QkApiWrapper.getInstance(this).autoLogin(this, entityId)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // A response without the "access" key counts as granted; only an explicit
                        // false denies access.
                        if (responseBody.has("access") && !responseBody.optBoolean("access")) {
                            accessDenied();
                        } else {
                            long userID = QkGaeJsonHelper.saveUserRequest(MainActivity.this, responseBody, dbHandler);
                            loginSucceeded(userID, responseBody.optBoolean("show_fb_popup"));
                        }

                        // Runs after both branches, so the reload bookkeeping also happens when
                        // access was denied.
                        QkSettingsHelper.handleSuccessfullGamesReload(MainActivity.this);
                    }

                    private void loginSucceeded(long userID, boolean shouldShowFacebookOnLoginPopup) {
                        QkGcmListenerService.clearNotifications(MainActivity.this);
                        // With isAtStartOfApplication true, the game table opens in a fresh task
                        // and this activity is finished.
                        GameTableLauncher.launchGameTableActivity(MainActivity.this, userID, false, shouldShowFacebookOnLoginPopup,
                                true);
                    }

                    private void accessDenied() {
                        // Dropping the cookies and the stored settings means the next tryLogin
                        // finds no settings and shows the login screen again.
                        QkGaeApiClient.getInstance(MainActivity.this).clearCookies();
                        dbHandler.clearSettings();
                        initGUI(ProductHelper.getProduct(MainActivity.this));
                    }

                    @Override
                    public void onApiError(JSONObject responseBody) {
                        initGUI(ProductHelper.getProduct(MainActivity.this));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // GAE could not be reached
                        // Show "Try again"-dialog
                        showTryAgainDialog(MainActivity.this);
                    }

                    private void showTryAgainDialog(final Activity activity) {
                        String title = activity.getString(R.string.error_oops_title);
                        String message = activity.getString(R.string.error_oops_mess);
                        String tryAgain = activity.getString(R.string.general_try_again);

                        final CustomDialog dialog = new CustomDialog.Builder(activity)
                                .withTitle(title)
                                .withText(message)
                                .addButton(0, tryAgain, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retrying starts over from tryLogin, which reads the
                                        // settings again and may take a different path.
                                        tryLogin();
                                    }
                                }, true, false)
                                .build();

                        // The dialog is built here, but it is shown on the UI thread whichever
                        // thread delivers the failure. It is not shown if the activity is already
                        // finishing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    dialog.show();
                                }
                            }
                        });
                    }
                });
    }

    private void tryLogin() {
        // Cookies are set up before any branch below might send a request.
        QkAbstractApiClient.cookieInit(this);
        final int productType = ProductHelper.getProduct(this);
        QkSettingsHelper settings = dbHandler.getSettings();

        // No stored settings means no local user. A premium app can still take over the user of
        // the lite app: it loads that app's cookies through the content resolver and signs in
        // automatically. Otherwise the login screen is built.
        if (settings == null) {
            boolean showGUI = true;
            if (QkSettingsHelper.isPremiumApp(this)) {
                long currentID = QkSettingsHelper.getUserIdFromLiteApp(this);
                // A lite-app user id of 0 is treated as no user, which falls through to the login
                // screen.
                if (currentID != 0) {
                    showGUI = false;
                    QkGaeApiClient.getInstance(this).loadCookiesWithContentResolver(this);
                    requestAutoLogin(currentID);
                }
            }
            if (showGUI) {
                initGUI(productType);
            }
        } else {
            long currentUserID = settings.getCurrentUserID();
            long refreshFrequency = settings.getAutoFullRefreshFreq();

            boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(
                    this, refreshFrequency);

            // A full refresh that is due goes through the server with requestAutoLogin. Otherwise
            // the game table opens straight away without a network call.
            if (shouldMakeFullRefresh) {
                requestAutoLogin(currentUserID);
            } else {
                GameTableLauncher.launchGameTableActivity(this, currentUserID, false,
                        false, true);
            }

        }
    }

    private void facebookLogin() {
        String faceboookLoginText = getString(R.string.login_facebook);
        // When startSelectLanguageActivity returns false, the Facebook session starts at once.
        // Otherwise it starts from onActivityResult once the language screen returns RESULT_OK.
        if (!startSelectLanguageActivity(FACEBOOK_LANGUAGE_ACTIVITY_REQUEST, faceboookLoginText, true)) {
            startFacebookSession();
        }
    }

    private void launchLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // Started under FINISH_ACTIVITY_REQUEST, so a result of 1 from LoginActivity also closes
        // this screen.
        startActivityForResult(loginIntent, FINISH_ACTIVITY_REQUEST);
    }

    private void guestLogin() {
        // Same pattern as facebookLogin. NewGameTableUserActivity opens now or after the language
        // screen returns RESULT_OK under GUEST_LANGUAGE_ACTIVITY_REQUEST.
        if (!startSelectLanguageActivity(GUEST_LANGUAGE_ACTIVITY_REQUEST, getString(R.string.login_play_guest), true)) {
            Intent loginIntent = new Intent(this, NewGameTableUserActivity.class);
            startActivityForResult(loginIntent, MainActivity.FINISH_ACTIVITY_REQUEST);
        }
    }

    /**
     * Every product type other than 2 gets the standard layout.
     */
    private void initGUI(int productType) {
        // product type 2 is the enterprise app
        if (productType == 2) {
            initGUIEnterprise();
        } else {
            initGUIStandard();
        }
    }

    /**
     * Builds the enterprise screen: an email field, a continue button that asks the server for a
     * login pin, and a staging label when running against staging.
     */
    private void initGUIEnterprise() {
        setContentView(R.layout.activity_main_enterprise);
        setBackground();

        final View go = findViewById(R.id.enterprise_login_first_step);
        final TextView emailView = (TextView) findViewById(R.id.usernameEditText);
        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                String newText = s.toString();
                go.setEnabled(newText.contains("@") && newText.contains("."));
            }
        });
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final QkApiWrapper instance = QkApiWrapper.getInstance(MainActivity.this);
                final String email = emailView.getText().toString();
                instance.requestLoginPin(email)
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(MainActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                Intent intent = new Intent(MainActivity.this, PinInputActivity.class);
                                intent.putExtra(PinInputActivity.KEY_EMAIL_ADDRESS, email.toLowerCase(Locale.ENGLISH));
                                // The receiver listens for the action named after
                                // PinInputActivity's class. If an earlier pin request left one
                                // registered, that one is reused rather than registered twice.
                                if (mLoginSuccessfulBroadcastReceiver == null) {
                                    LocalBroadcastManager.getInstance(MainActivity.this)
                                            .registerReceiver(mLoginSuccessfulBroadcastReceiver = new LoginSuccessfulBroadcastReceiver(),
                                                    new IntentFilter(PinInputActivity.class.getName()));
                                }
                                startActivity(intent);
                            }
                        });
            }
        });

        // On staging builds a red "STAGING" label spanning the wrapper is added at the top centre,
        // above the layout's own children.
        if (ProductHelper.isStaging(this)) {
            TextView textView = new FeoAutoFitTextView2(this);
            textView.setText("STAGING");
            textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.RED);
            textView.setMaxLines(1);
            textView.setShadowLayer(1, 2, 2, Color.WHITE);
            ((ViewGroup) findViewById(R.id.main_wrapper_view)).addView(
                    textView,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
        }
    }

    /**
     * The activity's own TextWatcher methods do nothing; the email field uses its own anonymous
     * watcher in initGUIEnterprise.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Sizes both logos from screenWidth and keeps each bitmap's aspect ratio. For example, a
     * 500x200 top logo on a 1080 px wide screen becomes 864 wide (80%) and 345 high (0.4 times
     * 864, truncated).
     */
    private void initLogoSizes() {
        Point quizLogoSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.loginscreen_toplogo);

        float qlRatio = (float) quizLogoSize.y / quizLogoSize.x;
        float qlWidth = screenWidth * 0.80f;
        float qlHeight = qlWidth * qlRatio;

        int qlIntWidth = (int) qlWidth;
        int qlIntHeight = (int) qlHeight;

        ImageView quizLogo = (ImageView) findViewById(R.id.qk_logo);
        // The null checks let a layout without a logo skip its sizing. Where the view exists, its
        // parent has to use RelativeLayout params for the cast.
        if (quizLogo != null) {
            quizLogo.setScaleType(ScaleType.FIT_XY);
            RelativeLayout.LayoutParams qlLp = (RelativeLayout.LayoutParams) quizLogo
                    .getLayoutParams();
            qlLp.width = qlIntWidth;
            qlLp.height = qlIntHeight;

            // The top margin depends on screen height rather than width, at 7%; 1920 px gives 134.
            qlLp.topMargin = (int) (screenHeight * 0.07);
            
            quizLogo.setLayoutParams(qlLp);
        }

        // The second logo takes 20% of the width. Its margins come from the width too: at 1080 px
        // that is 24 px left (2.25%) and 42 px top (3.95%, truncated).
        Point feoLogoSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.login_feo_logo);

        float feolRatio = (float) feoLogoSize.y / feoLogoSize.x;
        float feolWidth = screenWidth * 0.20f;
        float feolHeight = feolWidth * feolRatio;

        int feolIntWidth = (int) feolWidth;
        int feolIntHeight = (int) feolHeight;

        ImageView feoLogo = (ImageView) findViewById(R.id.feo_logo);
        if (feoLogo != null) {
            feoLogo.setScaleType(ScaleType.FIT_XY);
            RelativeLayout.LayoutParams feolLp = (RelativeLayout.LayoutParams) feoLogo
                    .getLayoutParams();
            feolLp.width = feolIntWidth;
            feolLp.height = feolIntHeight;
            int feolMarginLeft = (int) (screenWidth * 0.0225f);
            int feolMarginTop = (int) (screenWidth * 0.0395f);
            feolLp.setMargins(feolMarginLeft, feolMarginTop, 0, 0);
            feoLogo.setLayoutParams(feolLp);
        }
    }

    /**
     * Builds the standard login screen: logos, the new-account or guest button, the login button,
     * a Facebook button built in code, and the help button.
     */
    private void initGUIStandard() {
        setContentView(R.layout.activity_main);
        setBackground();

        initLogoSizes();

        TextView newAccountButton = (TextView) findViewById(R.id.newAccountImageButton);
        if (newAccountButton != null) {
            // Product 1 turns the new-account button into guest play; every other product opens
            // account creation.
            if (ProductHelper.getProduct(this) == 1) {
                newAccountButton.setText(R.string.login_play_guest);
                newAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guest flag is stored before guestLogin runs, so it stays set even if
                        // the user backs out of the language screen.
                        QkSettingsHelper.setIsGuestUser(MainActivity.this, true);
                        guestLogin();
                    }
                });
            } else {
                newAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QkSettingsHelper.setIsGuestUser(MainActivity.this, false);
                        Intent createUserIntent = new Intent(MainActivity.this, CreateUserActivity.class);
                        startActivityForResult(createUserIntent, MainActivity.FINISH_ACTIVITY_REQUEST);
                    }
                });
            }

        }

        final AutoFitButton loginButton = (AutoFitButton) findViewById(R.id.loginImageButton);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login button's own text is passed on as the title of the language
                    // screen.
                    if (!startSelectLanguageActivity(LANGUAGE_ACTIVITY_REQUEST, loginButton.getText().toString(), false)) {
                        launchLoginActivity();
                    }
                }
            });
        }

        // Built in code rather than from the layout. Its touch listener plays a press sound, and
        // the click listener handles the login.
        LinearLayout facebookButton = new LinearLayout(this);
        facebookButton.setBackgroundResource(R.drawable.facebook_button_selector);
        facebookButton.setOnTouchListener(this);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices older than Froyo get an error dialog instead of a Facebook login.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    String text = getResources().getString(R.string.old_android_version);
                    QkHelper.showErrorCustomOkDialog(MainActivity.this, text);
                } else {
                    facebookLogin();
                }
            }
        });

        // The button is 70% of the screen width, with its height taken from the pressed-state
        // bitmap's ratio. The label area is 44% by 30% of the button, offset by fixed fractions of
        // its size. For example, a 756x160 button gives a 332x48 label placed 196 px from the left
        // and 95 px from the top.
        Point facebookButtonSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.login_facebook_down);

        float facebookButtonHeightRatio = (float) facebookButtonSize.y / facebookButtonSize.x;
        float width = screenWidth * 0.70f;
        float height = width * facebookButtonHeightRatio;

        int intWidth = (int) width;
        int intHeight = (int) height;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(intWidth, intHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        int textWidth = (int) (0.44f * width);
        int textHeight = (int) (0.30f * height);

        String faceboookLoginText = getString(R.string.login_facebook);

        FeoAutoFitTextView2 facebookLoginTextView = new FeoAutoFitTextView2(this);
        facebookLoginTextView.setText(faceboookLoginText);
        facebookLoginTextView.setSingleLine();
        facebookLoginTextView.setTextColor(Color.parseColor("#FFFFFF"));

        int topOffset = (int) (0.59574467f * height);
        int startOffset = (int) (0.26050422f * width);

        LinearLayout.LayoutParams signInTextViewParams = new LinearLayout.LayoutParams(textWidth, textHeight);
        signInTextViewParams.setMargins(startOffset, topOffset, 0, 0);
        facebookButton.addView(facebookLoginTextView, signInTextViewParams);

        // Unlike the logos, this wrapper is used without a null check, so the standard layout has
        // to provide it.
        RelativeLayout facebookButtonWrapper = (RelativeLayout) findViewById(R.id.newAccountFacebookImageButtonWrapper);

        facebookButtonWrapper.addView(facebookButton, lp);
        // The help button is added last, so it sits above the other children of the wrapper.
        addHelpButton();
    }

    /**
     * Sets the wrapper colour, then adds the background art for non-enterprise products. Before
     * Honeycomb that art is a static drawable. Later versions get two rotating sun images in a
     * square frame twice the screen width, shifted so its centre matches the screen's centre.
     */
    private void setBackground() {
        final ViewGroup wrapperView = (ViewGroup) findViewById(R.id.main_wrapper_view);
        wrapperView.setBackgroundColor(QkBackgroundActivity.getBackgroundColorInt(this));
        if (ProductHelper.getProduct(this) == 2) {
            return;
        }
        // Translation properties and the alpha used in animateSun exist only from Honeycomb on,
        // which is why older versions get the static image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            wrapperView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
            ((FrameLayout) findViewById(R.id.new_loginscreen_frame)).setVisibility(View.GONE);
        } else {
            ImageView rightSun = (ImageView) findViewById(R.id.loginscreen_spinsun_right);
            ImageView leftSun = (ImageView) findViewById(R.id.loginscreen_spinsun_left);

            FrameLayout frame = (FrameLayout) findViewById(R.id.loginscreen_frame);

            // For example, on a 1080x1920 screen the frame is 2160 px square, shifted by -540 px
            // in x and -120 px in y, which puts its centre at (540, 960).
            int width = 2 * screenWidth;
            int left = -screenWidth / 2;
            int top = -(width - screenHeight) / 2;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);

            frame.setLayoutParams(params);
            leftSun.setLayoutParams(params);
            rightSun.setLayoutParams(params);

            frame.setTranslationX(left);
            frame.setTranslationY(top);

            // Only product 1 leaves the right sun still. The left sun always turns, in the
            // opposite direction, once every 125 seconds.
            if (ProductHelper.getProduct(this) != 1) {
                animateSun(rightSun, 360, 125000);
            }
            animateSun(leftSun, -360, 125000);
        }
    }

    /**
     * Turns the image about its own centre at a constant speed, repeating forever, with
     * animDuration in milliseconds. For product 0 the image is also faded to 15% alpha.
     */
    private void animateSun(ImageView iv, float rotateDegrees, int animDuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ProductHelper.getProduct(this) == 0) {
            iv.setAlpha(0.15f);
        }
        RotateAnimation anim = new RotateAnimation(0.0f, rotateDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(animDuration);
        iv.startAnimation(anim);
    }

    /**
     * Adds a faint " ?" label at the bottom right that opens the backend help page in
     * QkWebActivity.
     */
    private void addHelpButton() {
        RelativeLayout wrapperView = (RelativeLayout) findViewById(R.id.main_wrapper_view);

        // The 40.0f size given here is replaced below by a pixel size of 10% of the screen width,
        // for example 108 px at 1080 px.
        TextView help = FeoGraphicsHelper.getRegularTextView(this, " ?", 40.0f);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            help.setAlpha(0.5f);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final int helpMarginRight = (int) (screenWidth * 0.04f);
        final int helpMarginBottom = (int) (screenWidth * 0.025f);

        lp.setMargins(0, 0, helpMarginRight, helpMarginBottom);

        float helpButtonTextSize = screenWidth * 0.10f;
        help.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpButtonTextSize);

        wrapperView.addView(help, lp);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yields "<backend link>/help?app=1". For the enterprise product (2), the URL is
                // then passed through tokenizeUrl.
                String supportURL = String.format(
                        "%s/help?app=1",
                        ProductHelper.getBackendLink(MainActivity.this)
                );
                if (ProductHelper.getProduct(MainActivity.this) == 2) {
                    supportURL = QkEnterpriseConfigurationHelper.getInstance(MainActivity.this).tokenizeUrl(supportURL);
                }
                Intent helpIntent = new Intent(MainActivity.this, QkWebActivity.class);
                helpIntent.putExtra("KEY_URL", supportURL);
                startActivity(helpIntent);
            }
        });
    }

    @Override
    public void facebookLoginSucceeded(final String fid,
                                       final String email, final String name, String accessToken) {
        // A callback without an access token is ignored, so no request is sent.
        if (accessToken == null) {
            return;
        }

        QkApiWrapper.getInstance(this).loginUsingFacebook(fid, accessToken)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    // Set only on the success path and read in onFinish, after the request has
                    // finished.
                    private boolean mShouldShowFacebookOnLoginPopup = false;

                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // A success response does nothing unless hasMoreThanPopUp accepts it.
                        // "FACEBOOK_FIRST_LOGIN" then decides between the username screen and a
                        // direct login.
                        if (QkGaeJsonHelper.hasMoreThanPopUp(responseBody)) {
                            mShouldShowFacebookOnLoginPopup = responseBody.optBoolean("show_fb_popup");
                            if (responseBody.has("FACEBOOK_FIRST_LOGIN")) {
                                firstLogin();
                            } else {
                                long userID = QkGaeJsonHelper.saveUserRequest(MainActivity.this, responseBody, dbHandler);
                                // Unlike the auto-login path, this does not clear notifications
                                // before opening the game table.
                                loginSucceded(userID, responseBody.optBoolean("show_fb_popup"));
                            }
                        }
                    }


                    public void loginSucceded(long userID, boolean shouldShowFacebookOnLoginPopup) {
                        GameTableLauncher.launchGameTableActivity(MainActivity.this, userID, false, shouldShowFacebookOnLoginPopup,
                                true);
                    }

                    public void firstLogin() {
                        Intent userIntent = new Intent(MainActivity.this, ChooseUserNameActivity.class);
                        userIntent.putExtra("email", email);
                        userIntent.putExtra("facebook_id", fid);

                        // Started under FINISH_ACTIVITY_REQUEST, so a result of 1 from
                        // ChooseUserNameActivity also closes this screen.
                        startActivityForResult(userIntent, MainActivity.FINISH_ACTIVITY_REQUEST);
                    }

                    @Override
                    protected void onFinish() {
                        super.onFinish();
                        fetchUserInfoFinished();
                        // The progress dialog is dismissed first. The friends popup is skipped
                        // while a tutorial bubble is showing.
                        if (mShouldShowFacebookOnLoginPopup && !TutorialBubbleView.isShowing()) {
                            showFacebookFriendsOnLoginPopup();
                        }
                    }
                });
    }

    @Override
    public void fetchUserInfoStart() {
        // The text is read on the calling thread, and the dialog is created on the UI thread.
        final String loading = getResources().getString(R.string.general_loading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog = ProgressDialog.show(MainActivity.this, "",
                        loading);
            }
        });
    }

    @Override
    public void fetchUserInfoFinished() {
        // The dismissal is posted to the main looper. The null check covers a finish that arrives
        // before any start created the dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The friend list plays no part in logging in, so it is ignored here.
     */
    @Override
    public void friendListReceived(List<String> friendList, Map<String, String> friendNames, List<FacebookFriend> friends) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SoundHandler.getInstance(this).playSound(this, 1);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }


    @Override
    public void connectionError() {
        // Posted to the main looper. The connection-error dialog is shown only while the activity
        // is not finishing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (!isFinishing()) {
                    QkHelper.showConnectionErrorCustomDialog(MainActivity.this);
                }
            }
        });
    }

    @Override
    public void onCancel() {
        // Do nothing.
    }

    /**
     * The current user id is read through a new DatabaseHandler. The delegator is kept in a field
     * so onActivityResult can pass later results to it.
     */
    private void showFacebookFriendsOnLoginPopup() {
        mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this,
                new DatabaseHandler(this).getSettings().getCurrentUserID());
        mFacebookPopupDelegator.showIfShould(this);
    }

    /**
     * Registered in initGUIEnterprise for broadcasts whose action is PinInputActivity's class
     * name.
     */
    private final class LoginSuccessfulBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver removes itself on the first broadcast it gets, so that the next pin
            // request registers one again. It finishes this activity only when the
            // KEY_ACTION_FINISH extra is true.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            mLoginSuccessfulBroadcastReceiver = null;
            if (intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
                finish();
            }
        }
    }
    /**
     * Extra name built from the canonical class name. A pin-flow broadcast has to set it to true
     * for this screen to close.
     */
    static final String KEY_ACTION_FINISH = MainActivity.class.getCanonicalName() + ".KEY_ACTION_FINISH";

    public static final String SHOW_FB_ON_LOGIN_POPUP = MainActivity.class.getName() + ".KEY_SHOW_FB_ON_LOGIN_POPUP";

    /**
     * Static so that other activities can end their login with the same steps: start the game
     * table, optionally report a first user, optionally broadcast a finish, then finish the
     * caller.
     */
    public static class GameTableLauncher {
        /**
         * Action of the broadcast sent at application start. It goes out through sendBroadcast,
         * not through LocalBroadcastManager.
         */
        public static String ACTION_FINISH = "finish";

        public static void launchGameTableActivity(@NonNull Activity activity, long userID, boolean isFirstUser, boolean
                shouldShowFacebookOnLoginPopup, boolean isAtStartOfApplication) {
            Intent gameTableIntent = new Intent(activity, GameTableActivity.class);
            gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, userID);
            gameTableIntent.putExtra(GameTableActivity.SHOW_FB_ON_LOGIN_POPUP, shouldShowFacebookOnLoginPopup);
            // At application start the game table begins a new task in place of the old one.
            if (isAtStartOfApplication) {
                gameTableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            activity.startActivity(gameTableIntent);
            // Result 1 matches the check in onActivityResult, so a MainActivity that started the
            // caller under FINISH_ACTIVITY_REQUEST closes as well.
            if (isFirstUser) {
                activity.setResult(1);
            }
            // At application start, a finish broadcast goes out to whatever listens for
            // ACTION_FINISH. The caller is then finished in every case.
            if (isAtStartOfApplication) {
                Intent finishIntent = new Intent();
                finishIntent.setAction(ACTION_FINISH);
                activity.sendBroadcast(finishIntent);
            }
            activity.finish();
        }
    }
}
