package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.models.User;

/**
 * Where the player chooses the round's category among its question sets (products 0 and 1). For
 * now an empty view; the choice comes with the step that makes a round playable.
 */
@SuppressLint("ViewConstructor")
public class CircularChooseCategoryView extends RelativeLayout implements CleanableView {

	public CircularChooseCategoryView(GameActivity gameActivity, int width, int height,
			GameActivityActionListner listener, QkRound round, User opponent) {
		super(gameActivity);
	}

	@Override
	public void cleanView() {
	}
}
