package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Locale;

import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * The top of a game's status: the player's name, the score (the player's first) and the
 * opponent's name, each on one line, its text shrunk until it fits. On a light background, as in
 * the game-finished dialog, the text is dark.
 */
@SuppressLint("ViewConstructor")
public class GameStatusHeaderView extends LinearLayout {

    public GameStatusHeaderView(Context context, int width, int height, QkGame game, User user, boolean onLightBackground) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int textColor = onLightBackground ? Color.DKGRAY : Color.WHITE;
        int nameWidth = (int) (width * 0.35f);

        addText(context, user.getName(), nameWidth, height * 0.2f, textColor);
        String score = String.format(Locale.ENGLISH, "%d - %d", game.getMyScore(), game.getOpponentScore());
        addText(context, score, width - 2 * nameWidth, height * 0.35f, textColor);
        addText(context, game.getOpponent().getName(), nameWidth, height * 0.2f, textColor);
    }

    private void addText(Context context, String text, int width, float textSize, int textColor) {
        FeoAutoFitTextView2 view = new FeoAutoFitTextView2(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setPadding(width / 20, 0, width / 20, 0);
        view.setTextColor(textColor);
        view.setMaxSize((int) textSize);
        addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT));
    }
}
