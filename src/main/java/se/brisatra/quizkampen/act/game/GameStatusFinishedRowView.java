/*
 * Builds one round as a row of three columns: the player's dots a third of the width wide, a
 * category label in the middle, and the opponent's dots. The constructor decides once, from the
 * round, which dots show: the player's only if the player has answered, and the opponent's only if
 * both have. addMyTurnText and addOpponentTurnText can afterwards replace either dot column with a
 * status text. They read the game's gave-up and timed-out flags at the moment they are called.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

/**
 * One round of the status view: the player's answers as dots on the left, the round's category in
 * the middle and the opponent's dots on the right. A dot is green for a right answer, red for a
 * wrong one and grey while the answer is not shown. The opponent's answers stay hidden until the
 * player has answered the same questions.
 */
@SuppressLint("ViewConstructor")
public class GameStatusFinishedRowView extends LinearLayout {

    /**
     * The showing flags are package-visible and are set only in the constructor; nothing in this
     * class changes them later.
     */
    QkGame game;
    boolean myDotsAreShowing;
    boolean opponentDotsAreShowing;

    private final LinearLayout mMyDots;
    private final LinearLayout mOpponentDots;
    /**
     * Row height, from which the dot size, the column height and the text size are all derived.
     */
    private final int mHeight;

    public GameStatusFinishedRowView(Context context, int height, int width, QkRound round, User me, User opponent, QkGame game) {
        super(context);
        this.game = game;
        mHeight = height;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        QkQuestionSet questionSet = round.getChosenQuestionSet();
        myDotsAreShowing = round.userHasAnsweredQuestions();
        // The opponent's dots depend on the player's own, so the opponent's results stay grey
        // until the player has answered the same questions.
        opponentDotsAreShowing = myDotsAreShowing && round.opponentHasAnsweredQuestions();

        // Each side gets width / 3 and the middle gets the remainder, so a width of 100 gives
        // columns of 33, 34 and 33 that exactly fill the row.
        mMyDots = addDots(questionSet, myDotsAreShowing, true, width / 3);
        mMyDots.setContentDescription(me.getName());

        TextView category = createText(context);
        // With no chosen set yet, the label falls back to the round's number, which is its index
        // in the game's rounds plus one, so the first round gets 1.
        category.setText(questionSet != null ? questionSet.getCategory().getName(context)
                : context.getString(R.string.game_round_number, game.getRounds().indexOf(round) + 1));
        addView(category, new LayoutParams(width - 2 * (width / 3), height));

        mOpponentDots = addDots(questionSet, opponentDotsAreShowing, false, width / 3);
        mOpponentDots.setContentDescription(opponent.getName());
    }

    /**
     * Replaces the player's dots with whose turn it is, or with why the game ended.
     */
    void addMyTurnText(Context context) {
        // Giving up is checked before timing out, and both take precedence over the plain
        // your-turn text.
        int text = game.youGaveUp() ? R.string.game_gave_up : game.youTimedOut() ? R.string.game_timed_out
                : R.string.game_your_turn;
        setTurnText(context, mMyDots, text);
    }

    void addOpponentTurnText(Context context) {
        int text = game.opponentGaveUp() ? R.string.game_gave_up : game.opponentTimedOut() ? R.string.game_timed_out
                : R.string.game_opponent_turn;
        setTurnText(context, mOpponentDots, text);
    }

    private void setTurnText(Context context, LinearLayout side, int text) {
        // Only the dots are removed; the column itself stays, so its width, place and content
        // description are kept.
        side.removeAllViews();
        TextView turnText = createText(context);
        turnText.setText(text);
        side.addView(turnText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private TextView createText(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(2);
        text.setTextColor(Color.WHITE);
        text.setShadowLayer(2, 1, 1, Color.BLACK);
        // Text size is 30% of the row height, e.g. 24 px for an 80 px row.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeight * 0.3f);
        return text;
    }

    private LinearLayout addDots(QkQuestionSet questionSet, boolean showing, boolean mine, int width) {
        LinearLayout dots = new LinearLayout(getContext());
        dots.setGravity(Gravity.CENTER);
        // Without a chosen set, the dot count comes from the game's questions per round, and all
        // dots stay grey.
        int count = questionSet != null ? questionSet.getQuestions().size() : game.getnQuestionsPerRound();
        // Dots are 40% of the row height with a quarter of that as side margins: an 80 px row
        // gives 32 px dots with 8 px on each side.
        int size = (int) (mHeight * 0.4f);
        for (int i = 0; i < count; i++) {
            int dot = R.drawable.game_dot_unknown;
            if (showing) {
                QkQuestion question = questionSet.getQuestions().get(i);
                boolean correct = (mine ? question.getMyAnswer() : question.getOpponentAnswer()).isCorrect();
                dot = correct ? R.drawable.game_dot_correct : R.drawable.game_dot_wrong;
            }
            View dotView = new View(getContext());
            dotView.setBackgroundResource(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 4, 0, size / 4, 0);
            dots.addView(dotView, lp);
        }
        // Each call adds its column to the row, so the order of calls in the constructor fixes
        // left, middle and right.
        addView(dots, new LayoutParams(width, mHeight));
        return dots;
    }
}
