package se.brisatra.quizkampen.act.gametable;

/**
 * Told when a corner button of the game table is tapped: a TV corner asks for the TV login, any
 * other corner for its link.
 */
public interface CornerButtonListner {
	void onTvClick();

	void onURLClick();
}
