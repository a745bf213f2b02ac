/*
 * Builds the end-of-game popup and persists the counters that decide what it offers. The
 * constructor records a win in shared preferences and then decides, once, whether to offer a
 * review prompt, which also sets a don't-show-again flag. It then checks whether bragging is
 * possible and finally builds the dialog. Building the result message also bumps a played-games
 * counter, so it runs exactly once per dialog. Every button routes through handleAction, which
 * runs the chosen navigation and then dismisses the dialog. show() marks the game's final result
 * as seen and saves it before displaying, but only while the activity is not finishing.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.act.stats.StatisticsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class GameFinishedDialog implements BuyPremiumDialogListener {

    /**
     * Both keys live in the preferences file named by KEY_WINS_SHARED_PREFS, alongside
     * KEY_N_GAMES. N_WINS is the running win count, and KEY_DONT_SHOW_AGAIN becomes true once the
     * review button has been offered.
     */
    private static final String KEY_N_WINS = "N_WINS";
    private static final String KEY_DONT_SHOW_AGAIN = "KEY_DONT_SHOW_AGAIN";

    private CustomDialog mDialog;
    private QkGame mGame;

    /**
     * Computed once in the constructor. Computing it can flip KEY_DONT_SHOW_AGAIN, so it must not
     * be re-evaluated per view.
     */
    private final boolean isShouldViewReview;

    private static final String KEY_WINS_SHARED_PREFS = "KEY_WINS_SHARED_PREFS";

    /**
     * Because incrementWins runs before shouldViewReview, the dialog for the fifth counted win
     * already sees nWins == 5 and offers the review.
     */
    private static final int N_WINS_THE_SHOW_REVIEW = 5;
    private DatabaseHandler mDbHandler;
    private User mUser;
    private static final String KEY_N_GAMES = "KEY_N_GAMES";
    private BragCallback mBragCallback;

    /**
     * Action codes dispatched by handleAction. Button listeners pass GOTO_REMATCH, GOTO_REVIEW,
     * GOTO_BRAG or GOTO_STATS.
     */
    private static final int DO_NOTHING = 0;
    private static final int GOTO_GAME = 1;
    private static final int GOTO_STATS = 2;
    private static final int GOTO_REVIEW = 3;
    private static final int GOTO_BRAG = 4;
    private static final int GOTO_REMATCH = 5;
    private Activity mActivity;

    /**
     * Lets lint check that only these codes are passed as handleAction's action argument.
     */
    @IntDef({DO_NOTHING, GOTO_GAME, GOTO_STATS, GOTO_REVIEW, GOTO_REMATCH, GOTO_BRAG})
    private @interface GameCompletedAction {
    }

    /**
     * Passing a null callback means the brag branch is never taken, so the blue button offers
     * either review or stats.
     */
    public GameFinishedDialog(final Activity context, QkGame game, DatabaseHandler dbHandler, User user) {
        this(context, game, dbHandler, user, null);
    }

    /**
     * Order matters here. The win is stored before shouldViewReview reads the count, and
     * initDialog runs last because it reads isShouldViewReview and the brag decision.
     */
    public GameFinishedDialog(@NonNull final Activity context, QkGame game, DatabaseHandler dbHandler, User user, @Nullable BragCallback bragCallback) {

        mDbHandler = dbHandler;
        mGame = game;
        mUser = user;
        mActivity = context;

        // Since && binds tighter than ||, this is WIN || (GIVE_UP && opponentGaveUp()), so an
        // opponent's give-up counts as a win for the review threshold.
        if (game.getGameResult() == GameResult.WIN ||
                game.getGameResult() == GameResult.GIVE_UP && game.opponentGaveUp()) {

            incrementWins(context);
        }

        boolean shouldBrag = false;

        isShouldViewReview = shouldViewReview(context);

        // Bragging needs a callback, an installed image-sharing app and a product other than 2.
        // mBragCallback is assigned only here, and the brag button is created only when shouldBrag
        // is true.
        if (bragCallback != null && FeoShareHelper.hasImageShareApp(context)) {

            if(ProductHelper.getProduct(context) != 2) {

                mBragCallback = bragCallback;
                shouldBrag = true;
            }
        }

        mDialog = initDialog(context, shouldBrag);
    }

    @NonNull
    private CustomDialog initDialog(@NonNull Context context, boolean shouldBrag) {

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        // Built once: building the message counts the game as played.
        final String message = getGameFinishedMessage(context, mGame);
        builder
                .withTitle(R.string.game_game_finished)
                .withText(message);

        // Vertical, horizontally centred column. Children end up in this order: header, message,
        // points, blue button, green button.
        LinearLayout bodyBase = new LinearLayout(context);
        ViewGroup.LayoutParams bodyLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyBase.setOrientation(LinearLayout.VERTICAL);
        bodyBase.setGravity(Gravity.CENTER_HORIZONTAL);
        bodyBase.setLayoutParams(bodyLayoutParams);
        final Drawable background = new PaintDrawable(ContextCompat.getColor(context, R.color.custom_popup_default_background));

        // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
        // with the same drawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            bodyBase.setBackground(background);
        } else {

            //noinspection deprecation
            bodyBase.setBackgroundDrawable(background);
        }

        builder.setShowClose(true);
        builder.setCancelable(true);

        // Width is 76% of the screen width capped at 850 px, then 95% of that; height is 20% of
        // the screen height. For a 1080x1920 screen: min(820.8, 850) * 0.95 = 779 and 1920 * 0.2 =
        // 384.
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int margin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);
        // Truncated to int; for example, a 20 px margin gives 30 px of padding on every button
        // side.
        final int button_padding = (int)(margin *1.5);
        int width;
        int height;

        // Display.getSize needs API 13. Earlier versions read the same values through the
        // deprecated getWidth and getHeight.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            final Point size = new Point();
            display.getSize(size);
            width = (int)(Math.min(size.x * 0.76f, 850) * 0.95);
            height = (int)(size.y * 0.2);
        } else {

            //noinspection deprecation
            width = (int)(Math.min(display.getWidth() * 0.76f, 850) * 0.95);
            //noinspection deprecation
            height = (int)(display.getHeight() * 0.2);
        }

        // The header is sized exactly to the computed width and height, with one margin of space
        // below it.
        final View headerView = new GameStatusHeaderView(context, width, height, mGame, mUser, true);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(width, height);
        headerLayoutParams.bottomMargin += margin;
        bodyBase.addView(headerView, headerLayoutParams);

        final TextView wonVs = new FeoAutoFitTextView2(context);
        wonVs.setText(message);
        // Product 1 uses its own text colour; every other product uses the dark game-finished
        // colour.
        wonVs.setTextColor(ContextCompat.getColor(context, ProductHelper.getProduct(context) == 1 ? R.color.miguelStyle1TextColor : R.color.game_finished_dialog_dark_text));
        wonVs.setGravity(Gravity.CENTER);
        wonVs.setMaxLines(2);
        wonVs.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

        // The message and points rows are each a sixth of the header height, such as 384 / 6 = 64
        // px.
        final LinearLayout.LayoutParams wonLayoutParams = new LinearLayout.LayoutParams(width, height / 6);
        bodyBase.addView(wonVs, wonLayoutParams);

        final TextView points = new FeoAutoFitTextView2(context);
        final int pointAmount = mGame.getPoints();
        final String pointText = context.getString(R.string.point_amount_template, pointAmount);
        // Zero and positive amounts get an explicit plus prefix, so 0 shows as "+" followed by the
        // template text. Negative amounts are shown exactly as the template formats them.
        if(pointAmount >= 0) {

            points.setText(String.format(Locale.ENGLISH, "+%s", pointText));
        } else {

            points.setText(String.format(Locale.ENGLISH, "%s", pointText));
        }
        points.setTextColor(Color.parseColor("#858585"));
        points.setGravity(Gravity.CENTER);
        points.setMaxLines(1);
        points.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

        final LinearLayout.LayoutParams pointAmountLayoutParams = new LinearLayout.LayoutParams(width, height / 6);
        pointAmountLayoutParams.bottomMargin += margin;
        bodyBase.addView(points, pointAmountLayoutParams);

        final TextView greenAction = new FeoAutoFitTextView2(context);
        // Upper-casing with Locale.ENGLISH keeps the label independent of the device locale's case
        // rules.
        greenAction.setText(context.getText(R.string.game_rematch_button).toString().toUpperCase(Locale.ENGLISH));
        greenAction.setMaxLines(1);
        final int shadowColor = ContextCompat.getColor(context, R.color.green_action_shadow);
        // Color.rgb keeps only the red, green and blue channels, so the shadow is fully opaque
        // whatever alpha the resource has.
        greenAction.setShadowLayer(1, 2, 2, Color.rgb(Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        greenAction.setPadding(button_padding, button_padding, button_padding, button_padding);
        greenAction.setGravity(Gravity.CENTER);
        greenAction.setClickable(true);

        final Drawable greenBackground = ContextCompat.getDrawable(context, R.drawable.game_completed_green_button_selector);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            greenAction.setBackground(greenBackground);
        } else {

            //noinspection deprecation
            greenAction.setBackgroundDrawable(greenBackground);
        }

        // The rematch button is always present. handleAction dismisses the dialog after opening
        // the mode selector.
        greenAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {

                handleAction(GOTO_REMATCH, null);
            }
        });

        // A LinearLayout defaults to horizontal orientation. The text gets weight 3 and the icon
        // weight 1, splitting the inner width 3:1.
        final ViewGroup blueAction = new LinearLayout(context);
        blueAction.setClickable(true);
        final Drawable blueBackground = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            blueAction.setBackground(blueBackground);
        } else {

            //noinspection deprecation
            blueAction.setBackgroundDrawable(blueBackground);
        }

        // Full padding on the left and half on the right. Together with the text's half-padding
        // end margin, this gives even spacing around the icon.
        blueAction.setPadding(button_padding, blueAction.getPaddingTop(), button_padding/2, blueAction.getPaddingBottom());
        final ImageView drawableView = new ImageView(context);
        final TextView blueActionText = new FeoAutoFitTextView2(context);
        final LinearLayout.LayoutParams blueActionLayoutTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        blueActionLayoutTextParams.weight = 3;
        blueAction.addView(blueActionText, blueActionLayoutTextParams);
        blueActionText.setMaxLines(1);
        // setMarginEnd exists from API 17. Older versions set rightMargin, which matches it in
        // left-to-right layouts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            ((LinearLayout.LayoutParams)blueActionText.getLayoutParams()).setMarginEnd(button_padding/2);
        } else {

            ((LinearLayout.LayoutParams)blueActionText.getLayoutParams()).rightMargin = button_padding/2;
        }

        blueActionText.setGravity(Gravity.CENTER);
        blueActionText.setTextColor(Color.WHITE);
        blueActionText.setPadding(blueActionText.getPaddingLeft(), blueActionText.getPaddingTop() + button_padding, blueActionText.getPaddingRight(), blueActionText.getPaddingBottom() + button_padding);
        final int titleShadowColor = ContextCompat.getColor(context, R.color.popup_title_shadow);
        // Alpha 60 of 255 makes the text shadow mostly transparent.
        blueActionText.setShadowLayer(1, 2, 2, Color.argb(60, Color.red(titleShadowColor), Color.green(titleShadowColor), Color.blue(titleShadowColor)));

        // Priority is review, then brag, then stats. The click listener is attached to the text
        // view, not the blueAction container.
        final Drawable drawable;
        if(isShouldViewReview) {

            blueActionText.setText(context.getString(R.string.review_rate).toUpperCase(Locale.ENGLISH));
            drawable = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_rate_icon);

            //noinspection Convert2Lambda
            blueActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {

                    // Review and stats receive the context because they start activities with it.
                    // Brag and rematch pass null since they use the callback and mActivity.
                    handleAction(GOTO_REVIEW, context);
                }
            });

            drawableView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            drawableView.setPadding(drawableView.getPaddingLeft(), drawableView.getPaddingTop() + button_padding, drawableView.getPaddingRight(), drawableView.getPaddingBottom() + button_padding);
        }
        else if(shouldBrag){

            blueActionText.setText(context.getString(R.string.brag_btn).toUpperCase(Locale.ENGLISH));
            drawable = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_share_icon);

            //noinspection Convert2Lambda
            blueActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {

                    GameFinishedDialog.this.handleAction(GOTO_BRAG, null);
                }
            });

            // The share icon is aligned to the start, while the review and stats icons are
            // centred.
            drawableView.setScaleType(ImageView.ScaleType.FIT_START);
            drawableView.setPadding(drawableView.getPaddingLeft(), drawableView.getPaddingTop() + button_padding, drawableView.getPaddingRight(), drawableView.getPaddingBottom() + button_padding);
        }

        else {

            blueActionText.setText(context.getString(R.string.game_your_stats).toUpperCase(Locale.ENGLISH));
            drawable = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_stats_icon);

            // Unlike the other two branches, the stats icon gets no extra vertical padding.
            drawableView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            //noinspection Convert2Lambda
            blueActionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {

                    handleAction(GOTO_STATS, context);
                }
            });
        }

        drawableView.setImageDrawable(drawable);

        final LinearLayout.LayoutParams drawableViewLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        drawableViewLayoutParams.weight = 1;
        blueAction.addView(drawableView, drawableViewLayoutParams);

        builder.withBody(bodyBase);

        // Both buttons share these params: 85% of the width and half the header height. For
        // 779x384 that gives 662x192, each followed by a margin.
        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams((int) (width * 0.85), height / 2);
        buttonLayoutParams.bottomMargin += margin;
        bodyBase.addView(blueAction, buttonLayoutParams);
        bodyBase.addView(greenAction, buttonLayoutParams);

        // The built dialog is kept in mDialog and appears only when show() is called.
        return builder.build();
    }

    @NonNull
    private String getGameFinishedMessage(@NonNull Context context, QkGame game) {

        final StringBuilder message = new StringBuilder();
        incrementPlayed(context);

        switch (game.getGameResult()) {
            case WIN:
                message.append(context.getString(R.string.game_you_won_vs_x, game.getOpponent().getName()));
                break;
            case DRAW:
                message.append(context.getString(R.string.game_you_tied_vs_x, game.getOpponent().getName()));
                break;
            case LOSS:
                message.append(context.getString(R.string.game_you_lost_vs_x, game.getOpponent().getName()));
                break;
            case GIVE_UP:
                if(game.opponentGaveUp()) {

                    message.append(context.getString(R.string.opponent_gave_up));
                }
                else if(game.youGaveUp()) {

                    // getText returns a CharSequence; appending it and calling toString keeps only
                    // its plain characters.
                    message.append(context.getText(R.string.you_gave_up));
                }
                break;
            case TIMED_OUT:
                if(game.youTimedOut()) {

                    message.append(context.getString(R.string.you_timed_out));
                } else if(game.opponentTimedOut()) {

                    message.append(context.getString(R.string.opponent_timed_out));
                }
                break;
        }

        return message.toString();
    }

    /**
     * Wins when game is completed
     */
    private void incrementWins(Context context) {

        // The read, increment and write are not one atomic step; each call adds one to the stored
        // value it reads.
        final SharedPreferences prefs = context.getSharedPreferences(KEY_WINS_SHARED_PREFS, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // The first win reads the default 0 and stores 1.
        long nWins = prefs.getLong(KEY_N_WINS, 0);
        editor.putLong(KEY_N_WINS, ++nWins);

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // shouldViewReview in the same constructor sees the new count.
        editor.apply();
    }

    /**
     * Increments and returns the stored count of played games
     */
    private long incrementPlayed(Context context) {

        // Uses the same preferences file as the win counter.
        final SharedPreferences prefs = context.getSharedPreferences(KEY_WINS_SHARED_PREFS, Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        long nGames = prefs.getLong(KEY_N_GAMES, 0);
        editor.putLong(KEY_N_GAMES, ++nGames);

        editor.apply();

        // Returns the new total, e.g. 1 for the first game counted.
        return nGames;
    }

    /**
     * An Amazon install or a disabled review setting returns false without touching the flag. If
     * either check throws, the error is logged and the win-count check still runs.
     */
    private boolean shouldViewReview(Context context) {

        boolean shouldView = false;

        try {

            //If amazon, do not bring up the review
            if (QkHelper.isInstalledByAmazon(context)) {

                return false;
            }

            //if review popup disabled in settings, do not show it
            else if (!mDbHandler.getSettings().isReviewPopupEnabled()) {

                return false;
            }
        } catch (Exception e) {

            Log.e(GameFinishedDialog.class.getName(), e.getMessage(), e);
        }

        final SharedPreferences prefs = context.getSharedPreferences(KEY_WINS_SHARED_PREFS, Activity.MODE_PRIVATE);
        final boolean hasReviewed = prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false);

        // The flag is set when the offer is made, not when the user taps it. After the fifth win
        // the review button appears in one dialog and never again.
        if (!hasReviewed) {

            final long nWins = prefs.getLong(KEY_N_WINS, 0);

            if (nWins >= N_WINS_THE_SHOW_REVIEW) {

                shouldView = true;

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
                editor.apply();
            }
        }

        return shouldView;
    }

    /**
     * Opens GameActivity for this game and user, passing their ids under the database handler's
     * keys.
     */
    public void goToGame(Context context) {

        final Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra(DatabaseHandler.KEY_GAME_ID, mGame.getId());
        intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
        context.startActivity(intent);
    }

    /**
     * Opens the URL from QkHelper with a generic view intent, letting any app that handles the
     * link show the review page.
     */
    public void goToReview(Context context) {

        final String review_url = QkHelper.getReviewURL(context);

        //Go to review screen
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(review_url));
        context.startActivity(intent);
    }

    /**
     * Users without premium features, outside product 2, get a BuyPremiumDialog with this object
     * as listener instead of the statistics screen.
     */
    public void goToStats(Context context) {

        if(!QkSettingsHelper.hasPremiumFeatures(context, mUser) && ProductHelper.getProduct(context) != 2) {

            final String title = context.getString(R.string.game_your_stats);
            final String message = context.getString(R.string.premium_stat_mess);
            final BuyPremiumDialog dialog = new BuyPremiumDialog(context, this, title, message);
            dialog.show();
        } else {

            final Intent intent = new Intent(context, StatisticsActivity.class);
            intent.putExtra(DatabaseHandler.KEY_GAME_ID, mGame.getId());
            intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
            context.startActivity(intent);
        }
    }

    /**
     * Classic brag mode through the callback. This is reached only from the brag button, which
     * exists only when mBragCallback was set.
     */
    public void goToBragActivity() {

        mBragCallback.brag(BragActivity.BRAG_MODE_CLASSIC);
    }

    /**
     * Needs the user, the game and its opponent. It logs a started-game event tagged REMATCH, then
     * opens the game mode selector against the same opponent.
     */
    public void goToRematch() {

        if(mUser != null && mGame != null && mGame.getOpponent() != null) {

            FbEventsHelper.startedGame(FacebookLoggerDelegateProvider.newLogger(mActivity), mDbHandler.getSettings(), FbEventsHelper.StartedGameValues.REMATCH);
            QkPermissionsHelper.openGameModeSelector(mActivity, mUser, mGame.getOpponent(), mDbHandler);
        }
    }
    
    /**
     * Runs the chosen navigation first, then dismisses the dialog whatever the action.
     */
    private void handleAction(@GameCompletedAction int action, @Nullable Context context) {

        switch (action) {
            case GOTO_GAME:
                goToGame(context);
                break;
            case GOTO_STATS:
                goToStats(context);
                break;
            case GOTO_REVIEW:
                goToReview(context);
                break;
            case GOTO_BRAG:
                goToBragActivity();
                break;
            case GOTO_REMATCH:
                goToRematch();
                break;
            case DO_NOTHING:
            default:
                break;
        }

        if(mDialog != null) {

            mDialog.dismiss(false);
        }
    }

    /**
     * The seen flag is saved before the dialog appears. If the activity is missing or finishing,
     * neither happens. Any exception is logged with only its class name as the message.
     */
    public void show() {

        try {

            if (mActivity != null && !mActivity.isFinishing()) {

                mGame.setHaveSeenFinalResult(true);
                mDbHandler.saveGame(mGame);


                mDialog.show();
            }
        } catch (Exception e) {

            Log.e(GameFinishedDialog.class.getCanonicalName(), e.getClass().getName(), e);
        }
    }

    /**
     * Both listener callbacks do nothing. By the time BuyPremiumDialog appears, handleAction has
     * already dismissed this dialog.
     */
    @Override
    public void canceledDialog() {

    }

    @Override
    public void openedGooglePlay() {

    }
}
