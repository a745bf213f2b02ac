package se.brisatra.quizkampen.act.gametable;

/**
 * Told when the user clears the finished games off the game table.
 */
public interface ClearedGamesListener {
	void clearGames();
}
