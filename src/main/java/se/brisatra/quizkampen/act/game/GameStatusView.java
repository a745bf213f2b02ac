/*
 * Builds the status screen of one game as a vertical column: a header, one row per round, the play
 * button and, for an ongoing game, a give-up button, all inside a margin. It implements the play
 * button's callbacks and the coin store's callbacks. Play and sync are forwarded to the
 * GameActivityActionListner, while rematch and purchases are handled here. The coin store is
 * created on its first opening and reused after that. The activity pushes store events in through
 * queryDone, syncedPurchase, syncError and syncFailure, which do nothing until the store has been
 * opened once. clearView detaches the listener, so a fade that ends later no longer reaches the
 * activity.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.dialogs.GiveUpGameDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;

/**
 * A game's status: the header with both names and the score, one row a round, and the play
 * button in the game's state (play, sync, rematch or wait). Play fades the view out and then tells
 * the listener it is off screen; sync uploads the round; rematch opens the game mode chooser
 * against the opponent, as the game-finished dialog's rematch does. An ongoing game also offers to
 * give it up, after which the game is shown again from the database. The coins store opens over the
 * screen, with a warning triangle on its bank while a purchase could not be sent to the server.
 */
@SuppressLint("ViewConstructor")
public class GameStatusView extends LinearLayout implements PlayGameButtonListener, CoinsStoreView.CoinsStoreListener {

    /**
     * One duration is used for both the fade in and the fade out.
     */
    private static final int FADE_MILLIS = 300;

    private final GameActivity mGameActivity;
    private final PlayGameButton mPlayGameButton;
    /**
     * Not final because clearView sets it to null; every use checks for null first.
     */
    private GameActivityActionListner mListener;
    private final User mUser;
    private final DatabaseHandler mDbHandler;
    private final QkSettingsHelper mQkSettings;
    private final QkIapHelper mQkIapHelper;
    private final FeoPopupHandler mPopupHandler;
    private final int mWidth;
    private final int mHeight;
    /**
     * Null until openCoinsStore first runs; the sync methods rely on this to skip their updates.
     */
    private CoinsStoreView mCoinsStore;

    public GameStatusView(GameActivity gameActivity, int width, int height, GameActivityActionListner listener,
                          boolean animateIn, QkGame game, User user, DatabaseHandler dbHandler,
                          QkSettingsHelper qkSettings, QkIapHelper qkIapHelper) {
        super(gameActivity);
        mGameActivity = gameActivity;
        mListener = listener;
        mUser = user;
        mDbHandler = dbHandler;
        mQkSettings = qkSettings;
        mQkIapHelper = qkIapHelper;
        mPopupHandler = new FeoPopupHandler(gameActivity);
        mWidth = width;
        mHeight = height;
        // mOpponent is declared at the end of the class, but since it is final it must still be
        // assigned here in the constructor.
        mOpponent = game.getOpponent();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The margin is 5% of the width on every side, and rows are the width minus both margins:
        // a width of 720 gives a 36 px margin and 648 px rows.
        int margin = (int) (width * 0.05f);
        int rowWidth = width - 2 * margin;
        setPadding(margin, margin, margin, margin);

        int headerHeight = (int) (height * 0.15f);
        addView(new GameStatusHeaderView(gameActivity, rowWidth, headerHeight, game, user, false),
                new LayoutParams(rowWidth, headerHeight));

        // Each round row is 8% of the height, while the header takes 15%.
        int rowHeight = (int) (height * 0.08f);
        // A finished game has no current round, so every row, including the last one, is drawn as
        // a finished row.
        QkRound currentRound = game.getGameState() == GameState.FINISHED ? null : game.getCurrentRound();
        for (QkRound round : game.getRounds()) {
            // This is an identity comparison: only the exact round object returned by
            // getCurrentRound gets the current-row view.
            View row = round == currentRound
                    ? new GameStatusCurrentRowView(gameActivity, rowHeight, rowWidth, round, user, game.getOpponent(), game.isMyTurn(), game)
                    : new GameStatusFinishedRowView(gameActivity, rowHeight, rowWidth, round, user, game.getOpponent(), game);
            addView(row, new LayoutParams(rowWidth, rowHeight));
        }

        mPlayGameButton = new PlayGameButton(gameActivity, (int) (width * 0.6f), this);
        // The button takes the game's in-game state and calls back into this view through the
        // PlayGameButtonListener methods below.
        mPlayGameButton.setState(game.getInGameState());
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = margin;
        addView(mPlayGameButton, buttonParams);

        if (game.getGameState() == GameState.MY_TURN || game.getGameState() == GameState.OPPONENT_TURN) {
            // Copying buttonParams gives the give-up button the same wrap size and top margin
            // without sharing the params object.
            addView(createGiveUpButton(game, user, dbHandler), new LayoutParams(buttonParams));
        }

        if (animateIn) {
            startAnimation(AnimationFactory.fadeInAnimation(FADE_MILLIS, 0));
        }
    }

    private Button createGiveUpButton(final QkGame game, final User user, final DatabaseHandler dbHandler) {
        Button giveUp = new Button(mGameActivity);
        giveUp.setId(R.id.give_up_button);
        giveUp.setText(R.string.game_giveup_title);
        giveUp.setTextColor(Color.WHITE);
        giveUp.setBackgroundResource(R.drawable.give_up_button_selector);
        giveUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new GiveUpGameDialog(mGameActivity, game, dbHandler, new GiveUpDialogListener() {
                    @Override
                    public void userGaveUp(String title, String message) {
                        // The dialog's result is shown only if it has a title or a message;
                        // whichever half is missing becomes an empty string.
                        if (title != null || message != null) {
                            new CustomDialog.Builder(mGameActivity)
                                    .withTitle(title == null ? "" : title)
                                    .withText(message == null ? "" : message)
                                    .addButton(0, mGameActivity.getString(android.R.string.ok), null, true, false)
                                    .build().show();
                        }
                        // This runs in both cases, whether or not a message was shown.
                        mGameActivity.reloadViewLocal();
                    }
                }, user).show();
            }
        });
        return giveUp;
    }

    @Override
    public void playGamePressed() {
        // The listener is told only when the fade ends, so the next view replaces this one after
        // it has vanished; if clearView ran in the meantime, nothing is reported.
        Animation fadeOut = AnimationFactory.fadeOutAnimation(FADE_MILLIS, this);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mListener != null) {
                    mListener.viewAnimatedOffScreen(GameStatusView.this);
                }
            }
        });
        startAnimation(fadeOut);
    }

    @Override
    public void synchGamePressed() {
        // Does nothing once clearView has cleared the listener.
        if (mListener != null) {
            mListener.reloadView();
        }
    }

    @Override
    public void rematchGamePressed() {
        // The rematch start is logged before the chooser opens against this game's opponent.
        FbEventsHelper.startedGame(FacebookLoggerDelegateProvider.newLogger(mGameActivity), mDbHandler.getSettings(), FbEventsHelper.StartedGameValues.REMATCH);
        QkPermissionsHelper.openGameModeSelector(mGameActivity, mUser, mOpponent, mDbHandler);
    }

    @Override
    public GameActivity getGameActivity() {
        return mGameActivity;
    }

    public PlayGameButton getPlayGameButton() {
        return mPlayGameButton;
    }

    /**
     * Opens the coins store over the screen, with the user's coins and the store's bundles.
     */
    public void openCoinsStore() {
        // Created once and kept, so later openings reuse the same store view and only refresh it.
        if (mCoinsStore == null) {
            mCoinsStore = new CoinsStoreView(mGameActivity, mWidth, mHeight, this);
        }
        // Both the coins and the bundles are refreshed on every opening.
        mCoinsStore.lifelineBankView.updateCoinsGUI(mUser, mQkSettings);
        mCoinsStore.updateCoinsBundleGUI(mQkIapHelper, mQkSettings);
        mPopupHandler.showPopup(mCoinsStore);
    }

    @Override
    public void coinsStoreCloseClicked() {
        mPopupHandler.closePopup();
    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData qkCoinsData) {
        // Only success closes the store; begin, error and failure leave it open and do nothing
        // here.
        mQkIapHelper.performCoinsPurchase(qkCoinsData.sku, new QkIapHelper.PurchaseListener() {
            @Override
            public void begin() {
            }

            @Override
            public void success() {
                mPopupHandler.closePopup();
            }

            @Override
            public void error() {
            }

            @Override
            public void failure() {
            }
        }, "game");
    }

    public void clearView() {
        // Clearing the listener stops pending fades and sync presses from reaching the activity
        // after this view has been replaced.
        mListener = null;
        mPopupHandler.closePopup();
    }

    /**
     * Back closes the coins store when it is open; otherwise the activity handles the back key.
     */
    public boolean onBackPressed() {
        return mPopupHandler.onBackPressed();
    }

    /**
     * Rebuilds the bundle buttons from the helper's current inventory, but only if the store has
     * been opened.
     */
    public void queryDone() {
        if (mCoinsStore != null) {
            mCoinsStore.updateCoinsBundleGUI(mQkIapHelper, mQkSettings);
        }
    }

    public void syncedPurchase() {
        // The coin count is reloaded from the database before the bank is redrawn, then the
        // warning triangle is removed.
        mUser.setCoins(mDbHandler.getUserCoins(mUser.getId()));
        if (mCoinsStore != null) {
            mCoinsStore.lifelineBankView.updateCoinsGUI(mUser, mQkSettings);
            mCoinsStore.lifelineBankView.removeWarningTriangle();
        }
    }

    /**
     * Removes the warning without changing the coin count.
     */
    public void syncError() {
        if (mCoinsStore != null) {
            mCoinsStore.lifelineBankView.removeWarningTriangle();
        }
    }

    public void syncFailure() {
        if (mCoinsStore != null) {
            // Tapping the triangle retries sending purchases to the server; a later syncedPurchase
            // or syncError removes it again.
            mCoinsStore.lifelineBankView.addWarningTriangle(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQkIapHelper.syncPurchasesToServer();
                }
            });
        }
    }

    private final User mOpponent;
}
