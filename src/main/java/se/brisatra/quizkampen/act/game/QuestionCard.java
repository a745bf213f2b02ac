/*
 * A flippable question card: it first shows the category back, and a flip builds the front face
 * and animates to it. An image question is shown only if image questions are enabled, its picture
 * is cached and the opponent did not get text. Otherwise the backup text question is used. Before
 * each flip, retryImageQuestion may start a download instead; each download outcome posts
 * checkImageResult, which uses up one retry and calls flipCard again. Once swiping is enabled, a
 * swipe or tap flies the card out. Each stage is reported to the QuestionCardAnimationListener.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class QuestionCard extends ViewAnimator implements View.OnClickListener, SwipeInterface, Animation.AnimationListener{
	private QuestionCardAnimationListener cardFlipListner;
	private FrameLayout cardBack;
	private FrameLayout cardFront;
	private int cardWidth;
	private boolean isSwipeEnabled;
	private boolean isCardFlipped;
	private QkQuestion mActuallyUsedQuestion;
	private QkQuestion question;
	private int gameType;
	/**
	 * Only passed to the factory when the front is built.
	 */
	private boolean isCqm;
	private ProgressDialog progressDialog;
	private boolean retryToInfinity;
	/**
	 * Retries left; -1 together with retryToInfinity means no limit.
	 */
	private int nImageQuestionRetries;
	private boolean isImageQuestionsDisabled;

	public QuestionCard(QkBackgroundActivity qkDatahadlingActivity, QkQuestion question,
			QuestionCardAnimationListener cardFlipListner, int totalCardWidth, int gameType, int imageQuestionRetries, final boolean isImageQuestionDisabled) {
		super(qkDatahadlingActivity);
		// A retry count of -1 turns on unlimited download retries.
		this.retryToInfinity = (imageQuestionRetries == -1);
		this.nImageQuestionRetries = imageQuestionRetries;	
		this.isImageQuestionsDisabled = isImageQuestionDisabled;
		init(question, cardFlipListner, totalCardWidth, gameType);
		// Only the back is built now; the front waits until the first flip, so the image cache is
		// checked at flip time.
		cardBack = loadBackCard(qkDatahadlingActivity); 		
		addView(cardBack);			
	}


	
	private void init(QkQuestion question, QuestionCardAnimationListener cardFlipListner, int totalCardWidth, int gameType) {
		cardWidth = totalCardWidth;		
		mActuallyUsedQuestion = question;
		this.question = question;
		this.gameType = gameType;
		this.cardFlipListner = cardFlipListner;
		isSwipeEnabled = false;
		isCardFlipped = false;
		// Here both faces are still null, so this call does nothing. It takes effect when
		// loadBackCard and loadCardFront call it again.
		fixForKitkatAnimationBug();
		this.setId(5);

	}
	
	
	/**
	 * Works around views disappearing during hardware accelerated animations.
	 */
	public void fixForKitkatAnimationBug() {
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (cardFront != null)
				cardFront.setLayerType(LAYER_TYPE_HARDWARE, null);
			if (cardBack != null)
				cardBack.setLayerType(LAYER_TYPE_HARDWARE, null);
		}
	}

	
	/**
	 * Returns true when the opponent's used type is unknown or image, so an image is never shown
	 * to this player when the opponent got the text version.
	 */
	private boolean isImageQuestionOpponent(QkImageQuestion imageQuestion) {
		boolean result = true;
		int opponentQuestionUsedType = imageQuestion.getOpponentUsedType();
		if (opponentQuestionUsedType == QkQuestion.TYPE_UNKNOWN ||
				opponentQuestionUsedType == QkQuestion.TYPE_IMAGE) {
			Log.d("yo", "Showing image question, the opponent got one too!");
		}else{
			result = false;
			Log.d("yo", "The opponent did not get an image question. Showing text question");
		}
		return result;
	}
	
	private void loadCardFront(Context context) {
		
		// type 1 is an image question, anything else is shown as a text question
		if (question.getType() != QkQuestion.TYPE_IMAGE) {
			question.setMyUsedType(QkQuestion.TYPE_TEXT);
			cardFront = QuestionCardFactory.createCardFront(context, cardWidth, question, getIsCqm());
		}else{
			QkImageQuestion imageQuestion = (QkImageQuestion)question;
			boolean isImageInCache = ImageCacheHelper.isImageInCache(imageQuestion.getUrl(), context);
			boolean isImageQuestionOpponent = isImageQuestionOpponent(imageQuestion);
			// Falling back records TEXT on the original question and shows its backup question, so
			// getActuallyUsedQuestion then differs from getQuestion.
			if (isImageQuestionsDisabled || !isImageInCache || !isImageQuestionOpponent) {
				question.setMyUsedType(QkQuestion.TYPE_TEXT);
				mActuallyUsedQuestion = imageQuestion.getBackupQuestion();
				cardFront = QuestionCardFactory.createCardFront(context, cardWidth, mActuallyUsedQuestion, getIsCqm());

			}else {
				question.setMyUsedType(QkQuestion.TYPE_IMAGE);
				cardFront = QuestionCardFactory.createCardFront(context, cardWidth, question, gameType, getIsCqm());
			}
						

		}

		// Swipe gestures are attached to the front only, so the back can only be tapped.
		ActivitySwipeDetector swipe = new ActivitySwipeDetector(this, context);
		cardFront.setOnTouchListener(swipe);
		fixForKitkatAnimationBug();
	}

	private FrameLayout loadBackCard(QkBackgroundActivity qkDatahadlingActivity) {

		FrameLayout backCard = QuestionCardFactory.getCardBackView(qkDatahadlingActivity, question.getCategory(), cardWidth);
		// The category name becomes the back's accessibility description when one exists.
		String categoryName = question.getCategory().getName(qkDatahadlingActivity);
		if (categoryName != null)
			backCard.setContentDescription(categoryName);
		// cardBack is set before the hardware layer fix so that the fix applies to it.
		cardBack = backCard;
		fixForKitkatAnimationBug();
		return backCard;
	}

	/**
	 * Returns true only when a download has been started. flipCard then skips the flip and waits
	 * for checkImageResult to call it again. With 2 retries and a slow image: the first flip
	 * downloads, the count drops to 1, and the next flip downloads again. The count then drops to
	 * 0, and the third flip builds the front from whatever the cache then holds.
	 */
	public boolean retryImageQuestion() {
		boolean result = false;
		if ((nImageQuestionRetries > 0 || retryToInfinity) && !isImageQuestionsDisabled  &&question.getType() == QkQuestion.TYPE_IMAGE &&
				isImageQuestionOpponent((QkImageQuestion)question)) {
			QkImageQuestion imageQuestion = (QkImageQuestion)question;
			boolean hasImageInCache = ImageCacheHelper.isImageInCache(imageQuestion.getUrl(), getContext());
			if (!hasImageInCache){

				final String loading = getResources().getString(R.string.general_loading);
				Context context = getContext();
				// The dialog is created on the UI thread; outside an Activity it is shown directly
				// on the calling thread.
				if (context instanceof Activity) {
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {						
							progressDialog = ProgressDialog.show(getContext(), "", loading);
						}
					});					
				}else
					this.progressDialog = ProgressDialog.show(getContext(), "", loading);
				String url = imageQuestion.getUrl();
				ImageLoader loader = ImageCacheHelper.getImageLoader(getContext());
				loader.loadImage(url, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
							View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						// A failed image is removed from the cache so the next cache check does
						// not count it.
						ImageCacheHelper.removeImageFromCache(imageUri, getContext());
						checkImageResult();						
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						checkImageResult();
					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {
						checkImageResult();
					}

				});

				result = true;
			}




		}
		return result;
	}

	private void checkImageResult() {
		// Download callbacks may arrive off the main thread, so the dismissal and the next flip
		// are posted to the main looper.
		Runnable postRunnable = new Runnable() {
			public void run() {				
				progressDialog.dismiss();
				progressDialog = null;
				// The decrement runs before flipCard, so its retry check sees the retries left.
				// With 1 retry, one download happens before the card falls back to text.
				nImageQuestionRetries--;
				flipCard();	
			}
		};
		new Handler(Looper.getMainLooper()).post(postRunnable);
	}

	/**
	 * Each call re-checks retryImageQuestion, so a card with pending downloads flips only after
	 * the retries run out or the image is cached.
	 */
	public void flipCard() {

		isCardFlipped = true;
		if (!retryImageQuestion()) {
			// cardWillFlip fires before the front is built. The flip animation then reports
			// startingFlip and questionCardHasFlipped through this card's own animation listener
			// methods.
			cardFlipListner.cardWillFlip();
			loadCardFront(getContext());
			addView(cardFront);				
			AnimationFactory.flipTransition(this, AnimationFactory.FlipDirection.LEFT_RIGHT, this);
		} 				
	}

	@Override
	public void onClick(View v) {
		// Only the first tap flips the card. The back gets this click listener only after
		// animateCardIn ends.
		if (!isCardFlipped) {				
			isCardFlipped = true;
			flipCard();
		}

	}

	/**
	 * Moves the card sideways by xPos times its own width while tilting it 10 degrees around its
	 * centre over 500 ms. Fill-after keeps it at the end position. When the animation ends, the
	 * card is handed to the listener, and then the listener and both faces are released.
	 */
	public AnimationSet flyOutAnimation(float xPos) {
		AnimationSet set = new AnimationSet(true);
		int duration = 500;
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, xPos,
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(duration);
		set.addAnimation(animation);
		RotateAnimation rotate = new RotateAnimation(0f, -10f, Animation.RELATIVE_TO_SELF,  0.5f, Animation.RELATIVE_TO_SELF,  0.5f);
		rotate.setDuration(duration);
		set.addAnimation(rotate);		
		set.setFillAfter(true);
		setId(500);
		set.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				cardFlipListner.cardWillFlyOut();
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				cardFlipListner.cardHasFlewnOut(QuestionCard.this);
				cardFlipListner = null;
				cardFront = null;
				cardBack = null;
			}
		});
		return set;

	}
	public void animateCardIn(int duration){
		// Taps are disabled while the card slides in and restored when the animation ends, so a
		// card can't be flipped mid-entry.
		cardBack.setOnClickListener(null);
		Animation animation = AnimationFactory.inFromTopAnimation(duration, null);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				cardBack.setOnClickListener(QuestionCard.this);
				cardFlipListner.cardHasAnimatedIn();
			}
		});
		startAnimation(animation);
	}
	@Override
	public void bottom2top(View v) {}

	private void flyOut(float xPos) {
		// Swiping is switched off before the animation starts, so repeated gestures start only one
		// fly-out.
		if (isSwipeEnabled) {
			isSwipeEnabled = false;
			startAnimation(flyOutAnimation(xPos));
		}

	}
	@Override
	public void left2right(View v) {
		// +2.0 moves the card two widths to the right, off screen; right2left uses -2.0 to move it
		// left.
		flyOut(2.0f);		
	}
	public void setSwipeEnabled(boolean isSwipeEnabled) {
		this.isSwipeEnabled = isSwipeEnabled;
	}
	@Override
	public void right2left(View v) {
		flyOut(-2.0f);		
	}
	@Override
	public void top2bottom(View v) {}

	/**
	 * These two callbacks receive the flip transition events, because this card is passed as the
	 * listener to flipTransition.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		cardFlipListner.questionCardHasFlipped();
	}


	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		cardFlipListner.startingFlip();
	}

	@Override
	public void normalClick(View v) {
		// A plain tap flies the card out to the right, the same as a left-to-right swipe.
		flyOut(2.0f);
	}


	public void showCopyright() {
		if (cardFront != null) {
			View copyRightext = cardFront.findViewById(QuestionCardFactory.COPYRIGHT_ID);
			if (copyRightext != null)
				copyRightext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The front must be built, that is, the card already flipped, before this is called.
	 */
	public void accessibilityReadQuestion() {
		((TextView)cardFront.findViewById(QuestionCardFactory.QUESTION_TEXT_ID)).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}

	public QkQuestion getQuestion() {
		return question;
	}

	public void setIsCqm(boolean isCqm) {
		this.isCqm = isCqm;
	}
	
	public boolean getIsCqm() {
		return isCqm;
	}
	
	/**
	 * Returns the backup text question when loadCardFront fell back; otherwise returns the
	 * original question.
	 */
	public QkQuestion getActuallyUsedQuestion() {
		return mActuallyUsedQuestion;
	}	
}
