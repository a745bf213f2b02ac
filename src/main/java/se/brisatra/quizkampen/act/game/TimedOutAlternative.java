package se.brisatra.quizkampen.act.game;

/**
 * The answer of a player whose time ran out: server index 9, never correct.
 */
public class TimedOutAlternative extends QuestionAlternative {

	public static final int SERVER_INDEX = 9;

	public TimedOutAlternative() {
		super("", SERVER_INDEX);
	}
}
