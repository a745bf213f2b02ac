package se.brisatra.quizkampen.act.game;

/**
 * Whether an alternative is the right answer.
 */
public enum AlternativeStatus {
	CORRECT,
	WRONG
}
