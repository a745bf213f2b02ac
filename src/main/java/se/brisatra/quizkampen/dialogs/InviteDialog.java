/*
 * Shows an invitation prompt for a game an opponent started, and turns the player's answer into
 * changes to the game, the local database and the server. The constructor builds the dialog once
 * from the game, the database handler and an optional listener, and show() then displays it.
 * Declining marks the game declined and records the opponent as declined, then removes the game
 * from the database only once the server confirms. Accepting saves the game first, then on server
 * success sets it to MY_TURN, saves it again and notifies the listener. When the dialog is
 * dismissed, the listener gets the game id.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.settings.DeclinedOpponents;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;

public class InviteDialog {

    private final CustomDialog mDialog;
    private final DatabaseHandler mDbHandler;
    private final QkGame mGame;
    /**
     * May be null, so each use below checks for null first.
     */
    private final InviteDialogListener mListener;
    private final Activity activity;

    public InviteDialog(@NonNull final Activity context, QkGame game, DatabaseHandler dbHandler, @Nullable InviteDialogListener listener) {
        mDbHandler = dbHandler;
        mGame = game;
        mListener = listener;
        activity = context;
        // Must come last: initDialog reads mGame at once for the opponent's name, and its click
        // handlers capture the other fields.
        mDialog = initDialog(context);
    }

    private CustomDialog initDialog(@NonNull final Context context) {
        return new CustomDialog.Builder(context)
                .withTitle(R.string.games_new_game)
                .withText(context.getString(R.string.games_x_invites_you, mGame.getOpponent().getName()))
                // button 1 declines the invitation
                .addButton(1, context.getString(android.R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                                // These local changes happen before the request is sent and
                                // whatever its outcome; only the database removal waits for server
                                // success.
                                mGame.declineInvitation();
                                DeclinedOpponents.addDeclinedOpponent(context, mGame.getOpponent());
                                QkApiWrapper.getInstance(activity).declineInvitation(mGame).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                                    @Override
                                    protected void onApiSuccess(JSONObject responseBody) {
                                        // The removal is skipped if the request fails, so the game
                                        // stays in the database.
                                        mDbHandler.removeGame(mGame);
                                    }
                                });
                            }
                }, true, true)
                // button 0 accepts the invitation
                .addButton(0, context.getString(android.R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                                // The game is saved before the request.
                                mDbHandler.saveGame(mGame);
                                // The listener is notified only after the server confirms and
                                // the game has switched to MY_TURN.
                                QkApiWrapper.getInstance(activity).acceptInvitation(mGame).enqueue(new QkErrorAgnosticCallback(activity) {
                                            @Override
                                            protected void onApiSuccess(JSONObject responseBody) {
                                                // Only a confirmed acceptance moves the game to
                                                // MY_TURN, and it is saved a second time so the
                                                // stored copy carries the new state.
                                                mGame.setGameState(GameState.MY_TURN);
                                                mDbHandler.saveGame(mGame);
                                                if (mListener != null) {
                                                    mListener.invitationAccepted();
                                                }
                                            }
                                        }
                                );
                            }
                }, true, true)
                .setDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.inviteDialogDismissed(mGame.getId());
                    }
                })
                .build();
    }

    public void show() {
        // Shows the single instance built in the constructor, so its text reflects the opponent's
        // name as it was at construction.
        mDialog.show();
    }
}
