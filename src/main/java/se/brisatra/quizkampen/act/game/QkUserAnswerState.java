package se.brisatra.quizkampen.act.game;

/**
 * How far a player got with a question.
 */
public enum QkUserAnswerState {
	NOT_ANSWERED,
	QUESTION_STARTED,
	ANSWERED,
	TIMED_OUT,
	QUESTION_DISRUPTED
}
