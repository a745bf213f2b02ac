/*
 * An answer-choice button for a quiz question, built as a FrameLayout that holds a container with
 * four layers in z-order: a selector-backed background view, a pulsing blue guard overlay, a
 * percent bar with a circle label, and the answer text. Callers load a QuestionAlternative with
 * changeAlternative, slide the button in and out, mark it correct or wrong with lightUp, blink it,
 * shake it for the 50/50 lifeline, or show answer statistics. The flags isCorrect, isWrong,
 * isGuarded and lifelineGuardedSelected live in the outer button and are read by the inner
 * background view when it rebuilds its drawable state, so each setter ends with
 * refreshDrawableState. resetButton clears those flags and visibilities so the button can be
 * reused for the next question.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;

public class AlternativeButton extends FrameLayout {

	/**
	 * Single-attribute state sets that onCreateDrawableState merges into the background view's
	 * drawable state, letting the selector drawable choose a matching look.
	 */
	private static final int[] STATE_CORRECT = { R.attr.state_correct };
	private static final int[] STATE_WRONG = { R.attr.state_wrong };
	private static final int[] STATE_MARKED = { R.attr.state_marked };
	private static final int[] STATE_GUARDED = { R.attr.state_guarded };
	/**
	 * Insets around the background and text layers. The percent and guard views fill the container
	 * and apply the same insets to their own drawables, so their artwork lines up with the
	 * background.
	 */
	private Rect buttonMargin;
	private TextView alternativeTextView;
	private AlternativePercentView alternativePercentView;
	private AlternativeGuardView alternativeGuardView;
	private AnimationDirection direction;
	/**
	 * Read by AlternativeBackgroundView.onCreateDrawableState. Changing one has no visible effect
	 * until refreshDrawableState is called on the background view.
	 */
	private boolean isCorrect, isWrong, isGuarded;
	public boolean lifelineGuardedSelected;
	private QuestionAlternative alternative;
	private FrameLayout alternativeContainer;	
	/**
	 * shouldFlash is the stop signal checked by the blink thread. isFlashing is the phase that
	 * toggleFlash flips on the UI thread.
	 */
	private boolean shouldFlash, isFlashing;
	/**
	 * The Handler is created in the constructor, so it is bound to the looper of the thread that
	 * builds the button. The blink thread posts its toggles through it.
	 */
	private Handler handler;
    private ImageView crackAnimationView;
    public boolean lifeline5050Removed;
    private AlternativeBackgroundView alternativeBackgroundView;
            
	public QuestionAlternative getAlternative() {
		return alternative;
	}

	/**
	 * Builds the layer stack bottom to top: background and text share the inset params, while the
	 * guard and percent views fill the container. The button starts GONE, and shake's start
	 * listener is one place that makes it visible again.
	 */
	public AlternativeButton(Context context, Rect buttonMargin, int circleRadius, int cardWidth) {
		super(context);
		this.buttonMargin = buttonMargin;
		
		alternativeContainer =  new FrameLayout(context);
		
		alternativeTextView = new TextView(context);
		alternativeTextView.setPadding(2, 2, 2, 2);
		FeoGraphicsHelper.addAlternativeButtonStyle(getContext(), alternativeTextView, cardWidth);
		alternativeTextView.setGravity(Gravity.CENTER);		
				
		alternativeBackgroundView = new AlternativeBackgroundView(context);
		alternativeBackgroundView.setBackgroundColor(Color.TRANSPARENT);
		alternativeBackgroundView.setBackgroundResource(R.drawable.alternative_button_selector);
		
		// Shared by the background and text layers so the text is centred over the same inset area
		// the selector is drawn in.
		FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		alp.setMargins(buttonMargin.left, buttonMargin.top, buttonMargin.right, buttonMargin.bottom);
		alp.gravity = Gravity.TOP;
						
		alternativeContainer.addView(alternativeBackgroundView, alp);
		
		// No margins here, because the guard and percent views offset their drawables by
		// buttonMargin inside setSizes.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		flp.setMargins(0, 0, 0, 0);
		
		alternativeGuardView = new AlternativeGuardView(getContext());
		alternativeGuardView.setVisibility(GONE);
		alternativeContainer.addView(alternativeGuardView, flp);
		
		alternativePercentView = new AlternativePercentView(getContext(), circleRadius);
		alternativePercentView.setVisibility(GONE);
		alternativePercentView.setPadding(0, 0, 0, 0);
		
		alternativeContainer.addView(alternativePercentView, flp);

		alternativeContainer.addView(alternativeTextView, alp);
		addView(alternativeContainer, flp);
		setVisibility(GONE);

		handler = new Handler();
	}
	
	public ImageView getCrackAnimationView() {
		return crackAnimationView;
	}

	public void setCrackAnimationView(ImageView crackAnimationView) {
		this.crackAnimationView = crackAnimationView;
	}
	
	/**
	 * Clickability is toggled on the background view, which carries the selector and content
	 * description, rather than on the outer layout.
	 */
	public void animateIn() {
		AnimationFactory.slideIn(this, getDirection(), 500);	
		alternativeBackgroundView.setClickable(true);
	}
	
	/**
	 * Blinking is stopped first so the blink thread ends its loop instead of toggling a button
	 * that is sliding away.
	 */
	public void animateOut() {
		stopBlinking();
		AnimationFactory.slideOut(this, getDirection(), 500);
		alternativeBackgroundView.setClickable(false);
	}
	
	/**
	 * The answer text is also set as the clickable background's content description, so
	 * accessibility services announce it. alternative must not be null.
	 */
	public void changeAlternative(QuestionAlternative alternative) {
		this.alternative = alternative;
		String alternativeText = alternative.getAlternative();
		alternativeTextView.setText(alternativeText);
		alternativeBackgroundView.setContentDescription(alternativeText);
	}
	
	public void setDirection(AnimationDirection direction) {
		this.direction = direction;		
	}

	public AnimationDirection getDirection() {
		return direction;
	}

	/**
	 * Needs changeAlternative to have run first, otherwise alternative is null.
	 */
	public void lightUp() {  
			if (alternative.isCorrectAnswer()) 
				setCorrect();
			else
				setWrong();
	}

	/**
	 * Does nothing unless setStats has made the percent view visible.
	 */
	public void fadeOutStats() {
		if (alternativePercentView.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationFactory.fadeOutAnimation(500, alternativePercentView);
			alternativePercentView.startAnimation(animation);
		}		
	}

	/**
	 * isWrong and isCorrect are kept mutually exclusive by this setter and setCorrect.
	 */
	public void setWrong() {
		isWrong = true;
		isCorrect = false;
		alternativeBackgroundView.refreshDrawableState();
	}

	public void setCorrect() {
		isWrong = false;
		isCorrect = true;
		alternativeBackgroundView.refreshDrawableState();
	}

	/**
	 * The guard overlay is shown and pulses only while guarded; stopPulsing hides it with GONE.
	 */
	public void setGuarded(boolean guarded) {
		isGuarded = guarded;

		if (guarded) alternativeGuardView.startPulsing();
		else alternativeGuardView.stopPulsing();
	
		alternativeBackgroundView.refreshDrawableState();
	}

	/**
	 * Only the overlay's visibility and the marked state change here; the pulse animator is not
	 * started or stopped.
	 */
	public void setLifelineGuardedSelected(boolean selected) {
		lifelineGuardedSelected = selected;

		if (selected) {
			alternativeGuardView.setVisibility(View.INVISIBLE);
		} else {
			alternativeGuardView.setVisibility(View.VISIBLE);
		}

		alternativeBackgroundView.refreshDrawableState();
	}

	/**
	 * Undoes changes made by lifelines, stats and shake. shake hides alternativeContainer for
	 * buttons removed by 50/50, so it is made visible again here.
	 */
	public void resetButton() {
		lifelineGuardedSelected = isWrong = isCorrect = isGuarded =  false;
		alternativeBackgroundView.refreshDrawableState();
		alternativePercentView.setVisibility(GONE);
		alternativeBackgroundView.setVisibility(View.VISIBLE);
		alternativeContainer.setVisibility(View.VISIBLE);
		lifeline5050Removed = false;
	}

	public void startBlinking() {
		startBlinking(null);
	}
	
	/**
	 * The loop runs on a new thread so its sleeps do not block the UI. onComplete is posted to
	 * this view's UI queue after the loop, whether it ran all toggles or was stopped early.
	 */
	public void startBlinking(final Runnable onComplete) {
		shouldFlash = true;
		isFlashing = false;

		Runnable blinkRunnable = new Runnable(){

			@Override
			public void run() {
				int index = 0;

				// Runs off the UI thread: at most 10 toggles, 200 ms apart, about 2 s. An even
				// count from the unflashed start ends with the correct state shown.
				// shouldFlash is checked only before each sleep, so after stopBlinking one more
				// toggle can still be posted.
				while( index < 10 && shouldFlash) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {							
							alternativeBackgroundView.toggleFlash(); 
						}
					});
					index++;
				}
	
				if (onComplete != null) {
					post(onComplete);
				}			
			}
			
		};

		new Thread(blinkRunnable).start();
	}
	
	/**
	 * Size of the background layer, which is zero until layout has run.
	 */
	public int getButtonWidth(){
		return alternativeBackgroundView.getWidth();
	}
	
	public int getButtonHeight(){
		return alternativeBackgroundView.getHeight();
	}

	public void stopBlinking() {
		shouldFlash = false;
	}

	/**
	 * Reports whether the loaded answer is correct, not the isCorrect display flag, which blinking
	 * flips back and forth.
	 */
	public boolean isCorrect() {
		return alternative.isCorrectAnswer();
	}

	public boolean isLifelineGuardedSelected() {
		return lifelineGuardedSelected;
	}
	
	/**
	 * The repeat count is 2100 divided by twice one shake's duration, truncated. For example, a
	 * 100 ms shake gives 2100 / 200 = 10.5, which becomes 10 repeats, or 11 runs in total.
	 */
	public void shake(final boolean lifeline5050Removed, ImageView crackAnimationView, final LifelineShakeAnimationListener listener) {	
		this.lifeline5050Removed = lifeline5050Removed;
		setCrackAnimationView(crackAnimationView);
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);				
		long oneDuration= anim.getDuration();
		float timesToRepeat = 2100f / (oneDuration * 2);
		anim.setRepeatCount((int) (timesToRepeat));
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {				
				setVisibility(View.VISIBLE);	
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}		
			@Override
			public void onAnimationEnd(Animation animation){		
				// Only buttons removed by 50/50 hide their content and call the listener. Other
				// buttons just stop shaking without notifying it.
				if (lifeline5050Removed){
					alternativeContainer.setVisibility(View.INVISIBLE);	
					// Setting the same params again requests a new layout pass. clearAnimation
					// then detaches the finished shake from the view.
					AlternativeButton.this.setLayoutParams(AlternativeButton.this.getLayoutParams());
					clearAnimation();
					listener.shakeFinished(AlternativeButton.this);
				}								
			}
		});
		startAnimation(anim);		
	}

	public void setStats(int percent, int max, int index) {		
		alternativePercentView.setVisibility(VISIBLE);
		alternativePercentView.setStats(percent, max, index);
	}
		
	/**
	 * Forwards the pressed state to the background so its selector shows the pressed look.
	 */
	@Override
	public void setPressed(boolean pressed) {
		alternativeBackgroundView.setPressed(pressed);
		super.setPressed(pressed);
	}
	
	/**
	 * Returns params sized like the background and placed at this button's position plus the given
	 * offset and the margin, for overlaying a view in a parent FrameLayout. Example: getLeft 10,
	 * left 5 and margin.left 4 give leftMargin 19.
	 */
	public FrameLayout.LayoutParams getAlternativeParams(int left, int top) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(alternativeBackgroundView.getWidth(), alternativeBackgroundView.getHeight());
		params.setMargins(getLeft() + left + buttonMargin.left, getTop() + top + buttonMargin.top, 0, 0);
		params.gravity = Gravity.LEFT | Gravity.TOP;	
		return params;
	}

	public View getAlternativeBackgroundView() {
		return alternativeBackgroundView;
	}

	/**
	 * Grows a green bar from the left to percent of the width. A white circle rides at the bar's
	 * end, showing the value counting up.
	 */
	public class AlternativePercentView extends View {
		private Rect mBounds = new Rect();
	    private RectF clipRect = new RectF();
	    private Rect rect = new Rect();
	    private ValueAnimator mWidthAnimator;
	    private int circleRadius, percentIndex, percentValue;
	    private Paint mCirclePaint, mTextPaint;
	    private int textYOffset;
	    private String percentText;
	    private float percentRatio;
	    private NinePatchDrawable greenBackground;
	    
	    public AlternativePercentView(Context context, int circleRadius) {
	        super(context);

	        this.circleRadius = circleRadius;
			greenBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.game_green_button_bg);
	        mCirclePaint = new Paint();
	        mCirclePaint.setAntiAlias(true);
	        mCirclePaint.setColor(Color.WHITE);

	        mTextPaint = new Paint();
	        mTextPaint.setColor(Color.BLACK);
	        mTextPaint.setTextAlign(Paint.Align.CENTER);
	        mTextPaint.setAntiAlias(true);
	        mTextPaint.setTextSize(circleRadius * 0.6f);
	        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	        // ascent is negative and descent positive, so their midpoint is usually negative.
	        // Subtracting it in onDraw centres the text on the circle: ascent -30 and descent 8
	        // give -11, so the baseline sits at radius + 11.
	        textYOffset = (int) ((mTextPaint.descent() + mTextPaint.ascent()) / 2);
	        
	        // The width is still zero at this point; the real bounds arrive through onSizeChanged.
	        setSizes();
	        
	        // The animated value itself is not read. onDraw uses the animated fraction, and each
	        // update only triggers a redraw.
	        mWidthAnimator = ValueAnimator.ofFloat(0, 1f);
	        mWidthAnimator.setInterpolator(new DecelerateInterpolator());
	        mWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					postInvalidate();
				}
	        	
	        });
	        mWidthAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationCancel(Animator animation) { }

				@Override
				public void onAnimationEnd(Animator animation) {
					// Each alternative plays its own sound once its bar is filled
					switch(percentIndex) {
						case 0: SoundHandler.getInstance(getContext()).playSound(getContext(), 16); break;
						case 1: SoundHandler.getInstance(getContext()).playSound(getContext(), 17); break;
						case 2: SoundHandler.getInstance(getContext()).playSound(getContext(), 18); break;
						case 3: SoundHandler.getInstance(getContext()).playSound(getContext(), 19); break;
					}
				}
	        });
	    }
	    
	    private void setSizes() {
		    mBounds.set(
		    		getPaddingLeft(), 
		    		getPaddingTop(), 
		    		getWidth() - getPaddingRight(), 
		    		getHeight() - getPaddingBottom());

		    // The drawable keeps full-size inset bounds. onDraw reveals it through a clip instead
		    // of resizing it.
		    rect.set(mBounds.left + buttonMargin.left, mBounds.top + buttonMargin.top  , mBounds.right - buttonMargin.right, mBounds.bottom - buttonMargin.bottom);
		    greenBackground.setBounds(rect);
	    }
	    
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {                
	        super.onSizeChanged(w, h, oldw, oldh);
	        setSizes();
	    }
	            
		@Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        
	        float percent = mWidthAnimator.getAnimatedFraction();
	        // Example: mBounds.right 400, percentRatio 0.5 and fraction 1 give a right edge of
	        // 200.
	        float rectRight = mBounds.right * percent * percentRatio;
	        
	        // Clipping shows only the grown part of the full-size nine-patch, so the artwork is
	        // revealed rather than squeezed.
	        clipRect.set(mBounds.left + buttonMargin.left, mBounds.top + buttonMargin.top , rectRight - buttonMargin.right, mBounds.bottom - buttonMargin.bottom);
	        int saveCount = canvas.save();
        	canvas.clipRect(clipRect);        	
        	greenBackground.draw(canvas);        	
        	canvas.restoreToCount(saveCount);
        	        	        	        	
	        float cx = rectRight;
	        // Clamps the circle centre between circleRadius and right minus circleRadius so the
	        // circle stays inside the view. It is drawn at the top, with y equal to circleRadius.
	        cx = Math.max(cx, circleRadius); 
	        cx = Math.min(cx, mBounds.right - circleRadius);
	        
	        String text = getPercentText(percent);	        
	    	canvas.drawCircle(cx, circleRadius, circleRadius, mCirclePaint);
	        canvas.drawText(text, cx, circleRadius - textYOffset, mTextPaint); 
	    }
	    
	    private String formatPercentText(int percent) {
	    	return percent + "%";
	    }
	    
	    /**
	     * From a fraction of 0.99 the exact final text is shown, so rounding cannot leave the
	     * label short. Before that it shows percentValue times the fraction, rounded: 40 at
	     * half-way reads 20%.
	     */
	    private String getPercentText(float fraction) {
	    	String text;
	    	
	    	if (fraction >= 0.99f) {
	    		text = percentText;
	    	} else {
	    		text = formatPercentText(Math.round(percentValue * fraction));
	    	}
	    	
	    	return text;
	    }
	    
	    /**
	     * Cancels any running fill so the bar restarts from zero. The duration scales with percent
	     * relative to max, so the largest share takes 2000 ms: percent 30 with max 60 gives 1000
	     * ms.
	     */
	    public void setStats(int percent, int max, int index) {
	    	percentValue = percent;
	    	percentText = formatPercentText(percent);
	    	percentRatio = percent/ 100f;
	    	percentIndex = index;
	    	
	    	mWidthAnimator.cancel();
	    	mWidthAnimator.setDuration((int)(2000f * ((float)percent / max)));
	    	mWidthAnimator.start();
	    }
	    
	}
	
	/**
	 * A blue nine-patch whose alpha swings between the two animator values and back each second,
	 * repeating until stopPulsing cancels it.
	 */
	public class AlternativeGuardView extends View {
		private Rect mBounds = new Rect();
	    private Rect rect = new Rect();
	    private ValueAnimator mAlphaAnimator;
	    private NinePatchDrawable blueBackground;
	    
	    public AlternativeGuardView(Context context) {
	        super(context);
			blueBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.game_blue_button_bg);
	        setSizes();
	        
	        mAlphaAnimator = ValueAnimator.ofInt(0xBE, 0x69);
	        mAlphaAnimator.setDuration(1000);
	        mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
	        mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
	        mAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					postInvalidate();
				}
	        });	        
	    }
	    
	    private void setSizes() {
		    mBounds.set(
		    		getPaddingLeft(), 
		    		getPaddingTop(), 
		    		getWidth() - getPaddingRight(), 
		    		getHeight() - getPaddingBottom());

		    // Inset by buttonMargin, like the percent view's drawable, so the overlay covers
		    // exactly the background area.
		    rect.set(mBounds.left + buttonMargin.left, mBounds.top + buttonMargin.top , mBounds.right - buttonMargin.right, mBounds.bottom - buttonMargin.bottom);
		    blueBackground.setBounds(rect);
	    }
	    
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {                
	        super.onSizeChanged(w, h, oldw, oldh);
	        setSizes();
	    }
	        
	    public void startPulsing() {
	    	setVisibility(VISIBLE);
	    	mAlphaAnimator.start();
	    }
	    
	    public void stopPulsing() {
	    	setVisibility(GONE);
	    	mAlphaAnimator.cancel();	
	    }
	    
		@Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        
	        // The current pulse value is applied as the drawable alpha on each redraw that the
	        // update listener requests.
	        int alpha = (Integer) mAlphaAnimator.getAnimatedValue();
	        blueBackground.setAlpha(alpha);
	        blueBackground.draw(canvas);
	    }
	}
		
	/**
	 * Turns the outer button's flags into drawable states for the alternative_button_selector
	 * background.
	 */
	public class AlternativeBackgroundView extends View {

		public AlternativeBackgroundView(Context context) {
			super(context);
		}
				
		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
		    // Three extra slots are reserved because mergeDrawableStates writes into spare room in
		    // the array, and up to three states are merged below.
		    int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
		    if (isCorrect) {
		        mergeDrawableStates(drawableState, STATE_CORRECT);
		    }
		    if (isWrong) {
		        mergeDrawableStates(drawableState, STATE_WRONG);
		    }
		    if (lifelineGuardedSelected) {
		        mergeDrawableStates(drawableState, STATE_MARKED);		    	
		    }
		    if (isGuarded) {
		    }
		    
		    return drawableState;
		}
		
		/**
		 * Runs on the UI thread through the handler posts made by startBlinking.
		 */
		private void toggleFlash() {
			isFlashing = !isFlashing;
			
			// Flashing works by turning the correct state off and on; each blink run starts
			// with isFlashing false.
			if (isFlashing) {
				isCorrect = false;
				refreshDrawableState();
			} else {
				isCorrect = true;
				refreshDrawableState();				
			}
		}
	}

    /**
     * Called once a button removed by 50/50 has finished shaking and its content has been hidden.
     */
    public interface LifelineShakeAnimationListener {
        public void shakeFinished(AlternativeButton button);
    }
}
