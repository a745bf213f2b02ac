package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;

/**
 * Where the player chooses the round's category (products 0 and 1): a header naming the opponent
 * and the round's question sets as round buttons in the category's colour, placed on a circle
 * around the middle of the screen. The first tap chooses: the set goes to
 * {@link QkRound#setChosenQuestionSet}, the view fades out and then tells its listener that it is
 * off screen.
 */
@SuppressLint("ViewConstructor")
public class CircularChooseCategoryView extends RelativeLayout implements CleanableView, ChooseCategoryListener {

	private static final int FADE_IN_MILLIS = 400;
	private static final int FADE_OUT_MILLIS = 500;
	private static final int REVEAL_SOUND_DELAY_MILLIS = 190;

	private GameActivityActionListner mListener;
	private final QkRound mRound;
	private final ArrayList<TextView> mCategoryViews = new ArrayList<TextView>();
	private boolean mChosen;

	public CircularChooseCategoryView(GameActivity gameActivity, int width, int height,
			GameActivityActionListner listener, QkRound round, User opponent) {
		super(gameActivity);
		mListener = listener;
		mRound = round;

		TextView header = new TextView(gameActivity);
		header.setText(gameActivity.getString(R.string.choose_category_against) + "\n" + opponent.getName());
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.WHITE);
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.06f);
		header.setId(R.id.choose_category_header);
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.topMargin = (int) (height * 0.04f);
		addView(header, headerParams);

		// The sets lie on a circle around the middle of the space below the header: the first at
		// the top, the others below it to the right and to the left.
		int size = (int) (Math.min(width, height) * 0.36f);
		float radius = size * 0.75f;
		float centerX = width / 2f;
		float centerY = height * 0.5f;
		ArrayList<QkQuestionSet> sets = round.getQuestionSets();
		for (int i = 0; i < sets.size(); i++) {
			double angle = Math.toRadians(-90 + i * 360.0 / sets.size());
			int left = (int) (centerX + radius * Math.cos(angle) - size / 2f);
			int top = (int) (centerY + radius * Math.sin(angle) - size / 2f);
			TextView category = createCategoryView(gameActivity, sets.get(i), size);
			LayoutParams params = new LayoutParams(size, size);
			params.leftMargin = Math.max(0, left);
			params.topMargin = Math.max(0, top);
			addView(category, params);
			mCategoryViews.add(category);
		}

		startAnimation(AnimationFactory.fadeInAnimation(FADE_IN_MILLIS, 0));
		postDelayed(new Runnable() {
			@Override
			public void run() {
				SoundHandler.getInstance(getContext()).playSound(getContext(), 0);
			}
		}, REVEAL_SOUND_DELAY_MILLIS);
	}

	private TextView createCategoryView(GameActivity gameActivity, final QkQuestionSet set, int size) {
		TextView view = new TextView(gameActivity);
		view.setText(set.getCategory().getName(gameActivity));
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setShadowLayer(2, 1, 1, Color.BLACK);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.12f);
		int padding = size / 8;
		view.setPadding(padding, padding, padding, padding);
		view.setId(R.id.choose_category_item);

		int color = set.getCategory().getColor();
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, circle(darker(color)));
		background.addState(new int[]{}, circle(color));
		view.setBackground(background);
		view.setClickable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCategorySelected(set);
			}
		});
		return view;
	}

	private static GradientDrawable circle(int color) {
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(color);
		circle.setStroke(4, Color.WHITE);
		return circle;
	}

	private static int darker(int color) {
		return Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3, Color.blue(color) * 2 / 3);
	}

	/**
	 * Only the first choice counts; the chosen set is in the round before the listener hears that
	 * the view is off screen.
	 */
	@Override
	public void onCategorySelected(QkQuestionSet chosenQuestionSet) {
		if (mChosen) {
			return;
		}
		mChosen = true;
		mRound.setChosenQuestionSet(chosenQuestionSet);
		for (TextView view : mCategoryViews) {
			view.setClickable(false);
		}
		Animation fadeOut = AnimationFactory.fadeOutAnimation(FADE_OUT_MILLIS, this);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mListener != null) {
					mListener.viewAnimatedOffScreen(CircularChooseCategoryView.this);
				}
			}
		});
		startAnimation(fadeOut);
	}

	@Override
	public void cleanView() {
		mListener = null;
		for (TextView view : mCategoryViews) {
			view.setOnClickListener(null);
		}
	}
}
