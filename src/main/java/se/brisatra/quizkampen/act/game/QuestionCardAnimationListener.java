/*
 * Callbacks a QuestionCard fires as it animates in, flips and flies out.
 */
package se.brisatra.quizkampen.act.game;

import android.view.ViewGroup;

public interface QuestionCardAnimationListener {
	public void startingFlip();
	public void questionCardHasFlipped();
	public void cardWillFlyOut();
	public void cardHasFlewnOut(ViewGroup layout);
	public void cardWillFlip();

	public void cardHasAnimatedIn();
}
