/*
 * Asks the user to confirm giving up a game. The message names the point loss from settings,
 * except for product 2 against a non-human opponent, where a no-loss text is shown. Confirming
 * sends a give-up request. On success, the returned game is parsed through the database handler,
 * and the game's unsynced coins are cleared. The user's cached unsynced total is then recomputed,
 * and the server's popup title and message go to the listener.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class GiveUpGameDialog {

    private DatabaseHandler mDbHandler;

    private CustomDialog mDialog;
    private QkGame mGame;
    private GiveUpDialogListener mListener;
    private User mUser;
    private Activity mActivity;

    public GiveUpGameDialog(@NonNull Activity activity, QkGame game, DatabaseHandler dbHandler, GiveUpDialogListener listener, User user) {

        mDbHandler = dbHandler;
        mGame = game;
        mListener = listener;
        mUser = user;
        mActivity = activity;
        mDialog = initDialog(activity);
    }

    private CustomDialog initDialog(@NonNull Context context) {

        // Requires the game to have an opponent, since isNotHuman is called on it directly.
        final boolean showNoLoss = ProductHelper.getProduct(context) == 2 && mGame.getOpponent().isNotHuman();

        String message = context.getString(showNoLoss ? R.string.game_giveup_mess_no_loss : R.string.game_giveup_mess);

        if(!showNoLoss) {

            // Only the loss template is formatted, inserting the configured give-up point loss
            // with English number formatting.
            message = String.format(Locale.ENGLISH, message, mDbHandler.getSettings().getGiveUpPointLoss());
        }

        return new CustomDialog.Builder(context)
            .withTitle(R.string.game_giveup_title_q)
            .withText(message)
            .addButton(1, context.getString(android.R.string.cancel), null, true, false)
            .addButton(0, context.getString(R.string.game_giveup_title), new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {

                    // The request is tied to mActivity. Only the success path is overridden here;
                    // failures go to the callback base class.
                    QkApiWrapper.getInstance(mActivity).giveUpGame(mGame).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(mActivity) {
                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {

                            final JSONObject gameObject = responseBody.optJSONObject("game");
                            // The parsed game comes from the response's "game" object and supplies
                            // the id used for the coin reset.
                            final QkGame game = QkGaeJsonHelper.gameFromJson(mActivity, gameObject, mDbHandler, mUser);

                            //Reset unsynced coins
                            mDbHandler.setGameCoinsUnsynced(game.getId(), 0L);
                            // The cache is recomputed after zeroing so the user's unsynced total
                            // no longer includes this game's coins.
                            long unsyncedCoins = mDbHandler.updateUnsyncedCoinsCache(mUser.getId());
                            mUser.setUnsyncedCoins(unsyncedCoins);

                            final JSONObject popup = responseBody.optJSONObject("popup");

                            final String popUpTitle = QkJson.getString(popup, "popup_title");
                            final String popUpMess = QkJson.getString(popup, "popup_mess");

                            // The listener gets the server-supplied popup texts and decides what
                            // to show.
                            mListener.userGaveUp(popUpTitle, popUpMess);
                        }
                    });
                }
            }, true, false)
            .build();
    }

    /**
     * Shows the dialog built in the constructor.
     */
    public void show() {

        mDialog.show();
    }
}
