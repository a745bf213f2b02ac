package se.brisatra.quizkampen.act.gametable;

import java.util.Comparator;

import se.brisatra.quizkampen.models.QkGame;

/**
 * Orders game-table rows by their type (the play button first, see GameTableCellType), and rows
 * of the same type by the time since their last move, the most recent first. Rows without a game
 * keep their place among equals.
 */
public class SortByGameStateComparator implements Comparator<GameTableCell> {

	@Override
	public int compare(GameTableCell a, GameTableCell b) {
		int byType = a.getGameTableCellType().compareTo(b.getGameTableCellType());
		if (byType != 0) {
			return byType;
		}
		QkGame gameA = a.getQkGame();
		QkGame gameB = b.getQkGame();
		if (gameA == null || gameB == null) {
			return 0;
		}
		return Integer.compare(gameA.getElapsedTime(), gameB.getElapsedTime());
	}
}
