/*
 * A status row for the round in progress that adds a turn text on top of the finished-row layout.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.TextView;

import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class GameStatusCurrentRowView extends GameStatusFinishedRowView {

    public GameStatusCurrentRowView(Context context, int height, int width, QkRound round, User me, User opponent, boolean isMyTurn, QkGame game) {
        super(context, height, width, round, me, opponent, game);
        this.game = game;

        // A timeout or give-up by one side shows that side's turn text unless its dots already
        // show. Otherwise my text shows only when my dots don't, and the opponent's text shows
        // whenever it isn't my turn.
        if ((game.opponentTimedOut() || game.opponentGaveUp()) && !opponentDotsAreShowing) {
            addOpponentTurnText(context);
        } else if ((game.youTimedOut() || game.youGaveUp()) && !myDotsAreShowing) {
            addMyTurnText(context);
        } else {
            if (isMyTurn && !myDotsAreShowing) {
                addMyTurnText(context);
            } else if (!isMyTurn) {
                addOpponentTurnText(context);
            }
        }
    }

    // Intentionally empty.
    private void addPlayStateTextView(TextView roundHeader) {
    }
}
