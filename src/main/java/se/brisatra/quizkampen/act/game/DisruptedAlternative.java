package se.brisatra.quizkampen.act.game;

/**
 * The answer of a player whose question was disrupted: server index 8, never correct.
 */
public class DisruptedAlternative extends QuestionAlternative {

	public static final int SERVER_INDEX = 8;

	public DisruptedAlternative() {
		super("", SERVER_INDEX);
	}
}
