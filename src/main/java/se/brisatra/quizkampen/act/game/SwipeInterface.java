package se.brisatra.quizkampen.act.game;

import android.view.View;

/**
 * Told of the swipes and taps that an ActivitySwipeDetector sees on view v. The names give the
 * direction: left2right is a swipe from left to right.
 */
public interface SwipeInterface {
	public void bottom2top(View v);
	public void left2right(View v);
	public void right2left(View v);
	public void top2bottom(View v);
	public void normalClick(View v);
}
