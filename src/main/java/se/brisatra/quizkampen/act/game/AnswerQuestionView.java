package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.QuestionCardFactory;

/**
 * The screen where the round's questions are answered, one after another from the first one the
 * player has not answered. Each comes as a QuestionCard showing its category; a tap flips it to the
 * question, the question counts as started (and is saved so) and its time runs while the answer
 * buttons are shown. A tap on an answer, or the end of the time, marks the right answer and the
 * wrong pick, shows the opponent's answer where there is one and saves the answer; a tap or a swipe
 * on the card then flies it out for the next question. After the last one the view tells its
 * listener that it is off screen, which uploads the round.
 * <p>
 * In a game with lifelines (mode 1) a row of lifelines sits under the buttons, with the player's
 * coins: the statistics bars (where the question has statistics), the guard (two picks, either may
 * be right) and 50/50 (two wrong answers go). Each may be used once a question; one of the game's
 * free lifelines costs nothing, any other costs {@link #LIFELINE_PRICE} coins.
 */
@SuppressLint("ViewConstructor")
public class AnswerQuestionView extends FrameLayout implements QuestionCardAnimationListener, View.OnClickListener {

	static final int LIFELINE_FIFTY_FIFTY = 1;
	static final int LIFELINE_STATS = 2;
	static final int LIFELINE_GUARD = 3;
	static final int LIFELINE_PRICE = 10;

	private static final int CARD_IN_MILLIS = 500;
	private static final int TICK_MILLIS = 100;
	private static final int[] LIFELINE_TYPES = {LIFELINE_STATS, LIFELINE_GUARD, LIFELINE_FIFTY_FIFTY};
	private static final int[] LIFELINE_NAMES = {R.string.lifeline_stats, R.string.lifeline_guard,
			R.string.lifeline_fifty_fifty};

	private GameActivity mGameActivity;
	private GameActivityActionListner mListener;
	private final QkGame mGame;
	private final User mUser;
	private final QkSettingsHelper mQkSettings;
	private final QkQuestionSet mQuestionSet;
	private final int mCardWidth;
	private final Handler mHandler = new Handler();

	private final TextView mRoundText;
	private final ProgressBar mTimeBar;
	private final TextView mTimeText;
	private final FrameLayout mCardHolder;
	private final TextView mHintText;
	private final AlternativeButtons mAlternativeButtons;
	private final ArrayList<Button> mLifelineButtons = new ArrayList<Button>();
	private LifelineBankView mBankView;

	private QuestionCard mCard;
	private QkQuestion mQuestion;
	private View mOpponentMarker;
	private boolean mAnswering;
	private boolean mGuardActive;
	private int mAnswerMillis;
	private int mElapsedMillis;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mAnswering) {
				return;
			}
			mElapsedMillis += TICK_MILLIS;
			showTimeLeft();
			if (mElapsedMillis >= mAnswerMillis) {
				timeOut();
			} else {
				mHandler.postDelayed(this, TICK_MILLIS);
			}
		}
	};

	public AnswerQuestionView(GameActivity gameActivity, int width, int height, GameActivityActionListner listener,
			QkGame game, User user, DatabaseHandler dbHandler, QkSettingsHelper qkSettings, QkIapHelper qkIapHelper) {
		super(gameActivity);
		mGameActivity = gameActivity;
		mListener = listener;
		mGame = game;
		mUser = user;
		mQkSettings = qkSettings;
		mQuestionSet = game.getCurrentRound().getChosenQuestionSet();
		int margin = QuestionCardFactory.getCardHorizontalMargin(width, height);
		mCardWidth = QuestionCardFactory.getCardWidth(width, margin);

		LinearLayout column = new LinearLayout(gameActivity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		column.setPadding(margin, margin / 2, margin, margin / 2);
		addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mRoundText = createText(width * 0.045f);
		mRoundText.setId(R.id.answer_round_text);
		column.addView(mRoundText);

		LinearLayout timeRow = new LinearLayout(gameActivity);
		timeRow.setGravity(Gravity.CENTER_VERTICAL);
		mTimeBar = new ProgressBar(gameActivity, null, android.R.attr.progressBarStyleHorizontal);
		mTimeBar.setId(R.id.answer_time_bar);
		timeRow.addView(mTimeBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mTimeText = createText(width * 0.045f);
		mTimeText.setId(R.id.answer_time_text);
		timeRow.addView(mTimeText, new LinearLayout.LayoutParams((int) (width * 0.12f), LayoutParams.WRAP_CONTENT));
		column.addView(timeRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mCardHolder = new FrameLayout(gameActivity);
		mCardHolder.setClipChildren(false);
		column.addView(mCardHolder, new LinearLayout.LayoutParams(mCardWidth, (int) (height * 0.34f)));

		mHintText = createText(width * 0.04f);
		mHintText.setId(R.id.answer_hint_text);
		column.addView(mHintText);

		mAlternativeButtons = new AlternativeButtons(gameActivity, width - 2 * margin, (int) (height * 0.3f), margin,
				mCardWidth, this);
		for (AlternativeButton button : mAlternativeButtons.getButtons()) {
			button.getAlternativeBackgroundView().setId(R.id.answer_button);
		}
		column.addView(mAlternativeButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (height * 0.3f)));

		if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
			column.addView(createLifelineRow(gameActivity, (int) (height * 0.1f)));
		}
		mAlternativeButtons.addLifeLineCrackAnimations(this);

		showNextQuestion();
	}

	private TextView createText(float size) {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		text.setShadowLayer(2, 1, 1, Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		return text;
	}

	private LinearLayout createLifelineRow(GameActivity gameActivity, int height) {
		LinearLayout row = new LinearLayout(gameActivity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		mBankView = new LifelineBankView(gameActivity, height / 2, false, null);
		mBankView.updateCoinsGUI(mUser, mQkSettings);
		row.addView(mBankView, new LinearLayout.LayoutParams(mBankView.width, mBankView.height));
		for (int i = 0; i < LIFELINE_TYPES.length; i++) {
			final int type = LIFELINE_TYPES[i];
			Button button = new Button(gameActivity);
			button.setId(R.id.lifeline_button);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.17f);
			button.setAllCaps(false);
			button.setPadding(0, 0, 0, 0);
			button.setTag(LIFELINE_NAMES[i]);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					useLifeline(type);
				}
			});
			mLifelineButtons.add(button);
			row.addView(button, new LinearLayout.LayoutParams(0, height, 1f));
		}
		updateLifelineButtons();
		return row;
	}

	/**
	 * Deals the card of the first question not answered yet, or, when all are, leaves the screen.
	 */
	private void showNextQuestion() {
		int index = mQuestionSet.currentQuestion();
		if (index >= mQuestionSet.getNofQuestions()) {
			if (mListener != null) {
				mListener.viewAnimatedOffScreen(this);
			}
			return;
		}
		mQuestion = mQuestionSet.getQuestions().get(index);
		mGuardActive = false;
		mRoundText.setText(getContext().getString(R.string.answer_round_question,
				mGame.getRounds().indexOf(mGame.getCurrentRound()) + 1, index + 1, mQuestionSet.getNofQuestions()));
		mAnswerMillis = (int) (1000 * (mQuestion.getAnswerTime() > 0 ? mQuestion.getAnswerTime() : QkQuestion.DEFAULT_ANSWER_TIME));
		mElapsedMillis = 0;
		showTimeLeft();
		mHintText.setText(R.string.answer_tap_to_flip);

		mCard = new QuestionCard(mGameActivity, mQuestion, this, mCardWidth, mGame.getMode(),
				mQkSettings.imageQuestionRetries, mGame.isImageQuestionDisabled());
		mCardHolder.addView(mCard, new FrameLayout.LayoutParams(mCardWidth, LayoutParams.MATCH_PARENT));
		mCard.animateCardIn(CARD_IN_MILLIS);
		updateLifelineButtons();
	}

	private void showTimeLeft() {
		mTimeBar.setMax(mAnswerMillis);
		mTimeBar.setProgress(mAnswerMillis - mElapsedMillis);
		int secondsLeft = (mAnswerMillis - mElapsedMillis + 999) / 1000;
		mTimeText.setText(String.format(Locale.ENGLISH, "%d", Math.max(0, secondsLeft)));
	}

	@Override
	public void cardHasAnimatedIn() {
	}

	@Override
	public void cardWillFlip() {
		mHintText.setText("");
	}

	@Override
	public void startingFlip() {
	}

	/**
	 * The question is started and saved as started, so that leaving now counts it as not answered
	 * in time; the buttons come in and the time starts.
	 */
	@Override
	public void questionCardHasFlipped() {
		if (mCard == null || mAnswering) {
			return;
		}
		mQuestion.startQuestion();
		if (mListener != null) {
			mListener.saveanswers();
		}
		mCard.showCopyright();
		mAlternativeButtons.setAlternatives(mCard.getActuallyUsedQuestion());
		mAlternativeButtons.setAlternativeButtonsEnabled(true);
		mAlternativeButtons.animateButtonsIn();
		mAnswering = true;
		updateLifelineButtons();
		mHandler.postDelayed(mTick, TICK_MILLIS);
	}

	/**
	 * A tap on an answer button. Under the guard the first pick is only marked; the second
	 * answers, right when either pick is.
	 */
	@Override
	public void onClick(View v) {
		if (!mAnswering) {
			return;
		}
		AlternativeButton picked = null;
		for (AlternativeButton button : mAlternativeButtons.getButtons()) {
			if (button.getAlternativeBackgroundView() == v) {
				picked = button;
			}
		}
		if (picked == null || picked.isLifelineGuardedSelected()) {
			return;
		}
		if (mGuardActive) {
			picked.setLifelineGuardedSelected(true);
			int picks = 0;
			for (AlternativeButton button : mAlternativeButtons.getButtons()) {
				if (button.isLifelineGuardedSelected()) {
					picks++;
				}
			}
			if (picks < 2 && !picked.isCorrect()) {
				return;
			}
			boolean correct = mAlternativeButtons.getAnsweredCorrect();
			answer(correct ? mAlternativeButtons.getCorrectButton() : picked);
		} else {
			picked.lightUp();
			answer(picked);
		}
	}

	private void answer(AlternativeButton picked) {
		stopQuestion();
		mQuestion.setMyAnswer(new QkUserAnswer(picked.getAlternative()));
		if (!picked.isCorrect()) {
			mAlternativeButtons.getCorrectButton().lightUp();
			mAlternativeButtons.getCorrectButton().startBlinking();
		}
		questionDone();
	}

	/**
	 * The time is up: the question counts as timed out and the right answer lights up and blinks.
	 */
	private void timeOut() {
		stopQuestion();
		mQuestion.setMyAnswer(new QkUserAnswer(QkUserAnswerState.TIMED_OUT));
		mAlternativeButtons.getCorrectButton().lightUp();
		mAlternativeButtons.getCorrectButton().startBlinking();
		questionDone();
	}

	private void stopQuestion() {
		mAnswering = false;
		mHandler.removeCallbacks(mTick);
		mAlternativeButtons.setAlternativeButtonsEnabled(false);
		mAlternativeButtons.setLifelineInformation(mQuestion);
	}

	private void questionDone() {
		showOpponentAnswer();
		updateLifelineButtons();
		if (mListener != null) {
			mListener.saveanswers();
		}
		mHintText.setText(R.string.answer_tap_to_continue);
		mCard.setSwipeEnabled(true);
	}

	/**
	 * Puts the opponent's name on the button of the opponent's answer, if the opponent has picked
	 * one.
	 */
	private void showOpponentAnswer() {
		AlternativeButton button = mAlternativeButtons.getOpponentButton();
		if (button == null) {
			return;
		}
		TextView marker = new TextView(getContext());
		marker.setId(R.id.answer_opponent_marker);
		marker.setText(mGame.getOpponent().getName());
		marker.setTextColor(Color.WHITE);
		marker.setBackgroundColor(0xCC303F9F);
		marker.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimeText.getTextSize() * 0.7f);
		marker.setPadding(6, 2, 6, 2);
		FrameLayout wrapper = new FrameLayout(getContext());
		wrapper.addView(marker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
		mAlternativeButtons.addView(wrapper);
		mAlternativeButtons.placeViewInAnswerButton(wrapper, button);
		mOpponentMarker = wrapper;
	}

	@Override
	public void cardWillFlyOut() {
		mHintText.setText("");
		if (mOpponentMarker != null) {
			mAlternativeButtons.removeView(mOpponentMarker);
			mOpponentMarker = null;
		}
		mAlternativeButtons.resetActiveLifelines();
		mAlternativeButtons.animateButtonsOut();
	}

	/**
	 * The card is taken away after the animation's callback has returned, then the next question
	 * comes.
	 */
	@Override
	public void cardHasFlewnOut(final ViewGroup layout) {
		mCard = null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The fly-out fills after, so the card would stay drawn as a leaving child.
				layout.clearAnimation();
				mCardHolder.removeView(layout);
				if (mListener != null) {
					showNextQuestion();
				}
			}
		});
	}

	/**
	 * Uses a lifeline on the current question: a free one of the game, or else one paid with coins.
	 */
	void useLifeline(int type) {
		if (!mAnswering || usedOnQuestion(type)) {
			return;
		}
		ArrayList<Integer> free = mGame.getMyFreeLifelines();
		if (free != null && free.contains(type)) {
			free.remove(Integer.valueOf(type));
		} else if (coins() >= LIFELINE_PRICE) {
			mGame.updateUnsyncedCoins(-LIFELINE_PRICE);
			mUser.setUnsyncedCoins(mUser.getUnsyncedCoins() - LIFELINE_PRICE);
		} else {
			Toast.makeText(getContext(), R.string.lifeline_not_enough_coins, Toast.LENGTH_SHORT).show();
			return;
		}
		mQuestion.addMyLifeline(new QkLifeline(type));
		switch (type) {
			case LIFELINE_STATS:
				mAlternativeButtons.showStats(mCard.getActuallyUsedQuestion().getStats());
				break;
			case LIFELINE_GUARD:
				mGuardActive = true;
				mAlternativeButtons.showGuard();
				break;
			case LIFELINE_FIFTY_FIFTY:
				mAlternativeButtons.showShake();
				break;
		}
		updateLifelineButtons();
	}

	private boolean usedOnQuestion(int type) {
		for (QkLifeline lifeline : mQuestion.getMyLifelines()) {
			if (lifeline.type == type) {
				return true;
			}
		}
		return false;
	}

	private long coins() {
		return mUser.getCoins() == null ? 0 : mUser.getCurrentCoins(getContext(), mQkSettings);
	}

	/**
	 * Each lifeline button shows its price (or that it is free) and is enabled while the question
	 * runs and the lifeline is not used on it; the statistics need the question's statistics.
	 */
	private void updateLifelineButtons() {
		if (mBankView == null) {
			return;
		}
		mBankView.updateCoinsGUI(mUser, mQkSettings);
		ArrayList<Integer> free = mGame.getMyFreeLifelines();
		for (int i = 0; i < mLifelineButtons.size(); i++) {
			Button button = mLifelineButtons.get(i);
			int type = LIFELINE_TYPES[i];
			String price = free != null && free.contains(type) ? getContext().getString(R.string.lifeline_free)
					: getContext().getString(R.string.lifeline_bank_coins, LIFELINE_PRICE);
			button.setText(getContext().getString((Integer) button.getTag()) + "\n" + price);
			boolean enabled = mAnswering && !usedOnQuestion(type);
			if (type == LIFELINE_STATS) {
				enabled &= mCard != null && mCard.getActuallyUsedQuestion().getStats() != null;
			}
			button.setEnabled(enabled);
		}
	}

	public void clearView() {
		mAnswering = false;
		mHandler.removeCallbacksAndMessages(null);
		mAlternativeButtons.clearView();
		mListener = null;
		mGameActivity = null;
	}

	/**
	 * Nothing of its own to close, so the activity handles the back key; a started question is
	 * saved as started already.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void queryDone() {
		updateLifelineButtons();
	}

	public void syncedPurchase() {
		updateLifelineButtons();
	}

	public void syncError() {
	}

	public void syncFailure() {
	}
}
