/*
 * Hosts one game. The game is read from the local database and fetched from the server when it has
 * no questions or its first question set is a three-question test set; then one full-screen view
 * at a time is swapped into a LinearLayout content root. viewAnimatedOffScreen, called with the
 * view that left, moves the flow from the status view to category choice (when the game asks for
 * it) or straight to the answer view, and from there back through updateGame to the status view.
 * Push broadcasts refresh at once on the status screen, or else set shouldRefresh for later. Ads,
 * a premium popup with a countdown, purchase callbacks and the chat and brag launches all work on
 * the shared game, user and dbHandler state.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.BellemexPermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.InterstitialWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;

public class GameActivity extends QkBackgroundActivity implements GameActivityActionListner, BragCallback,
		QkIapHelper.IabListener {

	// MOPUB ADVERTISEMENT:
	TextView mAdLogView;
	/**
	 * Incremented in onInterstitialShown. While it is under 6, a dismissed interstitial is
	 * destroyed and nulled so the next loadInterstitial builds a new one; from the sixth showing
	 * on, the dismissed wrapper is kept, and outside cmo mode loadInterstitial then loads nothing
	 * new.
	 */
	int nShownInterstitals;

	/**
	 * Both frequencies are chances in [0, 1] compared against Random.nextDouble() in showPopup,
	 * and both are reread from settings by reloadSettings. For example, 0.3 shows a ready
	 * interstitial on about 30% of finished rounds.
	 */
	private double splashFrequency;
	private double lifelineAdFrequency;
	private AbstractMoPubInterstitialWrapper mInterstitialWrapper;
	private AbstractMoPubViewWrapper mMoPubBannerWrapper;
	/**
	 * Root view passed to setContentView; setAsCurrentView empties it and adds exactly one child,
	 * so it always holds the current screen only.
	 */
	private ViewGroup currentViewGroup;
	/**
	 * Read from the intent and consumed once, after the first layout of a status view, which then
	 * calls brag with mBragMode.
	 */
	private boolean wantsToBrag;
	private int mBragMode;

	/**
	 * The three ids below are set both as currentViewId and as the views' own ids, so
	 * viewAnimatedOffScreen can switch on v.getId(). They stay final with literal values so they
	 * count as constants for the case labels.
	 */
	private int currentViewId;
	private final int chooseViewId = 500;
	private final int gameStatusViewId = 600;
	private final int answerQuestionViewId = 700;

	private Handler handler;
	private DatabaseHandler dbHandler;
	private PopupWindow popupWindow;
	private QkSettingsHelper qkSettings;
	/**
	 * Length in ms of each countdown step on the popup's No button; for example, 2.5 settings
	 * seconds gives 2500.
	 */
	private int feoMillis;

	/**
	 * isTestQuestionGame only inspects the first question set when it holds exactly this many
	 * questions.
	 */
	private static final int QUESTION_AMOUNT = 3;
	/**
	 * lastRefreshTime of 0 means no manual reload yet; refreshLimit is the minimum gap in ms
	 * between manual reloads, and its 10000 default is replaced by reloadSettings in onCreate.
	 */
	private long lastRefreshTime = 0;
	private long refreshLimit = 10000;
	/**
	 * Set by DataUpdateReceiver: true for a REFRESH_GAMES push (listed games only), false for
	 * REFRESH_GAMETABLE (whole table).
	 */
	private boolean isShortPush;
	/**
	 * Set when a push arrives while a non-status view is showing; onResume and updateGame's
	 * onFinish act on it, and each successful reload clears it.
	 */
	private boolean shouldRefresh;

	/**
	 * At most one of these three is non-null at a time, because setAsCurrentView clears all of
	 * them before the caller assigns the new one; the forwarding methods below therefore
	 * null-check each.
	 */
	private AnswerQuestionView ansView;
	private GameStatusView statusView;
	private CleanableView chooseCategoryView;

	private QkGame game;

	private User user;

	private ChatButton chatBtn;
	private SwipeRefreshLayout swipeRefreshLayout;

	public static final String KEY_OPPONENT_ID = "opponent_id";
	public static final String KEY_BRAG = "brag";
	/**
	 * Not final; onCreate reads ids under DatabaseHandler's keys, while KEY_GAME_ID is what
	 * openChatActivity puts on the chat intent.
	 */
	public static String KEY_GAME_ID = "KEY_GAME_ID";
	public static String KEY_USER_ID = "KEY_USER_ID";

	/**
	 * Created lazily once and reused, registered on every onResume and unregistered on every
	 * onPause, so pushes are only handled while the activity is in front.
	 */
	private DataUpdateReceiver dataUpdateReceiver;

	@Override
	protected void onResume() {
		super.onResume();

		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		// The chat button click clears the game's unread flag before opening chat, so returning
		// here refreshes the button's mark from that flag.
		updateChatBtnState();
		IntentFilter intentFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
		intentFilter.addAction("se.brisatra.quizkampen.REFRESH_GAMES");
		registerReceiver(dataUpdateReceiver, intentFilter);

		// Only reloads if a push set the flag and the status view is current; on another screen
		// the flag waits for updateGame's onFinish.
		if (shouldRefresh && currentViewId == gameStatusViewId) {
			updateActiveGames(false, "_p");
		}
		// When checkVersion returns true the app is restarted through startApp and this activity
		// finishes, even though the rest of onResume has already run.
		boolean installed = QkSettingsHelper.checkVersion(this);
		if (installed) {
			QkSettingsHelper.startApp(this);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dataUpdateReceiver != null) {
			unregisterReceiver(dataUpdateReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		// Ad wrappers are destroyed and child views cleared before super; the IAP helper and the
		// database close after it.
		if (mMoPubBannerWrapper != null) {
			mMoPubBannerWrapper.destroy();
		}
		if (mInterstitialWrapper != null) {
			mInterstitialWrapper.destroy();
		}
		clearUpViews();
		super.onDestroy();
		qkIapHelper.close();
		dbHandler.close();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Created on the UI thread, so posts from the popup countdown thread and from
		// viewAnimatedOffScreen run on the UI thread.
		handler = new Handler();
		dbHandler = new DatabaseHandler(this);

		// Built before any view, since GameStatusView and AnswerQuestionView both take the helper
		// in their constructors.
		qkIapHelper = new QkIapHelper(this, dbHandler, this.getPubKey(), this);

		// Must run before the views are created; they receive qkSettings, and the popup relies on
		// feoMillis.
		reloadSettings();

		// Both ids default to 0 when the extra is missing.
		long gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
		long userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		wantsToBrag = getIntent().getBooleanExtra(KEY_BRAG, false);
		mBragMode = getIntent().getIntExtra(BragActivity.KEY_BRAG_MODE, BragActivity.BRAG_MODE_CLASSIC);

		dbHandler.updateUnsyncedCoinsCache(userId); // refresh the cached coin balance before reading the user

		user = dbHandler.getUser(userId);

		currentViewGroup = new LinearLayout(this);
		currentViewGroup.setId(android.R.id.content);
		setContentView(currentViewGroup);

		// Sets game from the database synchronously, so the FINISHED check below sees the stored
		// state even while a server load is still in flight.
		loadGameOnStart(gameId);
		initBanner();

		if(QkHelper.isCmo()) addCmoControls();

		if (game.getGameState() == GameState.FINISHED) {
			// This activity is passed as the brag callback only for a win; for any other result
			// the dialog gets null.
			new GameFinishedDialog(getContext(), this.game, dbHandler, user,
					game.getGameResult() == GameResult.WIN ? this : null).show();
		}
	}

	/**
	 * Called from onCreate and after every successful active-games reload. feoMillis truncates:
	 * 0.4 s becomes 400 ms, 0.0004 s becomes 0.
	 */
	private void reloadSettings() {
		qkSettings = dbHandler.getSettings();
		refreshLimit = qkSettings.getRefreshFrequency();
		autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
		splashFrequency = qkSettings.getSplashFrequency();
		lifelineAdFrequency = qkSettings.getLifelineAdFrequency();
		feoMillis = (int) (1000 * qkSettings.getFeoSeconds());
	}

	private void initBanner() {
		// The banner is only created and loaded here; its view is attached later inside the
		// popup's banner_wrapper by initiatePopupWindow.
		if (QkSettingsHelper.shouldShowAds(this, user)) {
			mMoPubBannerWrapper = new MoPubViewWrapper(this);
			String adUnitId = getString(QkHelper.isCmo() ? R.string.mopub_banner_id_android_cmo :
					R.string.mopub_banner_id_android);
			mMoPubBannerWrapper.setAdUnitId(adUnitId);
			mMoPubBannerWrapper.loadAd();
		}
	}


	@SuppressLint("SetTextI18n")
	private void addCmoControls() {
		// Create a vertical LinearLayout to hold everything
		LinearLayout allThings = new LinearLayout(this);
		allThings.setId(R.id.cmo_controls); // removed again in viewAnimatedOffScreen
		allThings.setOrientation(LinearLayout.VERTICAL);

		/*
		 * Next we'll create a couple of buttons and a TextView to hold the
		 * content.
		 */
		Button showButton = new Button(this);
		Button loadButton = new Button(this);
		ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(100f, this));

		showButton.setBackgroundColor(Color.GREEN);
		showButton.setText("Show interstitial");

		// Create a TextView to contain logging display at the bottom of the main
		// layout.
		mAdLogView = new TextView(this);
		mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
		mAdLogView.setBackgroundColor(Color.WHITE);
		mAdLogView.setTextColor(Color.BLACK);
		mAdLogView.setTextSize(12.0f);
		mAdLogView.setVerticalScrollBarEnabled(true);
		mAdLogView.setGravity(Gravity.BOTTOM);
		mAdLogView.setPadding(12, 0, 12, 0); // Add some left and right padding
		// Starts the log with the last report of an existing wrapper; the load and failure
		// listeners append to it later.
		mAdLogView.setText(mInterstitialWrapper == null ? "" : mInterstitialWrapper.getLastReport());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mAdLogView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Every text change fades the log to transparent over 500 ms and then back in
					// over 500 ms.
					mAdLogView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(@NonNull Animator animation) {
						}

						@Override
						public void onAnimationEnd(@NonNull Animator animation) {
							mAdLogView.animate().setListener(null).alpha(1).setDuration(500).start(); // the listener goes, or its end starts this again forever
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					}).start();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			showButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInterstitialWrapper != null) {
						mInterstitialWrapper.show();
					} else {
						Toast.makeText(GameActivity.this, "There's no interstitial loaded", Toast.LENGTH_LONG).show();
					}
				}

			});

			loadButton.setBackgroundColor(Color.BLUE);
			loadButton.setText("Load interstitial");

			loadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadInterstitial();
				}
			});

			// Add everything to allThings and then add allThings to the content view.
			allThings.addView(loadButton, buttonLayoutParams);
			allThings.addView(showButton, buttonLayoutParams);
			allThings.addView(mAdLogView, textViewLayoutParams);

			// The height is 650 raw pixels, not dp, unlike the buttons, which go through DpHelper.
			parent.addView(allThings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 650));
		}
	}

	private void loadInterstitial() {
		// Outside cmo mode an existing wrapper is reused and nothing is reloaded. In cmo mode a
		// new wrapper is built on every call, and the one it replaces is destroyed.
		if (mInterstitialWrapper == null || QkHelper.isCmo()) {
			if (mInterstitialWrapper != null) {
				mInterstitialWrapper.destroy();
			}
			String interstitialAdUnitId = getString(QkHelper.isCmo() ? R.string.mopub_fullscreen_id_android_cmo :
					R.string.mopub_fullscreen_id_android);
			mInterstitialWrapper = new MoPubInterstitialWrapper(this, interstitialAdUnitId);

			mInterstitialWrapper.setInterstitialAdListener(new InterstitialWrapperAdListener() {
				@Override
				protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
					// Restores the regular screen that showAnswerQuestionView may have switched to
					// full screen on devices where isKindleFire() is true.
					handleKindle();
					if (nShownInterstitals < 6) {
						mInterstitialWrapper.destroy();
						mInterstitialWrapper = null;
					}
				}

				@Override
				protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
					// mAdLogView exists only after addCmoControls, so these log lines only appear
					// in cmo mode.
					if (mAdLogView != null) {
						mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date())
								+ " SUCCESSFUL INTERSTITIAL LOAD:\n" + interstitialWrapper.getLastReport());
					}
				}

				@Override
				protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
					Log.i("INTERSTITIAL SHOWN", interstitialWrapper.getDelegate().getClass().getCanonicalName());
					nShownInterstitals++;
				}

				@Override
				protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper,
													@NonNull MoPubErrorCodeWrapper errorCode) {
					super.onInterstitialFailed(interstitialWrapper, errorCode);
					Log.e("INTERSTITIAL FAILED", String.valueOf(errorCode.getCode()));
					if (mAdLogView != null) {
						mAdLogView.append("\n\n"
								+ new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date())
								+ " INTERSTITIAL FAILED TO LOAD: "
								+ errorCode.getCode().name());
					}
				}
			});


			// Screen size in pixels is handed to the ad wrapper as local extras before the load.
			Map<String, Object> extras = new HashMap<>();
			extras.put("screenWidth", screenWidth);
			extras.put("screenHeight", screenHeight);
			mInterstitialWrapper.setLocalExtras(extras);
			// The load is asynchronous; showPopup only shows the interstitial once isReady()
			// reports true, otherwise it falls back to the premium popup.
			mInterstitialWrapper.load();
		}
	}

	/**
	 * Walks the tree depth-first, detaching each background drawable's callback, then empties
	 * every ViewGroup except AdapterViews, whose removeAllViews throws
	 * UnsupportedOperationException. Applied to currentViewGroup, this also empties the root so
	 * the next screen can be added.
	 */
	private void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	private void openChatActivity() {
		// Open the chat activity and send along the opponent ID.
		Intent chatIntent = new Intent(this, ChatActivity.class);
		// The opponent id goes under this class's KEY_OPPONENT_ID and the user id under
		// DatabaseHandler's key, so ChatActivity must read those same constants.
		chatIntent.putExtra(KEY_OPPONENT_ID, game.getOpponent().getId());
		chatIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
		chatIntent.putExtra(KEY_GAME_ID, game.getId());

		startActivity(chatIntent);
	}

	@Override
	public void initActionBar() {
		chatBtn = new ChatButton(this);
		updateChatBtnState();
		// The click first fetches messages and only opens chat on success: messages are saved,
		// marked read, the game's unread flag cleared and saved, then ChatActivity starts. On an
		// API error chat does not open.
		chatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QkApiWrapper.getInstance(GameActivity.this).getMessages()
						.enqueue(new QkErrorAgnosticCallback(GameActivity.this) {
							@Override
							protected void onApiSuccess(JSONObject responseBody) {
								QkGaeJsonHelper.saveMessages(responseBody, dbHandler);
								dbHandler.updateUnreadMessages(user.getId(), game.getOpponent().getId());
								game.setHaveUnreadMessages(false);
								saveCurrentGame();
								openChatActivity();
							}
						});
			}
		});
		// Hidden for non-human opponents but still added to the bar below.
		if (game.getOpponent().isNotHuman()) {
			chatBtn.setVisibility(View.GONE);
		}

		ImageView storeBtn = new ImageView(this);
		storeBtn.setImageResource(R.drawable.actionbar_shop_selector);
		storeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusView != null)
					statusView.openCoinsStore();
			}
		});

		List<ImageView> buttons = new ArrayList<>();
		// The refresh button is added for any product other than 2; the bar order is refresh,
		// store, chat.
		if (ProductHelper.getProduct(this) != 2) {
			String refreshString = getResources().getString(
					R.string.refresh_desc);
			ImageView refreshBtn = new ImageView(this);
			refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);
			refreshBtn.setContentDescription(refreshString);
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onManualReload();
				}
			});

			buttons.add(refreshBtn);
		}
		// The store button only appears in lifelines mode when isFulmium is false; it opens the
		// status view's coin store, so it does nothing while another view is showing.
		if (game.getMode() == QkGame.GAME_MODE_LIFELINES && !ProductHelper.isFulmium(this)) {
			buttons.add(storeBtn);
		}
		buttons.add(chatBtn);
		generateActionBar(buttons);
	}

	/**
	 * Reached after a local load, a server load, or the OK of a load-error dialog when questions
	 * existed. A test-question game finishes the activity instead of showing anything.
	 */
	private void gameLoaded() {
		if (isTestQuestionGame()) {
			supportFinishAfterTransition();
		} else {
			if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
				SoundHandler.getInstance(this).initLifelineSounds();
			}
			shouldRefresh = false;
			showGameStatusView(false);
		}
	}

	/**
	 * Looks only at the first set of the first round, so at least one of each must exist. True
	 * when that set has exactly 3 questions and at least one is a test question: 3 questions with
	 * the second flagged gives true, while 4 questions all flagged gives false.
	 */
	private boolean isTestQuestionGame() {
		boolean isTestQuestionGame = false;
		ArrayList<QkQuestion> questions = game.getRounds().get(0).getQuestionSets().get(0).getQuestions();
		if (questions.size() == QUESTION_AMOUNT) {
			isTestQuestionGame = false;
			for (QkQuestion question : questions) {
				if (isTestQuestionGame || question.isTestQuestion()) isTestQuestionGame = true;
			}
		}
		return isTestQuestionGame;
	}

	private void loadGameOnStart(long gameId) {
		game = dbHandler.getGameWithQuestions(gameId, user.getId());
		// A game with no stored questions, or a test-question game, is fetched again with reload
		// type "_f"; otherwise the stored copy is shown at once.
		if (!game.isHaveQuestions() || isTestQuestionGame()) {
			loadGame(gameId, "_f");
		} else {
			gameLoaded();
		}
	}

	private void loadGame(long gameId, final String reloadType) {

		// Captured before the request: with no questions there is nothing to fall back to, so
		// failure finishes the activity. Otherwise the OK button falls back to the stored game; a
		// test-question game then still finishes, through gameLoaded.
		final boolean popOnFailure = !game.isHaveQuestions();
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}

		QkApiWrapper.getInstance(this).loadGame(gameId, reloadType)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

					@Override
					protected void onApiSuccess(JSONObject responseBody) {
						final JSONObject gameObj = responseBody.optJSONObject("game");
						game = QkGaeJsonHelper.gameFromJson(GameActivity.this, gameObj, dbHandler, user);
						gameLoaded();
					}

					@Override
					public void onFailure(Throwable t) {
						if (!isFinishing()) {
							final CustomDialog connectionErrorDialog = new CustomDialog.Builder(GameActivity.this)
									.withTitle(getString(R.string.error_oops_title))
									.withText(getString(R.string.error_oops_mess))
									.addButton(0, getString(android.R.string.ok), new View.OnClickListener() {
										@Override
										public void onClick(@NonNull View v) {
											if (popOnFailure) {
												finish();
											} else {
												gameLoaded();
											}
										}
									}, true, false)
									.build();
							// The dialog is shown through runOnUiThread, so this works whichever
							// thread delivers onFailure.
							GameActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									connectionErrorDialog.show();
								}
							});
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(false);
						}
					}
				});
	}

	/**
	 * Each view is cleaned and its reference nulled, so the forwarded IAP callbacks and
	 * onBackPressed skip views that are gone.
	 */
	private void clearUpViews() {
		if (ansView != null) {
			ansView.clearView();
			ansView = null;
		}
		if (statusView != null) {
			statusView.clearView();
			statusView = null;
		}
		if (chooseCategoryView != null) {
			chooseCategoryView.cleanView();
			chooseCategoryView = null;
		}
	}

	/**
	 * Order matters: unbindDrawables empties the root before the new view is added, and
	 * clearUpViews nulls all three view fields. Callers must therefore assign their field after
	 * this call, or it would be wiped.
	 */
	private void setAsCurrentView(ViewGroup view, int id) {
		unbindDrawables(currentViewGroup);

		clearUpViews();

		currentViewId = id;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		currentViewGroup.addView(view, lp);
	}

	/**
	 * Only loads the interstitial; it is shown later, if at all, by showPopup after the answer
	 * view leaves.
	 */
	public void handleInterstitial() {
		if (QkSettingsHelper.shouldShowAds(this, user)) {
			loadInterstitial();
		}
	}

	@SuppressWarnings("ConstantConditions")
	public void showChooseCategoryView() {
		doHideActionbar();
		handleInterstitial();

		ViewGroup newCCV;
		// Product 2 gets the linear view, which animates itself in and needs only the opponent's
		// name; every other product gets the circular one. Both are cast to CleanableView, so both
		// must implement it.
		if (ProductHelper.getProduct(this) != 2) {
			newCCV = new CircularChooseCategoryView(this, screenWidth, screenHeight, this, game.getCurrentRound(),
					game.getOpponent());
		} else {
			newCCV = new LinearChooseCategoryView(this, screenWidth, screenHeight, game.getOpponent().getName(),
					game.getCurrentRound());
			((LinearChooseCategoryView) newCCV).animateViewsIn();
		}
		newCCV.setId(chooseViewId);
		setAsCurrentView(newCCV, chooseViewId);
		chooseCategoryView = (CleanableView) newCCV;
	}

	public void handleKindle() {
		if (isKindleFire()) {
			setRegularScreen();
		}
	}

	public void showAnswerQuestionView() {
		doHideActionbar();
		// Full screen set here on isKindleFire() devices is undone by handleKindle after an
		// interstitial or popup is dismissed and in continueGameAfterInterstitial.
		if (isKindleFire()) {
			setFullScreen();
		}
		handleInterstitial();

		// Must run before the view is built so the answer view sees the final flag.
		setImageQuestionDisabled();

		AnswerQuestionView newAnsView = new AnswerQuestionView(this, screenWidth, screenHeight, this, game, user,
				dbHandler, qkSettings, qkIapHelper);
		newAnsView.setId(answerQuestionViewId);
		setAsCurrentView(newAnsView, answerQuestionViewId);
		ansView = newAnsView;
	}

	/**
	 * Image questions end up disabled if the game already disabled them, or if TalkBack is on and
	 * the product is not 1. For example, TalkBack on with product 1 and game flag false leaves the
	 * flag false. The flag is ORed with its old value, so once true it stays true.
	 */
	private void setImageQuestionDisabled() {
		final boolean gameIsImageQuestionDisabled = game.isImageQuestionDisabled();
		final boolean deviceIsImageQuestionDisabled = QkHelper.isUsingTalkBack(this);
		final boolean productNoImageQuestions = ProductHelper.getProduct(this) == 1;
		final boolean shouldDisableImageQuestion = (gameIsImageQuestionDisabled || (deviceIsImageQuestionDisabled && !productNoImageQuestions));
		game.setImageQuestionDisabled(shouldDisableImageQuestion);
	}

	private void updateChatBtnState() {
		if (chatBtn != null) {
			chatBtn.setHaveNewMessages(game.isHaveUnreadMessages());
		}
	}

	/**
	 * Every result, whatever the request code or grant, is forwarded to BellemexPermissionCallback
	 * and then to the status view's play button.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		BellemexPermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (statusView != null)
			statusView.getPlayGameButton().onPermissionsAccepted();
	}

	public void showGameStatusView(boolean animateIn) {
		doShowActionbar();
		// This local shadows the field; the field is set only after setAsCurrentView, which would
		// otherwise null it.
		GameStatusView statusView = new GameStatusView(this, screenWidth, screenHeight, this, animateIn, game, user,
				dbHandler, qkSettings, qkIapHelper);
		statusView.setId(gameStatusViewId);

		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setFillViewport(true);
		scrollView.addView(statusView);

		// The old layout's listener is removed and its spinner stopped, so a discarded layout
		// cannot start another reload.
		if (this.swipeRefreshLayout != null) {
			this.swipeRefreshLayout.setOnRefreshListener(null);
			this.swipeRefreshLayout.setRefreshing(false);
		}
		SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(getContext());
		swipeRefreshLayout.addView(scrollView);

		setAsCurrentView(swipeRefreshLayout, gameStatusViewId);
		updateChatBtnState();

		this.statusView = statusView;
		this.swipeRefreshLayout = swipeRefreshLayout;

		// Runs once, on the first layout while game and context exist. A 100 ms post then calls
		// brag, whose screenshot needs the status view laid out on screen.
		statusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (GameActivity.this.game != null && GameActivity.this.getContext() != null) {
					statusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					statusView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (GameActivity.this.game != null && GameActivity.this.getContext() != null) {
								if (GameActivity.this.wantsToBrag) {
									wantsToBrag = false;
									GameActivity.this.brag(mBragMode);
								}
							}
						}
					}, 100);
				}
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onManualReload();
			}
		});
	}

	public Activity getContext() {
		return GameActivity.this;
	}
	/**
	 * In lifelines mode the user's unsynced coins are written before the game so the two are
	 * stored together.
	 */
	private void saveCurrentGame() {
		if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
			dbHandler.setUserCoinsUnsynced(user.getId(), user.getUnsyncedCoins());
		}
		dbHandler.saveGame(this.game);
	}

	/**
	 * The game is marked as needing sync and saved locally before the upload, so a failed upload
	 * still leaves the round stored as pending.
	 */
	public void updateGame(final boolean shouldAnimateIn) {
		game.setNeedsSyncing(true);
		saveCurrentGame();
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
		QkApiWrapper.getInstance(this).uploadRound(game, user)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

					@Override
					protected void onApiSuccess(JSONObject responseBody) {
						QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, dbHandler);
						QkGame game = QkGaeJsonHelper.gameFromUpdateGameRequest(GameActivity.this, responseBody,
								dbHandler, user);

						long unSyncedCoins = dbHandler.getUserCoinsUnsynced(user.getId());
						user.setUnsyncedCoins(unSyncedCoins);

						GameActivity.this.game = game;
					}

					@Override
					protected void onFinish() {
						super.onFinish();
						if (swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(false);
						}
						if (shouldRefresh) {
							onPushRefresh(shouldAnimateIn);
						} else {
							showGameStatusView(shouldAnimateIn);
						}
					}
				});
	}

	/**
	 * Something is always shown. For example, with frequency 0.25 a roll of 0.1 shows the
	 * interstitial if it is ready, while a roll of 0.6, or an interstitial that is not ready,
	 * opens the premium popup. A frequency of 0 always gives the popup.
	 */
	private void showPopup(double frequency) {
		Random random = new Random();

		boolean showPopup = true;

		if (random.nextDouble() < frequency) {
			if (mInterstitialWrapper != null && mInterstitialWrapper.isReady()) {
				showPopup = false;
				mInterstitialWrapper.show();
			}
		}
		if (showPopup) {
			initiatePopupWindow();
		}
	}

	private void showPopUp() {
		if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
			showPopup(lifelineAdFrequency);
		} else {
			showPopup(splashFrequency);
		}

	}

	@Override
	public void viewAnimatedOffScreen(View v) {
		final int viewId = v.getId();
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (viewId) {
					case answerQuestionViewId:
						// The ad or popup opens and the game continues in the same pass, so the
						// status view is rebuilt underneath while it shows.
						if (QkSettingsHelper.shouldShowAds(GameActivity.this, user)) {
							showPopUp();
						}
						continueGameAfterInterstitial();
						break;
					case gameStatusViewId:
						if (QkHelper.isCmo()) {
							// Removes the cmo panel before the next screen;
							// continueGameAfterInterstitial adds it back.
							ViewGroup insertPoint = (ViewGroup) findViewById(android.R.id.content);
							insertPoint.removeView(findViewById(R.id.cmo_controls));
						}
						if (game.shouldChooseCategoryState()) {
							showChooseCategoryView();
						} else {
							showAnswerQuestionView();
						}
						break;
					case chooseViewId:
						showAnswerQuestionView();
						break;
				}
			}
		});
	}

	/**
	 * Called right after showPopUp returns, not when the ad closes. When readyForUpdate() is false
	 * the round goes to updateGame for upload; when true it is only saved locally and the status
	 * view shown.
	 */
	private void continueGameAfterInterstitial() {
		handleKindle();
		if (!game.readyForUpdate()) {
			updateGame(true);
		} else {
			saveCurrentGame();
			showGameStatusView(true);
		}
		if (QkHelper.isCmo()) {
			addCmoControls();
		}
	}

	private void initiatePopupWindow() {
		try {
			// Builds a full-screen popup; every failure inside is caught and printed, so a broken
			// layout just means no popup.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_window, (ViewGroup) findViewById(R.id.popup_view));

			layout.setBackgroundColor(getBackgroundColorInt(this));
			layout.getRootView().setId(android.R.id.content);

			// The existing banner view is placed into the popup's banner_wrapper; the No button
			// rebuilds the banner afterwards.
			if (mMoPubBannerWrapper != null) {
				LinearLayout linLayout = (LinearLayout) layout.findViewById(R.id.banner_wrapper);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				linLayout.addView(mMoPubBannerWrapper.getView(), layoutParams);
			}

			popupWindow = new PopupWindow(layout, screenWidth, screenHeight, true);
			popupWindow.setAnimationStyle(R.style.AnimationPopup);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					handleKindle();
				}
			});

			RelativeLayout wrapper = (RelativeLayout) layout.findViewById(R.id.popup_button_wrapper);

			// Sizes are fractions of the screen: on a 1080x1920 screen the margins are 27 px at
			// the sides and 48 px at the bottom, the No button is 216 px wide and the buy button
			// 486 px.
			int bottomMargin = (int) (screenHeight * 0.025f);
			int sideMargin = (int) (screenWidth * 0.025f);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
			lp.setMargins(sideMargin, 0, sideMargin, bottomMargin);
			wrapper.setLayoutParams(lp);

			String no = getString(R.string.general_no_thanks);
			int noButtonWidth = (int) (screenWidth * 0.2f);
			ImageShrinkTitleButton2 noButton = new ImageShrinkTitleButton2(getContext(), no, null, noButtonWidth,
					R.drawable.premium_button_no_selector, R.drawable.premium_button_no_up, false);
			noButton.addRedStyle();
			noButton.setOnClickListener(cancel_button_click_listener);
			// Starts disabled, showing "5", so the popup cannot be closed with No until the
			// countdown below ends.
			noButton.setTitleText("5");
			noButton.setEnabled(false);

			RelativeLayout.LayoutParams noBtnLayout = new RelativeLayout.LayoutParams(noButtonWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			noBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			noBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			int leftMargin = (int) (0.01f * screenWidth);
			noBtnLayout.setMargins(leftMargin, 0, 0, 0);
			wrapper.addView(noButton, noBtnLayout);

			String upgradeTitle = getString(R.string.upgrade_premium_desc);
			String upgradePrice = String.format("(%s)", qkSettings.getPrice(this));
			int buyButtonWidth = (int) (screenWidth * 0.45f);
			ImageShrinkTitleButton2 buyButton = new ImageShrinkTitleButton2(getContext(), upgradeTitle, upgradePrice,
					buyButtonWidth, R.drawable.premium_upgrade_button_selector, R.drawable.premium_upgrade_button_up,
					true);
			buyButton.addGreenStyle();
			buyButton.setOnClickListener(buy_premium_click_listener);

			RelativeLayout.LayoutParams premiumBtnLayout = new RelativeLayout.LayoutParams(buyButtonWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			premiumBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			premiumBtnLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			wrapper.addView(buyButton, premiumBtnLayout);

			ImageView qlLogo = (ImageView) layout.findViewById(R.id.premium_big_logo);
			// The logo is 60% of screen width, and its height comes from the drawable's aspect
			// ratio: 648 px wide at ratio 2 gives 324 px tall with a 32 px bottom margin.
			float qlWidth = screenWidth * 0.6f;
			float qlHeight = qlWidth * (1 / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.premium_toplogo));
			qlLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams qlLp = (RelativeLayout.LayoutParams) qlLogo.getLayoutParams();
			qlLp.width = (int) qlWidth;
			qlLp.height = (int) qlHeight;

			qlLp.setMargins(0, 0, 0, (int) (0.1f * qlHeight));
			qlLogo.setLayoutParams(qlLp);

			ImageView description = (ImageView) layout.findViewById(R.id.premium_description);
			float descriptionWidth = screenWidth * 0.8f;
			float descriptionHeight = descriptionWidth
					/ FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.premium_texts);
			description.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams descriptionLp = (RelativeLayout.LayoutParams) description.getLayoutParams();
			descriptionLp.width = (int) descriptionWidth;
			descriptionLp.height = (int) descriptionHeight;
			description.setLayoutParams(descriptionLp);

			float feoWidth = screenWidth * 0.2f;
			float feoHeight = feoWidth
					* (1 / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.gametable_feo_logo_bottom));
			ImageView feoLogo = (ImageView) layout.findViewById(R.id.premium_feo_logo);
			feoLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams feoLp = (RelativeLayout.LayoutParams) feoLogo.getLayoutParams();
			feoLp.width = (int) feoWidth;
			feoLp.height = (int) feoHeight;
			feoLogo.setLayoutParams(feoLp);

			popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

			// The countdown runs on a worker thread so it can sleep, and posts each step to the UI
			// thread through handler. There are five steps (i = 4..0), each after feoMillis ms.
			// The title goes "5" (set above), 4, 3, 2, 1, then the button is enabled with its real
			// text. With feoMillis = 1000 that takes 5 s.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					for (int i = 4; i >= 0; i--) {
						try {
							Thread.sleep(feoMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						final int counter = i;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (counter == 0) {
									noButton.setEnabled(true);
									noButton.setTitleText(getString(R.string.general_no_thanks));
								} else {
									noButton.setTitleText("" + counter);
								}
							}
						});
					}
				}
			};

			// The thread is not tied to the popup and keeps counting even if the popup is
			// dismissed first.
			new Thread(runnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The answer view, then the status view, get the first chance to consume back; only when
		// neither does are the views cleared and the default back run. The category view is never
		// asked.
		if ((ansView == null || !ansView.onBackPressed()) && (statusView == null || !statusView.onBackPressed())) {
			clearUpViews();
			super.onBackPressed();
		}
	}

	@Override
	public void reloadView() {
		// Goes through the full upload path, not a plain reload.
		updateGame(false);
	}

	/**
	 * Rebuilds the status view from the database without any network call.
	 */
	public void reloadViewLocal() {
		game = dbHandler.getGameWithQuestions(game.getId(), user.getId());
		showGameStatusView(false);
	}

	private void updateActiveGames(final boolean shouldAnimateIn, String reloadType) {
		// The refreshing flag is shared through QkRefreshGametableHelper; if a refresh is already
		// running, this call does nothing, not even rebuild the view.
		if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
			QkRefreshGametableHelper.getHandler().setRefreshing();

			QkApiWrapper.getInstance(this).getActiveGames(reloadType)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						private boolean mShouldShowFacebookPopup = false;

						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							QkGameIdTuple gameIdTuple = QkGaeJsonHelper.saveUserRequestActiveGames(GameActivity.this, responseBody,
									dbHandler);
							// The user is swapped only when the saved uid resolves to a stored
							// user; the game is then reread for that user and the settings
							// reloaded.
							User user = dbHandler.getUser(gameIdTuple.getUid());
							if (user != null) GameActivity.this.user = user;
							QkGcmListenerService.clearNotifications(GameActivity.this.getContext());
							game = dbHandler.getGameWithQuestions(game.getId(), GameActivity.this.user.getId());
							reloadSettings();
							shouldRefresh = false;
							QkSettingsHelper.handleSuccessfullGamesReload(GameActivity.this);
						}

						@Override
						protected void onApiError(JSONObject jsonObject) {
							super.onApiError(jsonObject);
							QkSettingsHelper.handleFailedGamesReload(mContext);
						}

						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							QkSettingsHelper.handleFailedGamesReload(mContext);
						}

						@Override
						protected void onFinish() {
							// Runs after success or failure, so the progress dialog always closes
							// and the status view is always rebuilt.
							super.onFinish();
							QkApiWrapper.getInstance(GameActivity.this).cancelProgressDialog();
							showGameStatusView(shouldAnimateIn);
							if (mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) {
								showFacebookFriendsOnLoginPopup();
							}
						}
					});
		}
	}

	private void refreshGamesInList(final boolean animate) {
		if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
			Context context = getContext();
			// Refreshes only the games whose ids were stored for refresh. With no list no request
			// is sent, but notifications are still cleared and the view is left as it is.
			JSONArray ids = QkSettingsHelper.getGameRefreshList(context);
			if (ids != null) {
				QkRefreshGametableHelper.getHandler().setRefreshing();

				QkApiWrapper.getInstance(this).getGames(ids)
						.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
							@Override
							protected void onApiSuccess(JSONObject responseBody) {
								QkGaeJsonHelper.saveGames(GameActivity.this, responseBody.optJSONArray("games"), user,
										dbHandler);
								QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, dbHandler);
								game = dbHandler.getGameWithQuestions(game.getId(), user.getId());
								showGameStatusView(animate);
								shouldRefresh = false;
								QkSettingsHelper.clearGameRefreshID(GameActivity.this.getContext());
							}

							@Override
							protected void onApiError(JSONObject jsonObject) {
								super.onApiError(jsonObject);
								QkSettingsHelper.handleFailedGamesReload(mContext);
							}

							@Override
							public void onFailure(Throwable error) {
								super.onFailure(error);
								QkSettingsHelper.handleFailedGamesReload(mContext);
							}

							@Override
							protected void onFinish() {
								super.onFinish();
								// After a failed refresh that a round's upload left pending, the
								// status view is rebuilt as well; onApiSuccess has rebuilt it otherwise.
								if (shouldRefresh) {
									showGameStatusView(animate);
								}
							}
						});
			}
			QkGcmListenerService.clearNotifications(context);
		}
	}

	/**
	 * Opens the premium purchase screen; the popup stays open behind it.
	 */
	private View.OnClickListener buy_premium_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new PremiumPlayIntent(getContext());
			getContext().startActivity(intent);
		}
	};

	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismisses the popup and drops it, then destroys and re-creates the banner, so the
			// next popup gets a banner view not attached to the old layout. Exceptions from the
			// banner are swallowed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					popupWindow = null;
					try {
						if (mMoPubBannerWrapper != null) {
							mMoPubBannerWrapper.destroy();
						}
						initBanner();
					} catch (Exception e) {

					}
				}
			});
		}
	};

	/**
	 * Threshold passed to moreTimeSinceLastFullRefresh in onPushRefresh; reloadSettings sets it.
	 */
	private long autoRefreshLimit = 0; // get value from database

	/**
	 * The first reload always runs. With refreshLimit 10000, a reload at t blocks one at t+4000,
	 * which stops the spinner and shows a progress dialog; one at t+12000 runs. The check is
	 * strict, so exactly 10000 ms later is still blocked.
	 */
	private void onManualReload() {
		long timeSinceLastRefresh = 0;
		if (lastRefreshTime != 0) {
			timeSinceLastRefresh = System.currentTimeMillis() - lastRefreshTime;
		}

		if (timeSinceLastRefresh == 0 || timeSinceLastRefresh > refreshLimit) {
			lastRefreshTime = System.currentTimeMillis();

			// A game in sync state is re-uploaded through reloadView; otherwise it is fetched from
			// the server with "_m".
			if (game.isInSyncstate()) {
				reloadView();
			} else {
				loadGame(game.getId(), "_m");
			}
		} else if (!isFinishing()) {
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(false);
			}
			FeoGraphicsHelper.showProgressDialog(getContext());
		}
	}

	private void onPushRefresh(boolean animate) {
		boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, autoRefreshLimit);
		boolean hasGamesToRefresh = QkSettingsHelper.hasGamesToRefresh(this);

		// A full table reload runs when enough time has passed since the last one or the push was
		// a full push; a short push refreshes only the listed games, or with none just rebuilds
		// the view.
		if (shouldMakeFullRefresh || !isShortPush) {
			updateActiveGames(animate, "_pt");
		} else if (hasGamesToRefresh) {
			refreshGamesInList(animate);
		} else {
			showGameStatusView(animate);
			shouldRefresh = false;
		}
	}

	/**
	 * This and the next three IabListener callbacks go to whichever of the status and answer views
	 * currently exists.
	 */
	@Override
	public void queryDone() {
		if (statusView != null)
			statusView.queryDone();
		if (ansView != null)
			ansView.queryDone();
	}

	@Override
	public void syncedPurchase() {
		if (statusView != null)
			statusView.syncedPurchase();
		if (ansView != null)
			ansView.syncedPurchase();
	}

	@Override
	public void syncError() {
		if (statusView != null)
			statusView.syncError();
		if (ansView != null)
			ansView.syncError();
	}

	@Override
	public void syncFailure() {
		if (statusView != null)
			statusView.syncFailure();
		if (ansView != null)
			ansView.syncFailure();
	}

	/**
	 * Saves the answers locally with the sync flag set; nothing is uploaded here.
	 */
	@Override
	public void saveanswers() {
		game.setNeedsSyncing(true);
		saveCurrentGame();
	}

	@Override
	public void brag(@BragActivity.BragMode int bragMode) {
		// Product 2 never brags. The screenshot is of the whole window, cropped from
		// currentViewGroup's y position for its height, and its path goes to BragActivity.
		if (ProductHelper.getProduct(this) != 2) {
			View root = getWindow().getDecorView();
			int[] location = new int[2];
			currentViewGroup.getLocationInWindow(location);
			int yOffset = location[1];
			int yHeight = currentViewGroup.getHeight();
			try {
				String path = FeoGraphicsHelper.saveViewAsImage(root, this, yOffset, yHeight);

				Intent bragIntent = new Intent(this, BragActivity.class);
				bragIntent.putExtra(BragActivity.KEY_SCREENSHOT, path);
				bragIntent.putExtra(BragActivity.KEY_BRAG_MODE, bragMode);

				// Only classic mode carries the user id and the opponent's name.
				if (bragMode == BragActivity.BRAG_MODE_CLASSIC) {
					bragIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					bragIntent.putExtra("opponent", game.getOpponent().getName());
				}
				startActivity(bragIntent);
			} catch (NullPointerException e) {
				Log.e(GameActivity.class.getName(), "brag()", e);
			}
		}
	}

	public QkIapHelper getQkIapHelper() {
		return qkIapHelper;
	}

	/**
	 * Created in onCreate, closed in onDestroy, and shared with the views through their
	 * constructors and getQkIapHelper.
	 */
	private QkIapHelper qkIapHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// handled is assigned inside the condition: when the IAP helper consumes the result,
		// neither super nor the Facebook delegator sees it. With no helper, handled stays false
		// and both get it.
		if (qkIapHelper == null || !(handled = qkIapHelper.handleActivityResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		if (!handled && mFacebookPopupDelegator != null) {
			mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Maps the two push actions to isShortPush; on the status screen the refresh runs at once,
	 * elsewhere only shouldRefresh is set.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean localShouldRefresh = false;
			if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE")) {
				localShouldRefresh = true;
				isShortPush = false;
			} else if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMES")) {
				localShouldRefresh = true;
				isShortPush = true;
			}

			if (localShouldRefresh) {
				if (currentViewId == gameStatusViewId) {
					onPushRefresh(false);
				} else {
					shouldRefresh = true;
				}
			}
		}
	}

	/**
	 * Kept after showFacebookFriendsOnLoginPopup so onActivityResult can pass results on to it.
	 */
	private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;

	private void showFacebookFriendsOnLoginPopup() {
		mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this,
				user.getId());
		mFacebookPopupDelegator.showIfShould(this);
	}
}
