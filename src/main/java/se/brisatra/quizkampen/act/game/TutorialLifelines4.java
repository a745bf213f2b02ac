package se.brisatra.quizkampen.act.game;

/**
 * The fourth lifeline tutorial, the one that hands out the starting coins.
 */
public class TutorialLifelines4 {

	/**
	 * How many times the tutorial must have been shown before it counts as seen.
	 */
	public static final int SEEN_TIME = 1;
}
