package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on a view into swipes and taps for a SwipeInterface. A gesture counts as a
 * swipe once it has moved more than a third of an inch along its main axis; anything shorter is a
 * tap.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

	private final SwipeInterface mActivity;
	private final float mMinDistance;
	private float mDownX, mDownY;

	public ActivitySwipeDetector(SwipeInterface activity, Context context) {
		mActivity = activity;
		mMinDistance = context.getResources().getDisplayMetrics().xdpi / 3f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				float deltaX = event.getX() - mDownX;
				float deltaY = event.getY() - mDownY;
				if (Math.abs(deltaX) >= Math.abs(deltaY) && Math.abs(deltaX) > mMinDistance) {
					if (deltaX > 0) {
						mActivity.left2right(v);
					} else {
						mActivity.right2left(v);
					}
				} else if (Math.abs(deltaY) > mMinDistance) {
					if (deltaY > 0) {
						mActivity.top2bottom(v);
					} else {
						mActivity.bottom2top(v);
					}
				} else {
					mActivity.normalClick(v);
				}
				return true;
			default:
				return true;
		}
	}
}
