package se.brisatra.quizkampen.act.game;

import android.view.View;

/**
 * What the game screen's views ask of their activity: the next view once one has left the screen,
 * the upload of the round, and a local save of the answers given so far.
 */
public interface GameActivityActionListner {
	/**
	 * v has finished its way off screen; its id tells which view comes next.
	 */
	public void viewAnimatedOffScreen(View v);

	/**
	 * Uploads the played round and shows the status view again.
	 */
	public void reloadView();

	/**
	 * Marks the game as needing sync and saves it locally.
	 */
	public void saveanswers();
}
