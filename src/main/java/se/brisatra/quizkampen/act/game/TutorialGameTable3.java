package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;

/**
 * The guest's game-table tutorial number 23, shown once the first one is seen: it outlines a
 * game where it is the user's turn and says to tap it.
 */
public class TutorialGameTable3 extends TutorialGameTable1 {

	/**
	 * How many times the tutorial must have been shown before it counts as seen.
	 */
	public static final int SEEN_TIME = 1;

	/**
	 * @param dim         whether the overlay darkens the screen around the targets
	 * @param onDismissed run when the tutorial closes, or null
	 */
	public TutorialGameTable3(Context context, boolean dim, Runnable onDismissed) {
		super(context, dim, onDismissed, 23, R.string.tutorial_game_table_3);
	}
}
