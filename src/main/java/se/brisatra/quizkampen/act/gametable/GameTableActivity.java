/*
 * Shows the signed-in user's games as one scrolling list and keeps it in step with the local
 * database and the server. onCreate loads the user and settings from DatabaseHandler and builds
 * the list: three GameTableAdapters joined in a MergeListAdapter, with header and footer views and
 * an optional ad banner. onResume re-reads the user, shows cached games at once, then picks a
 * refresh path; every successful server reply is saved to the database and fed through
 * updateViewWithGames. updateViewWithGames sorts games into the cell lists, notifies the adapters,
 * opens invite and finished-game dialogs and rebuilds the corner or TV action button. A broadcast
 * receiver, registered from onResume to onPause, starts further refreshes, and a new request
 * starts only while the shared QkRefreshGametableHelper handler does not report isRefreshing.
 */
package se.brisatra.quizkampen.act.gametable;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable1;
import se.brisatra.quizkampen.act.game.TutorialGameTable3;
import se.brisatra.quizkampen.act.login.NewGameTableUserActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.InviteDialog;
import se.brisatra.quizkampen.dialogs.InviteDialogListener;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.notifications.QkRegistrationIntentService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.NotificationView;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.BannerWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Implements the invite-dialog, cleared-games and corner-button callbacks, so those views report
 * back here: invitationAccepted, clearGames, inviteDialogDismissed, onTvClick and onURLClick.
 */
public class GameTableActivity extends QkBackgroundActivity implements InviteDialogListener, ClearedGamesListener, CornerButtonListner {

	/**
	 * Built from the class name so the key stays unique. When this extra is true in the launching
	 * intent, onCreate shows the Facebook popup instead of starting the first manual refresh,
	 * unless a tutorial bubble is showing.
	 */
	public static final String SHOW_FB_ON_LOGIN_POPUP = GameTableActivity.class.getName() + ".KEY_SHOW_FB_ON_LOGIN_POPUP";
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private ListView listView;
	/**
	 * Header row holding the avatar, user name and cornerWrapper; it is added as the first list
	 * header in initGUI.
	 */
	private View mLoggedInView;
	/**
	 * Ad log text view; only created in the isCmo branch of initGUI, so the banner callbacks check
	 * it for null.
	 */
	TextView mAdLogView;
	private FrameLayout playButton;
	/**
	 * Second list header. It holds the TV button only when the action setting is "tv_full", and
	 * tvButton is null whenever it is not inflated.
	 */
	private LinearLayout tvViewWrapper;
	private View tvButton;

	/**
	 * Each of these lists is handed to its adapter in initGUI, and divideGames clears and refills
	 * the same list objects. Swapping in a new list would leave the adapter showing the old one.
	 */
	private ArrayList<GameTableCell> yourTurnGames;
	private GameTableAdapter yourTurnGamesAdapter;
	private ArrayList<GameTableCell> activeGames;
	private GameTableAdapter activeGamesAdapter;
	private ArrayList<GameTableCell> finishedGames;
	private GameTableAdapter finishedGamesAdapter;

	/**
	 * Queues for popups: divideGames fills them, and handleFinishedGames and handleInviteGames
	 * show dialogs from them and then empty them.
	 */
	private ArrayList<GameTableCell> finishedNotifyGames;
	private ArrayList<GameTableCell> inviteNotifyGames;

	/**
	 * Ids of games whose invite dialog is open now, so the same invite is not shown twice while
	 * its dialog is up.
	 */
	private ArrayList<Long> showingInviteDialogs;
	private MergeListAdapter mergeAdapter;

	private ProgressDialog progressDialog;

	/**
	 * The last list passed to updateViewWithGames. It is never null after that call, and
	 * clearGames walks it.
	 */
	private List<QkGame> games;
	private User mUser;
	private ImageView userAvatar;
	private CustomFontTextView usernameText;
	public static final String KEY_NEW_GAME_MODE = "NEW_GAME_MODE";

	private SwipeRefreshLayout swipeRefreshLayout;
	private DataUpdateReceiver dataUpdateReceiver;
	public static final String REFRESH_GAMES_INTENT = "se.brisatra.quizkampen.REFRESH_GAMES";
	public static final String REFRESH_GAMETABLE_INTENT = "se.brisatra.quizkampen.REFRESH_GAMETABLE";
	private DatabaseHandler mDatabaseHandler;
	/**
	 * Read once in onCreate and used only for Facebook event logging in askFriend. qkSettings
	 * below is the copy that reloadSettings replaces.
	 */
	private QkSettingsHelper qkSettingsHelper;
	private AbstractFacebookLoggerDelegate logger;

	private final View.OnClickListener onClearClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearGames();
		}
	};
	/**
	 * Replaced by reloadSettings in onCreate and after each successful active-games refresh;
	 * refresh limits and corner button settings are read from it.
	 */
	private QkSettingsHelper qkSettings;
	private GameTableActivity activity;
	public static final String INTENT_KEY_INACTIVE_PLAYER = "inactive_player";

	/**
	 * A WAITING_ACCEPT cell is the single summary row built in divideGames, so tapping it shows an
	 * OK dialog naming the waiting players. Any other cell plays sound 2 and opens GameActivity
	 * with the game id and the user id.
	 */
	final GameTableAdapter.OnGameTableClickListener gameTableClickListener = new GameTableAdapter.OnGameTableClickListener() {
		@Override
		public void onGameTableClick(GameTableCell gameTableCell) {
			GameTableCellType type = gameTableCell.getGameTableCellType();

			if(type.equals(GameTableCellType.WAITING_ACCEPT)) {
				String waitingOn = GameTableActivity.this.activity.getString(R.string.games_waiting_for);

				QkHelper.showCustomOkDialog(GameTableActivity.this.activity, waitingOn, gameTableCell.getWaitingPlayersString());
			} else {
				SoundHandler.getInstance(GameTableActivity.this.activity).playSound(GameTableActivity.this.activity, 2);

				Intent gameIntent = new Intent(GameTableActivity.this.activity, GameActivity.class);
				gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, gameTableCell.getQkGame().getId());
				gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				GameTableActivity.this.activity.startActivity(gameIntent);
			}
		}
	};

	private TutorialGameTable1 tutorialGameTable1;
	private TutorialGameTable3 tutorialGameTable3;
	/**
	 * Both limits go to moreTimeSinceLastFullRefresh. The defaults are overwritten by
	 * reloadSettings in onCreate, so the server settings decide the values in use: the manual
	 * limit for manual refreshes, the auto limit for push refreshes.
	 */
	private int autoRefreshLimit = 0;
	private int manualRefreshLimit = 10000;

	/**
	 * Milliseconds, as used by Handler.postDelayed. After this delay the banner loading dialog is
	 * hidden even if the ad has not reported back.
	 */
	public static final int BANNER_LIMIT = 4000;

	/**
	 * Created with the activity, so it posts to the main thread. Its pending hideBannerRunnable is
	 * removed in onDestroy.
	 */
	private Handler handler = new Handler();
	private Runnable hideBannerRunnable = new Runnable() {
		@Override
		public void run() {
			hideBannerProgressDialog();
		}
	};
	/**
	 * Only set when ads are shown, so onDestroy checks it for null.
	 */
	private AbstractMoPubViewWrapper mMoPubBannerWrapper;
	/**
	 * Exactly one of corner, nativeCornerButton or tvButton is built by a single addActionButton
	 * call, and the rest stay null.
	 */
	private QkCornerButton nativeCornerButton;
	private CornerButton corner;
	private RelativeLayout cornerWrapper;
	/**
	 * Kept in a field so onActivityResult can forward results to the popup that is showing.
	 */
	private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;

	/**
	 * The banner is destroyed before super.onDestroy and the pending timeout is removed so it
	 * cannot run later. The database is closed last, so nothing may use mDatabaseHandler after
	 * this.
	 */
	@Override
	protected void onDestroy() {
		//Clean up banner
		if (mMoPubBannerWrapper != null) {
			mMoPubBannerWrapper.destroy();
		}
		super.onDestroy();
		handler.removeCallbacks(hideBannerRunnable);
		mDatabaseHandler.close();
	}

	@Override
	public void onBackPressed() {

		// While either tutorial reports isActive, the back press is swallowed so the user cannot
		// leave in the middle of a tutorial step.
		if((tutorialGameTable1 != null && tutorialGameTable1.isActive())
				||(tutorialGameTable3 != null && tutorialGameTable3.isActive())) {

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Picks a density label from the pixel height of a bundled avatar drawable, which the resource
	 * system has already scaled for this screen. Example: a height of 100 fails the 129 and 119
	 * tests and passes 90, giving "hdpi"; a height of 40 passes none and stays "ldpi".
	 */
	private String getSizeSuffix(){
		Point avatarSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.users_freemium_avatar);
		String sizeSuffix = "ldpi";
		int maxHeight = avatarSize.y;

		if (maxHeight >= 129) {
			sizeSuffix = "xxhdpi";
		} else if (maxHeight >= 119) {
			sizeSuffix = "xhdpi";
		} else if (maxHeight >= 90) {
			sizeSuffix = "hdpi";
		} else if (maxHeight >= 59) {
			sizeSuffix = "mdpi";
		}
		return sizeSuffix;
	}

	/**
	 * Pins the corner image to the top right of cornerWrapper at its own size.
	 */
	private void addCorner(View view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		cornerWrapper.addView(view, lp);
	}

	/**
	 * Same top-right placement as addCorner, plus right padding equal to the side margin so the
	 * native button lines up with the list content.
	 */
	private void addNativeCorner(View view){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		int sideMargin = (int) getResources().getDimension(R.dimen.qk_side_margin);

		int l = 0;
		int r = sideMargin;
		int t = 0;
		int b = 0;

		view.setPadding(l,t,r,b);

		cornerWrapper.addView(view, lp);
	}

	/**
	 * Inflates the TV banner into the header wrapper at full width; tapping it goes to onTvClick.
	 */
	private void addAboveStartNewGameButton(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.game_table_start_tv, null, false);
		tvButton = view;

		tvViewWrapper.addView(view, lp);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTvClick();
			}
		});

	}

	/**
	 * Shows the header TV button and hides the whole cornerWrapper, so no corner variant stays
	 * visible even though corner itself is not touched.
	 */
	private void showButtonAboveStartNewGame(){

		if(tvButton != null) {
			tvButton.setVisibility(View.VISIBLE);
		}

		if(nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.GONE);
		}

		cornerWrapper.setVisibility(View.GONE);
	}

	/**
	 * Shows the image corner, hides the other two variants and makes the wrapper visible.
	 */
	private void showCornerButton(){

		if(tvButton != null) {
			tvButton.setVisibility(View.GONE);
		}

		if(corner != null) {
			corner.setVisibility(View.VISIBLE);
		}

		if(nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.GONE);
		}

		cornerWrapper.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the native corner button, hides the image corner and the TV button, and makes the
	 * wrapper visible.
	 */
	private void showNativeCornerButton(){

		if(tvButton != null) {
			tvButton.setVisibility(View.GONE);
		}

		if(nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.VISIBLE);
		}

		if(corner != null) {
			corner.setVisibility(View.GONE);
		}

		cornerWrapper.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the action button from scratch on every call. Existing corner views and the TV
	 * button are removed first, then the action setting decides: "tv_full" gives the header
	 * button, "tvn" gives the native corner, and otherwise a non-empty corner image URL gives an
	 * image corner. If none applies, the removed views stay removed.
	 */
	private void addActionButton() {
		if(corner != null || nativeCornerButton != null){
			cornerWrapper.removeAllViews();
			corner = null;
			nativeCornerButton =null;
		}

		if(tvButton != null) {
			tvViewWrapper.removeAllViews();
			tvButton = null;
		}

		boolean loadCorner = false;
		String action = qkSettings.getAction();
		String corner_url = qkSettings.getCornerImageURL();

		// Null settings are treated as empty strings so the equals checks below cannot throw.
		if(action == null) {
			action = "";
		}

		if(corner_url == null) {
			corner_url = "";
		}

		if(action.equals("tv_full")) {
			// The block above already nulled these fields, so the null checks here always pass and
			// each call builds new views.
			if(tvButton == null) {
				addAboveStartNewGameButton();
			}
			showButtonAboveStartNewGame();
		} else if(action.equals("tvn")) {
			if(nativeCornerButton == null){
				nativeCornerButton = new QkCornerButton(this, this);
				addNativeCorner(nativeCornerButton);
			}
			showNativeCornerButton();
		} else if(!corner_url.equals("")){

			if(corner == null) {
				corner = new CornerButton(this);
				loadCorner = true;
			}

			corner.setCornerButtonListner(this);
			String sizeSuffix = getSizeSuffix();
			// Every "RES" in the URL becomes the density label; for example "corner_RES.png" with
			// "xhdpi" becomes "corner_xhdpi.png".
			corner_url = corner_url.replace("RES", sizeSuffix);

			String corner_link = qkSettings.getCornerURL();

			// "tvc" pads the image corner on the right by the side margin, like the native corner;
			// every other action clears the padding.
			if(action.equals("tvc")) {
				int sideMargin = (int) getResources().getDimension(R.dimen.qk_side_margin);
				corner.setPadding(0, 0, sideMargin, 0);
			} else {
				corner.setPadding(0,0,0,0);
			}

			corner.setCornerURL(corner_link, corner_url, action);

			if(loadCorner) {
				addCorner(corner);
			}

			showCornerButton();
		}
	}

	/**
	 * Runs the version check first. If an update is needed the app is restarted, this activity
	 * finishes and the rest is skipped. Otherwise the user is re-read from the database so changes
	 * saved while paused show up, cached games are shown with alerts, and onResumeRefresh decides
	 * which server call to make.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		boolean needUpdate = QkSettingsHelper.checkVersion(this);

		//if true the activity is killed
		if(needUpdate){
			QkSettingsHelper.startApp(this);
			finish();
			return;
		}

		// The receiver is registered on every resume that goes on and unregistered in onPause.
		// Both refresh actions share one filter.
		if(dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();

		IntentFilter intentFilter = new IntentFilter(REFRESH_GAMETABLE_INTENT);
		intentFilter.addAction(REFRESH_GAMES_INTENT);
		registerReceiver(dataUpdateReceiver, intentFilter);


		// Reloaded by id because mUser may be stale after other screens or an earlier refresh
		// wrote to the database.
		mUser = mDatabaseHandler.getUser(mUser.getId());

		mDatabaseHandler.saveCurrentUser(mUser.getId(), QkSettingsHelper.getSelectedLanguage(this), this);
		setCurrentUserGfx();

		//Load cached data while server calls take place
		updateWithGamesFromLocalDb(true);

		// Push registration is skipped for fulmium products.
		if (!ProductHelper.isFulmium(this)) {
			registerForPushNotifications();
		}
		onResumeRefresh();

		// Tutorials run only for guest users, and after the list has been filled from the cache,
		// because initTutorial reads yourTurnGames.
		if (QkSettingsHelper.isGuestUser(this)) {
			initTutorial();
		}
	}

	/**
	 * Replaces qkSettings and copies the manual and automatic refresh limits from it.
	 */
	private void reloadSettings() {
		qkSettings = mDatabaseHandler.getSettings();
		manualRefreshLimit = qkSettings.getRefreshFrequency();
		autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			// If onResume returned early after the version check, the receiver was not registered
			// on that resume. The unregister call then throws IllegalArgumentException, which the
			// catch absorbs; before the first registration the field is still null and the call is
			// skipped.
			if(dataUpdateReceiver != null)
				unregisterReceiver(dataUpdateReceiver);
		}catch(IllegalArgumentException e){ /*catch error if unregister called multiple times*/}

	}

	/**
	 * The order matters. The locale is loaded before any view is built, settings are loaded before
	 * anything reads qkSettings, the user comes from the intent, and the cell lists exist before
	 * initGUI hands them to the adapters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (QkLanguageHelper.isUsingMultiLanguage(this)) {
			QkLanguageHelper.loadLocale(this);
		}
		activity = this;
		mDatabaseHandler = new DatabaseHandler(this);
		qkSettingsHelper = mDatabaseHandler.getSettings();
		logger = FacebookLoggerDelegateProvider.newLogger(this);
		reloadSettings();

		// When settings lack lifeline and coin data, or the starting coin count is 0, the helper
		// is told to prepare a full refresh.
		if(!qkSettings.hasLifelineAndCoinsData() || qkSettings.getStartingCoins() == 0){
			QkRefreshGametableHelper.setPrepareFullRefresh(this);
		}

		// Precondition: the launching intent must carry extras with the user id, because getExtras
		// is used without a null check.
		long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		mUser = mDatabaseHandler.getUser(userId);
		// The fulmium flag is written onto the user and saved right away, so later database reads
		// of this user carry it.
		mUser.setFulmium(ProductHelper.isFulmium(this));
		mDatabaseHandler.saveUser(mUser);
		QkSettingsHelper.setCurrentUserId(this, mUser);

		showingInviteDialogs = new ArrayList<>();
		yourTurnGames = new ArrayList<>();
		activeGames = new ArrayList<>();
		finishedGames = new ArrayList<>();
		inviteNotifyGames = new ArrayList<>();
		finishedNotifyGames = new ArrayList<>();

		initGUI();

		// The Facebook popup and the first manual refresh are alternatives. When the popup is
		// chosen, the refresh left to onResume is the only one on start.
		if(getIntent().getBooleanExtra(SHOW_FB_ON_LOGIN_POPUP, false) && !TutorialBubbleView.isShowing()) showFacebookFriendsOnLoginPopup();
		else onManualRefresh();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes the new extras visible to onStart, which reads getIntent.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The dialog appears once for each intent that carries the extra.
		if(getIntent().hasExtra(INTENT_KEY_INACTIVE_PLAYER)) {
			// The inactive player's name from the extra is formatted into the message. Yes opens
			// ShareActivity with the user id and the same extra key set to true.
			new CustomDialog.Builder(this)
					.withTitle(getString(R.string.inactive_player_title))
					.addButton(1, getString(android.R.string.cancel), null, true, false)
					.addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(GameTableActivity.this, ShareActivity.class);
						i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
						i.putExtra(INTENT_KEY_INACTIVE_PLAYER, true);
						startActivity(i);
					}
					}, true, false)
					.withText(String.format(getString(R.string.inactive_player_message), getIntent().getStringExtra(INTENT_KEY_INACTIVE_PLAYER)))
					.setCancelable(true)
					.setShowClose(true)
					.build()
					.show();
			getIntent().removeExtra(INTENT_KEY_INACTIVE_PLAYER);
		}
	}

	/**
	 * Starts the registration service only when checkPlayServices reports success.
	 */
	private void registerForPushNotifications() {
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent i = new Intent(this, QkRegistrationIntentService.class);

			startService(i);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */

	private boolean checkPlayServices() {
		// When the error cannot be resolved by the user, the activity finishes. False is returned
		// in every failing case, so no registration service starts.
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Fills the header with the current mUser's name and avatar; onResume calls it after
	 * re-reading the user.
	 */
	private void setCurrentUserGfx() {
		usernameText.setText(mUser.getName());

		AvatarFactory.setAvatarForUser(activity, this.userAvatar, mUser, false);
	}

	/**
	 * The server's lifeline and CQM flags are copied into the stored settings first, so the
	 * game-mode check below sees current values. When that check passes, a badge is pinned to the
	 * play button's top right with 10dp margins.
	 */
	private void addPlayButtonLifelineNotification() {
		QkSettingsHelper.setLifelinesEnabled(getContext(), qkSettings.isUsingLifeLineMode());
		QkSettingsHelper.setCqmEnabled(getContext(), qkSettings.isCqmEnabled());

		if(QkSettingsHelper.shouldShowNewGameModeNotfication(getContext())) {
			NotificationView playNotification = new NotificationView(getContext());
			FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			nlp.gravity = Gravity.TOP | Gravity.RIGHT;

			int top = DpHelper.asIntPixels(10, getContext());
			int right = DpHelper.asIntPixels(10, getContext());

			nlp.setMargins(0, top, right, 0);
			playButton.addView(playNotification, nlp);
		}

	}

	/**
	 * Builds the whole screen once from onCreate: the optional banner, the play button, the three
	 * section adapters, the header views, the footer, and the click and swipe listeners.
	 */
	@SuppressLint("SetTextI18n")
	private void initGUI() {
		setContentView(R.layout.game_table);

		// Ads are set up only when shouldShowAds allows them for this user; mMoPubBannerWrapper
		// stays null otherwise.
		if(QkSettingsHelper.shouldShowAds(this, mUser)) {

			LinearLayout gtParent  = (LinearLayout) findViewById (R.id.game_table_parent);
			String adUnitId = getString(QkHelper.isCmo() ? R.string.mopub_banner_id_android_cmo : R.string.mopub_banner_id_android);
			// The loading dialog is shown before the ad request. Whichever comes first, a load
			// result or the BANNER_LIMIT timeout, hides it.
			showBannerProgressDialog();
			mMoPubBannerWrapper = new MoPubViewWrapper(this);
			mMoPubBannerWrapper.setBannerAdListener(new BannerWrapperAdListener() {

				@Override
				public void onBannerLoaded(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
					Log.e("BANNER LOADED", "");

					// The wrapper's last report is appended with a time stamp only when the log
					// view exists and the report is non-empty.
					String report = bannerWrapper.getLastReport();
					if (mAdLogView != null && !TextUtils.isEmpty(report)) {
						mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " SUCCESSFUL LOAD:\n" + report);
					}
					hideBannerProgressDialog();
				}

				@Override
				public void onBannerFailed(@NonNull AbstractMoPubViewWrapper bannerWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
					Log.e("BANNER FAILED TO LOAD",  errorCode.getCode().name() );

					if (mAdLogView != null) {
						mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " BANNER FAILED TO LOAD: " + errorCode.getCode().name());
					}
					hideBannerProgressDialog();
				}
			});

			mMoPubBannerWrapper.setAdUnitId(adUnitId);
			mMoPubBannerWrapper.loadAd();

			WindowManager.LayoutParams lp;
			// Full width and 50dp high. These params are used only for the refresh-ad button in
			// the isCmo branch.
			lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = DpHelper.asIntPixels(50, this);

			lp.gravity = Gravity.BOTTOM;

			// Only in the isCmo build: a scrolling log view and a green "Refresh ad" button are
			// added under the list, and the parent's bottom margin grows by 50dp.
			if (QkHelper.isCmo()){
				mAdLogView = new TextView(this);
				mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
				mAdLogView.setBackgroundColor(Color.WHITE);
				mAdLogView.setTextColor(Color.BLACK);
				mAdLogView.setTextSize(12);
				mAdLogView.setVerticalScrollBarEnabled(true);
				mAdLogView.setGravity(Gravity.BOTTOM);
				mAdLogView.setPadding(12, 0, 12, 0);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Before each text change the log fades to fully transparent over 500ms and
					// then fades back in. This only runs on Ice Cream Sandwich and later.
					mAdLogView.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							mAdLogView.animate()
									.alpha(0)
									.setDuration(500)
									.setListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(@NonNull Animator animation) { }
										@Override
										public void onAnimationEnd(@NonNull Animator animation) {
											mAdLogView.animate().setListener(null).alpha(1).setDuration(500).start(); // the listener goes, or its end starts this again forever
										}
										@Override
										public void onAnimationCancel(Animator animation) { }
										@Override
										public void onAnimationRepeat(Animator animation) { }
									})
									.start();
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) { }
						@Override
						public void afterTextChanged(Editable s) { }
					});
				}

				mAdLogView.setText(mMoPubBannerWrapper.getLastReport());
				if (gtParent != null) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gtParent.getLayoutParams();
					layoutParams.bottomMargin = layoutParams.bottomMargin + DpHelper.asIntPixels(50, this);
					Button cmoRefreshButton = new Button(this);
					gtParent.addView(cmoRefreshButton, lp);

					LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(250, this));
					textViewLayoutParams.gravity = Gravity.BOTTOM;
					gtParent.addView(mAdLogView, textViewLayoutParams);

					cmoRefreshButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMoPubBannerWrapper.forceRefresh();
						}
					});
					cmoRefreshButton.setBackgroundColor(Color.GREEN);
					cmoRefreshButton.setText("Refresh ad");
				}
			}
			// The banner view is handed to insertBanner after loading has already been started
			// above.
			insertBanner(mMoPubBannerWrapper.getView());
		}

		// Play button width is the screen width minus both side margins; for example, 1080 px with
		// a 32 px margin gives 1016 px.
		int sideMargin = (int) getResources().getDimension(R.dimen.qk_side_margin);
		int width = screenWidth;
		width -= ((2* sideMargin));

		playButton = NewGameTableUserActivity.createPlayButton(this, width);
		addPlayButtonLifelineNotification();

		listView = (ListView) findViewById(R.id.list);
		// Only the your-turn adapter gets the play button, so it appears in the first section.
		yourTurnGamesAdapter = new GameTableAdapter(getContext(), yourTurnGames, mUser);
		yourTurnGamesAdapter.setOnGameTableClickListener(gameTableClickListener);
		yourTurnGamesAdapter.setPlayButton(playButton);
		activeGamesAdapter = new GameTableAdapter(getContext(), activeGames, mUser);
		activeGamesAdapter.setQkHeaderView(new QkHeaderView(getContext(), R.string.games_waiting_for, (int) getResources().getDimension(R.dimen.qk_list_top_margin), true));
		activeGamesAdapter.setOnGameTableClickListener(gameTableClickListener);

		finishedGamesAdapter = new GameTableAdapter(getContext(), finishedGames, mUser);

		QkHeaderView qkHeaderView = new QkHeaderView(
				getContext(), 
				R.string.games_finished_games, 
				(int) getResources().getDimension(R.dimen.qk_list_top_margin), 
				true
				);
		qkHeaderView.setClearButton(onClearClickListener);
		finishedGamesAdapter.setQkHeaderView(qkHeaderView);
		finishedGamesAdapter.setOnGameTableClickListener(gameTableClickListener);
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe);

		// The order of addAdapter calls sets the section order: your turn, then games waiting on
		// others, then finished games with a clear button.
		mergeAdapter = new MergeListAdapter();
		mergeAdapter.addAdapter(yourTurnGamesAdapter);
		mergeAdapter.addAdapter(activeGamesAdapter);
		mergeAdapter.addAdapter(finishedGamesAdapter);

		
		LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoggedInView = vi.inflate(R.layout.logged_in_avatar_fragment, null, false);

		usernameText = (CustomFontTextView) mLoggedInView.findViewById(R.id.usernameText);
		cornerWrapper = (RelativeLayout) mLoggedInView.findViewById(R.id.cornerWrapper);

		userAvatar = (ImageView) mLoggedInView.findViewById(R.id.avatarImage);

		// For product 2 the logged-in label shows the user's tag line and the name is bold.
		if(ProductHelper.getProduct(this) == 2){
			((TextView)mLoggedInView.findViewById(R.id.loggedInAsText)).setText(mUser.getTagLine());
			usernameText.setTypeface(usernameText.getTypeface(), Typeface.BOLD);
		}

		// Footer view. Products other than 2 get the Facebook and Twitter buttons, which open the
		// backend link with a redirect query in a browser; product 2 gets the company logo
		// instead.
		ViewGroup feoMedieView = (ViewGroup) vi.inflate(R.layout.brisatra_banner, null, false);
		ImageView gameTableFacebookButton = (ImageView)feoMedieView.findViewById(R.id.gametable_facebook_button);
		ImageView gameTableTwitterButton =(ImageView)feoMedieView.findViewById(R.id.gametable_twitter_button);

		if(ProductHelper.getProduct(this) != 2) {

			String facebookDesc = getResources().getString(R.string.facebook_desc);
			gameTableFacebookButton.setContentDescription(facebookDesc);
			String twitterDesc = getResources().getString(R.string.twitter_desc);
			gameTableTwitterButton.setContentDescription(twitterDesc);

			gameTableFacebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String backendLink = ProductHelper.getBackendLink(GameTableActivity.this);
					String link = String.format("%s/?redirect=facebook",  backendLink);

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(link));
					startActivity(i);
				}
			});

			gameTableTwitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String backendLink = ProductHelper.getBackendLink(GameTableActivity.this);
					String link = String.format("%s/?redirect=twitter", backendLink);

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(link));
					startActivity(i);
				}
			});
		} else {
			gameTableFacebookButton.setVisibility(View.GONE);
			gameTableTwitterButton.setVisibility(View.GONE);

			// Both buttons are hidden and then removed from the footer, and the logo width is
			// capped to the width of the bundled logo drawable.
			feoMedieView.removeView(gameTableFacebookButton);
			feoMedieView.removeView(gameTableTwitterButton);

			QkEnterpriseConfigurationHelper instance = QkEnterpriseConfigurationHelper.getInstance(this);
			ImageView target = (ImageView) feoMedieView.findViewById(R.id.imageView1);

			instance.loadCompanyLogo(this, target, false);
			target.setMaxWidth(FeoGraphicsHelper.getWidth(this, R.drawable.gametable_feo_logo_bottom));
		}
	
		CustomFontTextView version = (CustomFontTextView) feoMedieView.findViewById(R.id.version);
		// The version label is half transparent and gets the app's versionName appended. If the
		// package lookup fails it gets " ?", and staging builds show it large and red.
		ViewHelper.setAlpha(version, 0.5f);

		try {
			String packageName = getPackageName();
			PackageInfo pinfo = getPackageManager().getPackageInfo(packageName, 0);
			String versionName = pinfo.versionName;
			version.setText(version.getText() + " " + versionName);

			if(ProductHelper.isStaging(this)) {
				version.setTextColor(Color.RED);
				version.setShadowLayer(1, 2, 2, Color.WHITE);
				version.setTextSize(30);
			}
		} catch (PackageManager.NameNotFoundException e) {
			version.setText(version.getText() + " ?");
		}

		// The footer and both headers are added before setAdapter, because ListView on versions
		// before KitKat rejects headers added later. The logged-in view comes first and the TV
		// wrapper second, so list positions 0 and 1 are headers.
		listView.addFooterView(feoMedieView);

		tvViewWrapper = new LinearLayout(this);
		listView.addHeaderView(mLoggedInView);
		listView.addHeaderView(tvViewWrapper);
		listView.setAdapter(mergeAdapter);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundHandler.getInstance(activity).playSound(activity, 2);
				showNewGameActivity();
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onManualRefresh();
			}
		});
	}

	/**
	 * Every corner radius is 37dp; the array holds eight values, an x and y radius for each of the
	 * four corners. Tutorial 1 highlights the play button until it has been seen. Tutorial 3 needs
	 * tutorial 1 seen, itself unseen, and yourTurnGames.size() above 1. divideGames always adds
	 * one spacer cell, so that means at least one real MY_TURN game.
	 */
	private void initTutorial() {
		int radiusDimension = DpHelper.dipsToIntPixels(37, getContext());
		int[] corners = new int[]{
				radiusDimension, radiusDimension, radiusDimension, radiusDimension,
				radiusDimension, radiusDimension, radiusDimension, radiusDimension
		};

		if (!TutorialView.isSeen(getContext(), 20, TutorialGameTable1.SEEN_TIME)) {
			tutorialGameTable1 = new TutorialGameTable1(getContext(), false, null);

			tutorialGameTable1.addTargetView(new TutorialTarget(
					playButton,
					TutorialTarget.TargetViewType.ROUNDED_RECT,
					corners
			));

			tutorialGameTable1.insert();
			tutorialGameTable1.show();
			tutorialGameTable1.step();
		}

		boolean shouldShowGameTable3 = TutorialView.isSeen(getContext(), 20, TutorialGameTable1.SEEN_TIME)
				&& !TutorialView.isSeen(getContext(), 23, TutorialGameTable3.SEEN_TIME)
				&& yourTurnGames.size() > 1;
		
		if (shouldShowGameTable3) {
			tutorialGameTable3 = new TutorialGameTable3(getContext(), false, null);
			tutorialGameTable3.insert();
			
			// Waits for the next layout so row views exist, and removes itself so it runs only
			// once. With two or fewer children only the headers are on screen and the tutorial is
			// dropped. Otherwise child 3, the row after the first list row, is targeted once
			// mergeAdapter item 1 is confirmed to be a game cell. Showing it clears the guest
			// flag, so onResume no longer calls initTutorial.
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					if (listView.getChildCount() <= 2) {
						tutorialGameTable3.removeAndClear();
						tutorialGameTable3 = null;
						
					} else {
						View targetRow = listView.getChildAt(3);
						Object randomGame = mergeAdapter.getItem(1);
						if (!(randomGame instanceof GameTableCell)) {
							tutorialGameTable3.removeAndClear();
							tutorialGameTable3 = null;
							return;
						}

						tutorialGameTable3.addTargetView(new TutorialTarget(
								targetRow,
								TutorialTarget.TargetViewType.ROUNDED_RECT,
								corners
						));
						tutorialGameTable3.show();
						tutorialGameTable3.step();
						
						QkSettingsHelper.setIsGuestUser(GameTableActivity.this, false);

					}
				}
			});
		}
	}

	/**
	 * Does nothing while finishing. The dialog is created on the UI thread and the timeout is
	 * scheduled BANNER_LIMIT ms ahead.
	 */
	private void showBannerProgressDialog() {
		if(!isFinishing()) {
			String loading = getResources().getString(R.string.general_loading);
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = ProgressDialog.show(GameTableActivity.this, "", loading);
				}
			});
			handler.postDelayed(hideBannerRunnable, BANNER_LIMIT);
		}
	}

	/**
	 * Always posts to the main looper, so it can run from ad callbacks on any thread. Timeout and
	 * callback may both arrive; the later one finds the field null and only resets it.
	 */
	private void hideBannerProgressDialog() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		});
	}

	/**
	 * For each queued game that still wants its result shown, a dialog is opened; wins get a brag
	 * callback that reopens GameActivity with "brag" set to true and the chosen mode. The queue is
	 * then emptied, and the next divideGames refills it from games whose shouldShowResult is true.
	 */
	private void handleFinishedGames() {
		for(GameTableCell gc : finishedNotifyGames) {
			final QkGame game = gc.getQkGame();

			if(game.shouldShowResult()) {
				final GameFinishedDialog gameFinishedDialog;
				if(game.getGameResult() == GameResult.WIN) {
					BragCallback bragCallback = new BragCallback() {
						@Override
						public void brag(@BragActivity.BragMode int bragMode) {
							Intent gameIntent;

							gameIntent = new Intent(GameTableActivity.this, GameActivity.class);
							gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, game.getId());
							gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
							gameIntent.putExtra("brag", true);
							gameIntent.putExtra(BragActivity.KEY_BRAG_MODE, bragMode);

							startActivity(gameIntent);
						}
					};
					gameFinishedDialog = new GameFinishedDialog(this, game, mDatabaseHandler, mUser, bragCallback);
				} else {
					gameFinishedDialog = new GameFinishedDialog(this, game, mDatabaseHandler, mUser);
				}

				runOnUiThread(new Runnable() {
					public void run() {
						gameFinishedDialog.show();
					}
				});
			}
		}
		finishedNotifyGames.clear();
	}

	private void handleInviteGames() {

		for(GameTableCell gameCell : inviteNotifyGames) {
			final QkGame game = gameCell.getQkGame();

			// Invite games that fail the permission check are dropped from the queue without a
			// dialog.
			boolean valid = QkPermissionsHelper.checkInviteGamePermission(mDatabaseHandler, mUser, getContext(), game);

			if(valid) {
				final InviteDialog inviteDialog = new InviteDialog(this, game, mDatabaseHandler, this);
				// Each game id is shown at most once while its dialog is open, so repeated
				// refreshes do not stack invite dialogs. The id is released in inviteDialogDismissed.
				if(!showingInviteDialogs.contains(game.getId())) {
					showingInviteDialogs.add(game.getId());
					runOnUiThread(new Runnable() {
						public void run() {
							inviteDialog.show();
						}
					});
				}
			}
		}
		inviteNotifyGames.clear();
	}

	/**
	 * All five lists are sorted with the same comparator, which also sets the order in which
	 * popups appear. Only the three displayed adapters are notified.
	 */
	private void refreshListData() {
		Collections.sort(yourTurnGames, new SortByGameStateComparator());
		Collections.sort(activeGames, new SortByGameStateComparator());
		Collections.sort(finishedGames, new SortByGameStateComparator());
		Collections.sort(finishedNotifyGames, new SortByGameStateComparator());
		Collections.sort(inviteNotifyGames, new SortByGameStateComparator());
		yourTurnGamesAdapter.notifyDataSetChanged();
		activeGamesAdapter.notifyDataSetChanged();
		finishedGamesAdapter.notifyDataSetChanged();
	}

	/**
	 * The no-argument form reloads without dialogs; it is used after an accepted invitation and
	 * after clearing games.
	 */
	private void updateWithGamesFromLocalDb() {
		updateWithGamesFromLocalDb(false);
	}

	private void updateWithGamesFromLocalDb(boolean showAlerts) {
		games = mDatabaseHandler.getGames(mUser);
		updateViewWithGames(games, showAlerts);
	}

	/**
	 * Clears all five lists and buckets each game by state. WAITING_ACCEPT games do not get their
	 * own row: they are counted into one summary cell added to activeGames, so three waiting games
	 * give one cell holding 3 and three users. shouldShowResult is checked separately from state,
	 * so a game can be both listed and queued for a dialog.
	 */
	private void divideGames(){
		yourTurnGames.clear();
		activeGames.clear();
		inviteNotifyGames.clear();
		finishedGames.clear();
		finishedNotifyGames.clear();

		// The recently challenged id is read and then reset, so the add-friend question is asked
		// at most once per challenge.
		long recentlyChallengedId = QkSettingsHelper.getRecentlyChallengedUser(this);
		QkSettingsHelper.setRecentlyChallengedUser(this, null);

		User addFriendUser = null;

		int w = 0;
		ArrayList<User> waitingUsers = new ArrayList<>();

		for(QkGame game : games) {
			switch(game.getGameState()) {
				case MY_TURN:
					yourTurnGames.add(new GameTableCell(game));
					break;
				case OPPONENT_TURN:
					activeGames.add(new GameTableCell(game));
					break;
				case INVITE:
					inviteNotifyGames.add(new GameTableCell(game));
					break;
				case FINISHED:
					finishedGames.add(new GameTableCell(game));
					break;
				case WAITING_ACCEPT:
					w++;

					User oppUser = game.getOpponent();
					waitingUsers.add(oppUser);

					if(oppUser.getId() == recentlyChallengedId) {
						addFriendUser = oppUser;
					}

					break;
			}

			if (game.shouldShowResult()) {
				finishedNotifyGames.add(new GameTableCell(game));
			}
		}

		if(w > 0) {
			activeGames.add(new GameTableCell(w, waitingUsers));
		}

		// Always added, even when there are no games. It is also sorted in refreshListData, so the
		// comparator decides where it ends up.
		yourTurnGames.add(new GameTableCell()); // Dummy for spacing with you play button

		if(addFriendUser != null) {
			askFriend(addFriendUser);
		}
	}

	/**
	 * Nothing happens when the user is already a friend. Yes logs a find-opponent friend event and
	 * then runs the add-friend permission check.
	 */
	private void askFriend(final User addFriendUser) {

		if(!mDatabaseHandler.isFriend(mUser.getId(), addFriendUser.getId())) {
			new CustomDialog.Builder(this)
					.withTitle(R.string.add_friend_desc)
					.withText(String.format(getString(R.string.games_add_friend), addFriendUser.getName()))
					.addButton(0, getString(android.R.string.yes), new View.OnClickListener() {
						@Override
						public void onClick(@NonNull View v) {
							FbEventsHelper.addedFriend(logger, qkSettingsHelper, FbEventsHelper.AddedFriendValues.FIND_OPPONENT_ASK);
							QkPermissionsHelper.checkAddFriendPermissions(mDatabaseHandler , mUser, addFriendUser, activity);
						}
					}, true, false)
					.addButton(1, getString(android.R.string.no), null, true, false)
					.build()
					.show();
		}
	}

	/**
	 * A null list becomes an empty one, so divideGames and clearGames can always iterate. Order:
	 * divide, sort and notify, then the optional dialogs, then rebuild the action button from the
	 * current settings.
	 */
	private void updateViewWithGames(List<QkGame> games, boolean showAlertViews) {
		this.games = games != null ? games : new ArrayList<QkGame>();
		divideGames();
		refreshListData();
		if (showAlertViews) {
			handleInviteGames();
			handleFinishedGames();
		}
		addActionButton();
	}
	
	private Activity getContext() {
		return this;
	}

	/**
	 * Returns at once while a refresh is in progress. Otherwise it syncs purchases, turns on the
	 * spinner, marks the shared handler as refreshing and requests active games, passing type
	 * through as given.
	 */
	private void refreshGames(String type) {

		if(!QkRefreshGametableHelper.getHandler().isRefreshing()) {

			QkIapHelper.syncPurchasesToServer(this, mDatabaseHandler, null, null);

			swipeRefreshLayout.setRefreshing(true);
			QkRefreshGametableHelper.getHandler().setRefreshing();

			QkApiWrapper.getInstance(this).getActiveGames(type).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

				// Carries the popup flag from onApiSuccess to onFinish; it stays false when the
				// call fails or the body is null.
				private boolean mShouldShowFacebookPopup = false;

				@Override
				protected void onApiSuccess(JSONObject responseBody) {

					if (responseBody != null) {
						// optBoolean yields false when the key is missing.
						mShouldShowFacebookPopup = responseBody.optBoolean("show_fb_popup");

						QkSettingsHelper.clearGameRefreshID(mContext);
						QkGameIdTuple gt = QkGaeJsonHelper.saveUserRequestActiveGames(GameTableActivity.this, responseBody, mDatabaseHandler);
						User user = mDatabaseHandler.getUser(gt.getUid());
						List<QkGame> games = gt.getGames();

						// mUser is replaced only when the saved uid resolves to a user, so a
						// failed lookup keeps the previous user.
						if (user != null) {
							mUser = user;
						}

						reloadSettings();
						QkGcmListenerService.clearNotifications(GameTableActivity.this.getContext());
						updateViewWithGames(games, true);
						QkSettingsHelper.handleSuccessfullGamesReload(mContext);
					}
				}

				// Runs after success or failure, so the spinner always stops. The Facebook popup
				// opens only if the server asked for it and no tutorial bubble is showing.
				@Override
				public void onFinish() {
					super.onFinish();
					swipeRefreshLayout.setRefreshing(false);
					if(mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) showFacebookFriendsOnLoginPopup();
				}
			});
		}

	}
	
	private void onResumeRefresh(){
		// 10 * 60 * 1000 = 600000, a fixed interval rather than one of the settings-based limits.
		final long fullRefreshInterval = 10 * 60 * 1000;
		boolean fullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, fullRefreshInterval);
		boolean refreshState = QkSettingsHelper.hasGamesToRefresh(this);
		
		// First match wins: a full refresh when the interval has passed, else "_p" when
		// shouldRefreshGames, else a targeted refresh when ids are pending. If none hold, no
		// request is made.
		if(fullRefresh){
			refreshGames("_t");
		} else if(QkSettingsHelper.shouldRefreshGames(this)){
			refreshGames("_p");
		} else if(refreshState){
			refreshGamesInList();
		}
		
		// Update tagLine
        if(ProductHelper.getProduct(this) == 2){
            mUser = mDatabaseHandler.getUser(mUser.getId());
            TextView tagLine = (TextView)mLoggedInView.findViewById(R.id.loggedInAsText);
            tagLine.setText(mUser.getTagLine());
        }
	}	

	/**
	 * Same order as the resume refresh but with autoRefreshLimit. The last branch is
	 * unconditional; refreshGamesInList makes no request when no id list is stored.
	 */
	private void onPushRefresh(){
		final long limit = autoRefreshLimit;
		boolean fullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, limit);

		if(fullRefresh){
			refreshGames("_pt");
		} else if(QkSettingsHelper.shouldRefreshGames(this)){
			refreshGames("_p");
		} else{
			refreshGamesInList();
		}
	}

	/**
	 * With no full refresh due and no pending ids, no request is made: the helper's progress
	 * dialog is shown and the swipe spinner is turned off.
	 */
	private void onManualRefresh() {
		final long limit = manualRefreshLimit;
		
		boolean fullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, limit);
		boolean refreshState = QkSettingsHelper.hasGamesToRefresh(this);

		if(fullRefresh){
			refreshGames("_m");
		} else if(refreshState){
			refreshGamesInList();
		} else {
			FeoGraphicsHelper.showProgressDialog(getContext());
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Fetches only the games whose ids are stored. When the id list is null there is no request,
	 * but notifications are still cleared whenever no refresh is running. On success, games and
	 * coins are saved, the list is rebuilt from the database with dialogs, and the stored ids are
	 * cleared.
	 */
	private void refreshGamesInList(){
		if(!QkRefreshGametableHelper.getHandler().isRefreshing()) {

			Context context = getContext();
			JSONArray ids = QkSettingsHelper.getGameRefreshList(context);
			if(ids != null){
				swipeRefreshLayout.setRefreshing(true);
				QkRefreshGametableHelper.getHandler().setRefreshing();

				QkApiWrapper.getInstance(this).getGames(ids).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

					@Override
					protected void onApiSuccess(JSONObject responseBody) {

						QkGaeJsonHelper.saveGames(GameTableActivity.this, responseBody.optJSONArray("games"), mUser, mDatabaseHandler);
						QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), mUser, mDatabaseHandler);
						updateWithGamesFromLocalDb(true);
						QkSettingsHelper.clearGameRefreshID(GameTableActivity.this.getContext());
					}

					@Override
					protected void onFinish() {
						super.onFinish();
						swipeRefreshLayout.setRefreshing(false);
					}
				});
			}
			QkGcmListenerService.clearNotifications(context);
		}
	}

	/**
	 * Each of these screens gets the current user id under KEY_USER_ID.
	 */
	private void showNewGameActivity() {
		Intent newGameIntent = new Intent(this, NewGameActivity.class);
		newGameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(newGameIntent);
	}

	private void showSettingsActivity() {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(settingsIntent);
	}

	private void showStatisticsActivity() {
		Intent statisticsIntent = new Intent(this, StatisticsMenuActivity.class);
		statisticsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(statisticsIntent);
	}
	
	/**
	 * Buttons are passed in this order: refresh (not for product 2), statistics, settings. When a
	 * CQM or WIQ notification is due, settings is replaced by a wrapper carrying a badge, and the
	 * content description is set afterwards so the wrapper receives it.
	 */
	@Override
	public void initActionBar() {
		ImageView statisticsBtn = new ImageView(this);
		statisticsBtn.setImageResource(R.drawable.gametable_stats_selector);

		String statsString = getResources().getString(R.string.stats_stats);
		statisticsBtn.setContentDescription(statsString);

		ImageView settingsBtn = new ImageView(this);
		settingsBtn.setImageResource(R.drawable.gametable_settings_selector);
		String settingsString = getResources().getString(R.string.settings_desc);

		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingsActivity();
			}
		});

		statisticsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatisticsActivity();
			}
		});

		if (QkSettingsHelper.shouldShowNewCqmNotification(this)
				|| QkSettingsHelper.shouldShowNewWiqNotification(this)) {
			settingsBtn = new ImageViewNotificationWrapperHack(this, settingsBtn);
			((ImageViewNotificationWrapperHack) settingsBtn).addNotification();
		}

		settingsBtn.setContentDescription(settingsString);
		ArrayList<ImageView> buttons = new ArrayList<>();


		if(ProductHelper.getProduct(this) != 2) {
			ImageView refreshBtn = new ImageView(this);
			refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);

			String refreshString = getResources().getString(R.string.refresh_desc);
			refreshBtn.setContentDescription(refreshString);

			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onManualRefresh();
				}
			});
			buttons.add(refreshBtn);
		}

		buttons.add(statisticsBtn);
		buttons.add(settingsBtn);

		generateActionBar(buttons);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the Facebook popup only when one has been created.
		if (mFacebookPopupDelegator != null) mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The game-table action always requests active games with "_p". The games action goes through
	 * onPushRefresh, which may choose a full or a targeted refresh instead.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(REFRESH_GAMETABLE_INTENT)){
				refreshGames("_p");
			} else if(intent.getAction().equals(REFRESH_GAMES_INTENT)){
				onPushRefresh();
			}
		}
	}

	@Override
	public void invitationAccepted() {
		// The accepted game is already in the database, so a local reload without dialogs is
		// enough.
		updateWithGamesFromLocalDb();
	}

	@Override
	public void clearGames() {
		// Every FINISHED game in the current list is marked cleared in the database, then the list
		// is rebuilt from the database.
		for(QkGame game : games) {
			if(game.getGameState() == GameState.FINISHED) {
				mDatabaseHandler.setGameAsCleared(game);
			}
		}
		updateWithGamesFromLocalDb();
	}

	@Override
	public void inviteDialogDismissed(long gameId) {
		// Long.valueOf makes this call remove(Object) and not remove(int index), which would treat
		// the id as a position.
		showingInviteDialogs.remove(Long.valueOf(gameId));
	}

	/**
	 * Asks for confirmation before leaving the app. Yes hands the user id and TV token to
	 * TvHelper.openItvApp.
	 */
	private void openTVView(){
		new CustomDialog.Builder(this)
				.withTitle(R.string.itv_allow_tv_login_title)
				.withText(R.string.itv_leaving_app_mess)
				.addButton(0, getString(android.R.string.yes), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View v) {
						TvHelper.openItvApp(GameTableActivity.this, mUser.getId(), mUser.getTvToken());
					}
				},
				true, false)
				.addButton(1, getString(android.R.string.no), null, true, false)
				.build()
				.show();
	}

	@Override
	public void onTvClick(){
		// With a stored TV token the dialog opens at once. Otherwise a TV user is created on the
		// server, the reply is saved, mUser is reloaded by the returned uid and then the dialog
		// opens.
		if(mUser.getTvToken() != null){
			openTVView();
		} else {
			QkApiWrapper.getInstance(this).createTvUser().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
				@Override
				protected void onApiSuccess(JSONObject responseBody) {
					long uid = QkGaeJsonHelper.saveUserRequest(GameTableActivity.this, responseBody, mDatabaseHandler);
					mUser = mDatabaseHandler.getUser(uid);
					openTVView();
				}
			});
		}
	}

	@Override
	public void onURLClick(){
		// Read from the settings at click time. URLs starting with "market" go to an ACTION_VIEW
		// intent; anything else opens in QkWebActivity under "KEY_URL".
		String url = qkSettings.getCornerURL();
		Intent cornerIntent;

		if (url.startsWith("market")) {
			cornerIntent = new Intent(Intent.ACTION_VIEW);
			cornerIntent.setData(Uri.parse(url));
		} else {
			cornerIntent = new Intent(this, QkWebActivity.class);
			cornerIntent.putExtra("KEY_URL", url);
		}

		startActivity(cornerIntent);
	}
	
	private void showFacebookFriendsOnLoginPopup() {
		// A new delegate is created on each call and replaces the previous one in the field.
		mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, mUser.getId());
		mFacebookPopupDelegator.showIfShould(this);
	}

	/**
	 * Moves the given ImageView into a new FrameLayout so a badge can be layered over it. The
	 * original image and the badge live in the public frameLayout field, not in this view.
	 */
	public static class ImageViewNotificationWrapperHack extends ImageView {
		public ImageView imageView;
		public FrameLayout frameLayout;

		public ImageViewNotificationWrapperHack(Context context, ImageView imageView) {
			super(context);
			this.imageView = imageView;

			frameLayout = new FrameLayout(context);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			frameLayout.addView(imageView, lp);
		}

		public void addNotification() {
			// The badge sits at the frame's top right with 2dp top and 4dp right margins.
			NotificationView playNotification = new NotificationView(getContext(), true);
			FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			nlp.gravity = Gravity.TOP | Gravity.RIGHT;

			int top = DpHelper.asIntPixels(2, getContext());
			int right = DpHelper.asIntPixels(4, getContext());

			nlp.setMargins(0, top, right, 0);
			frameLayout.addView(playNotification, nlp);
		}
	}
}
