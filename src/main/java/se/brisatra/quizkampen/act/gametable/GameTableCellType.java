package se.brisatra.quizkampen.act.gametable;

/**
 * The kinds of row on the game table. The order is the order of the rows within a section:
 * the play button first, then your turn, the opponent's turn, the waiting challenges and the
 * finished games.
 */
public enum GameTableCellType {
	PLAY_BUTTON,
	MY_TURN,
	OPPONENT_TURN,
	WAITING_ACCEPT,
	FINISHED
}
