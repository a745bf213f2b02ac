package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;

/**
 * The guest's first game-table tutorial (number 20): an overlay over the activity that outlines
 * the play button and says to tap it. A tap closes it, and a tap on the target also reaches the
 * target. TutorialGameTable3 is the same with another target and text.
 */
public class TutorialGameTable1 {

	/**
	 * How many times the tutorial must have been shown before it counts as seen.
	 */
	public static final int SEEN_TIME = 1;

	/**
	 * TutorialView.isSeen reads the same counter: preferences "tutorials", key "tutorial_N".
	 */
	private static final String PREFS_NAME = "tutorials";

	private final Context mContext;
	private final boolean mDim;
	private final Runnable mOnDismissed;
	private final int mNumber;
	private final int mTextRes;
	private final ArrayList<TutorialTarget> mTargets = new ArrayList<>();
	private Overlay mOverlay;
	private boolean mActive;

	/**
	 * @param dim         whether the overlay darkens the screen around the targets
	 * @param onDismissed run when the tutorial closes, or null
	 */
	public TutorialGameTable1(Context context, boolean dim, Runnable onDismissed) {
		this(context, dim, onDismissed, 20, R.string.tutorial_game_table_1);
	}

	TutorialGameTable1(Context context, boolean dim, Runnable onDismissed, int number, int textRes) {
		mContext = context;
		mDim = dim;
		mOnDismissed = onDismissed;
		mNumber = number;
		mTextRes = textRes;
	}

	public void addTargetView(TutorialTarget target) {
		mTargets.add(target);
		if (mOverlay != null) {
			mOverlay.invalidate();
		}
	}

	/**
	 * Puts the overlay, still hidden, on top of the activity's content.
	 */
	public void insert() {
		ViewGroup content = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
		mOverlay = new Overlay(mContext);
		mOverlay.setVisibility(View.GONE);
		content.addView(mOverlay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void show() {
		mOverlay.setVisibility(View.VISIBLE);
		mActive = true;
	}

	/**
	 * Shows the tutorial's text and counts the tutorial as shown once more.
	 */
	public void step() {
		mOverlay.mBubble.setText(mTextRes);
		mOverlay.mBubble.setVisibility(View.VISIBLE);
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = "tutorial_" + mNumber;
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
	}

	public boolean isActive() {
		return mActive;
	}

	/**
	 * Takes the overlay away and forgets the targets.
	 */
	public void removeAndClear() {
		if (mOverlay != null && mOverlay.getParent() != null) {
			((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
		}
		mOverlay = null;
		mTargets.clear();
		if (mActive && mOnDismissed != null) {
			mOnDismissed.run();
		}
		mActive = false;
	}

	/**
	 * Draws the outlines and the text bubble, and takes every touch.
	 */
	private class Overlay extends FrameLayout {
		private final TextView mBubble;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Overlay(Context context) {
			super(context);
			setWillNotDraw(false);
			setBackgroundColor(mDim ? getResources().getColor(R.color.tutorial_dim) : Color.TRANSPARENT);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(6f);
			mPaint.setColor(getResources().getColor(R.color.tutorial_outline));
			mBubble = new TextView(context);
			mBubble.setBackgroundColor(getResources().getColor(R.color.tutorial_bubble));
			mBubble.setTextColor(getResources().getColor(R.color.tutorial_bubble_text));
			mBubble.setPadding(24, 24, 24, 24);
			mBubble.setVisibility(GONE);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);
			lp.setMargins(24, 24, 24, 48);
			addView(mBubble, lp);
		}

		/**
		 * @return the target's bounds in this overlay's coordinates
		 */
		private RectF bounds(View view) {
			int[] mine = new int[2];
			int[] its = new int[2];
			getLocationInWindow(mine);
			view.getLocationInWindow(its);
			float left = its[0] - mine[0];
			float top = its[1] - mine[1];
			return new RectF(left, top, left + view.getWidth(), top + view.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (TutorialTarget target : mTargets) {
				float[] radii = new float[8];
				for (int i = 0; i < radii.length && i < target.getRadii().length; i++) {
					radii[i] = target.getRadii()[i];
				}
				Path path = new Path();
				path.addRoundRect(bounds(target.getView()), radii, Path.Direction.CW);
				canvas.drawPath(path, mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				View hit = null;
				for (TutorialTarget target : mTargets) {
					if (bounds(target.getView()).contains(event.getX(), event.getY())) {
						hit = target.getView();
					}
				}
				removeAndClear();
				if (hit != null) {
					hit.performClick();
				}
			}
			return true;
		}
	}
}
