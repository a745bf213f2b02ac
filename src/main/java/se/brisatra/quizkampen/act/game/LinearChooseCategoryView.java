/*
 * Shows a screen where the player picks one of three categories for the round against a named
 * opponent, sizing the header and category buttons as fractions of the given width and height
 * allowances. The constructor inflates the layout and sizes the header views at once. The category
 * buttons are filled only on the first global layout pass, when their parent's width is known,
 * taking names and colours from the round's question sets in order. A click whose text matches a
 * category name records that set on the round and slides the buttons out. When the delayed header
 * fade-out ends, the activity is told the view has left the screen and the view drops its activity
 * reference.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Acts as the category listener and as the click listener of its own buttons; the atomic flag lets
 * only the first matching click make a choice.
 */
@SuppressLint("ViewConstructor")
public class LinearChooseCategoryView extends RelativeLayout implements ChooseCategoryListener, CleanableView, View.OnClickListener {

    /**
     * Side a category button enters from or leaves toward: left becomes an offset of -1 parent
     * widths, right +1.
     */
    private static final int START_POINT_LEFT = 0;
    private static final int START_POINT_RIGHT = 1;

    /**
     * Limits the from argument of translateCategoryView to the two start points for lint; CLASS
     * retention keeps it out of runtime reflection.
     */
    @Retention(RetentionPolicy.CLASS)
    @IntDef({START_POINT_LEFT, START_POINT_RIGHT})
    private @interface StartPoint {
    }

    private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Header fade-in length in ms; the category slides in use a fixed 800 ms instead.
     */
    private static final int ANIMATION_DURATION_IN = 400;
    /**
     * Slide-out and header fade-out length in ms; the fade also starts 200 ms late, so it ends
     * last, at 1200 ms, and triggers removal.
     */
    private static final int ANIMATION_DURATION_OUT = 1000;
    /**
     * Gap between the start of the header fade-in and the sound, in TIME_UNIT.
     */
    private static final long CATEGORY_BOOM_SOUND_DELAY = 190;

    private final String mOpponentName;
    /**
     * Every size set below is a fraction of these two allowances, applied as pixel layout params.
     */
    private final int mWidthAllowance;
    private final int mHeightAllowance;
    private final QkRound mRound;
    /**
     * Set once a category is picked, so later clicks, including those during the slide-out, are
     * ignored.
     */
    private final AtomicBoolean mAlreadyChosen = new AtomicBoolean(false);

    /**
     * Fades in and out as one group, and supplies the opponent name view whose text size caps the
     * category text.
     */
    private final View mHeader;
    /**
     * Not final because onHeaderRemoved clears it once the view is off screen; before that it
     * serves drawables, sounds and the removal callback.
     */
    private GameActivity mGameActivity;


    /**
     * Fields must be assigned before init, which reads the allowances, opponent name, round and
     * header.
     */
    public LinearChooseCategoryView(@NonNull GameActivity gameActivity,
                                    final int widthAllowance,
                                    final int heightAllowance,
                                    @NonNull String opponentName,
                                    @NonNull QkRound round) {
        super(gameActivity);
        LayoutInflater.from(gameActivity).inflate(R.layout.linear_choose_category, this);
        mGameActivity = gameActivity;
        mWidthAllowance = widthAllowance;
        mHeightAllowance = heightAllowance;
        mOpponentName = opponentName;
        mRound = round;
        mHeader = findViewById(R.id.headerGroup);
        init();
    }

    @Override
    public synchronized void onClick(@NonNull View v) {
        if (!mAlreadyChosen.get()) {
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                for (QkQuestionSet questionSet : mRound.getQuestionSets()) {
                    if (questionSet.getCategory().getName(getContext()).contentEquals(text)) {
                        mAlreadyChosen.set(true);
                        onCategorySelected(questionSet);
                    }
                }
            }
        }
    }

    private void init() {
        final TextView chooseCategoryAgainst = (TextView) findViewById(R.id.chooseCategoryAgainst);
        initChooseAgainstView(chooseCategoryAgainst);
        final TextView opponentName = (TextView) findViewById(R.id.opponentName);
        initOpponentNameView(opponentName);

        final TextView firstCategoryView = (TextView) findViewById(R.id.firstCategory);
        final TextView secondCategoryView = (TextView) findViewById(R.id.secondCategory);
        final TextView thirdCategoryView = (TextView) findViewById(R.id.thirdCategory);

        initCategoryViews(firstCategoryView, secondCategoryView, thirdCategoryView);
        invalidate();
        requestLayout();
    }

    private void initChooseAgainstView(@NonNull TextView view) {
        // Example: width 700 gives side padding 100 and text width 500; height 1000 gives a 50 px
        // tall header with a 100 px top margin.
        final int headerTextViewSidePadding = (int) (mWidthAllowance * (1d / 7d));
        final int textViewHeight = (int) (mHeightAllowance * 0.05f);
        final int textViewWidth = mWidthAllowance - headerTextViewSidePadding * 2;
        final int textViewTopMargin = (int) (mHeightAllowance * 0.1);

        FeoGraphicsHelper.addMiguelStyle1(view);
        view.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()), Typeface.BOLD);

        // The cast requires this view to sit inside a LinearLayout in the inflated layout.
        final LinearLayout.LayoutParams headerTextViewLp = (LinearLayout.LayoutParams) view.getLayoutParams();
        headerTextViewLp.setMargins(0, textViewTopMargin, 0, 0);
        headerTextViewLp.width = textViewWidth;
        headerTextViewLp.height = textViewHeight;
        view.setLayoutParams(headerTextViewLp);
    }

    private void initOpponentNameView(@NonNull TextView view) {
        final float textWidthPercentage = 0.9f;
        // With width 700 and height 1000 the name view is 630 by 80.
        final int textViewHeight = (int) (mHeightAllowance * 0.08f);
        final int textViewWidth = (int) (mWidthAllowance * textWidthPercentage);

        view.setText(mOpponentName);
        FeoGraphicsHelper.addMiguelStyle1(view);
        view.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()), Typeface.BOLD);

        final LinearLayout.LayoutParams opponentNameViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        opponentNameViewLayoutParams.width = textViewWidth;
        opponentNameViewLayoutParams.height = textViewHeight;
        view.setLayoutParams(opponentNameViewLayoutParams);
    }


    /**
     * Expects all category views to share one parent and the round to have at least as many
     * question sets as views; view i shows set i.
     */
    private void initCategoryViews(final TextView... categoryViews) {
        if (categoryViews == null || categoryViews.length == 0) {
            return;
        }

        final int categoryTextViewSidePadding = (int) (mWidthAllowance * (1d / 7d));
        final View catParent = (View) categoryViews[0].getParent();
        final RelativeLayout.LayoutParams categoryLayoutParams = (RelativeLayout.LayoutParams) catParent
                .getLayoutParams();

        // Sizing waits for a layout pass because the parent's width is 0 before it is measured;
        // the listener removes itself first so it runs once.
        catParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    catParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    catParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                final List<QkQuestionSet> questionSets = mRound.getQuestionSets();
                final TextView opponentNameView = (TextView) mHeader.findViewById(R.id.opponentName);
                // Category text may not exceed the smaller of the resource maximum and the
                // opponent name's current text size.
                final float vsTextSize = opponentNameView.getTextSize();

                for (int i = 0; i < categoryViews.length; i++) {
                    final TextView view = categoryViews[i];
                    final QkCategory category = questionSets.get(i).getCategory();
                    view.setText(category.getName(getContext()));
                    final StateListDrawable categoryBackgroundDrawable = new StateListDrawable();
                    categoryBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed},
                            FeoGraphicsHelper.getMaskDrawable(mGameActivity,
                                    R.drawable.cell_all_round_alpha,
                                    R.drawable.cell_all_round_pressed,
                                    category.getColor()));
                    categoryBackgroundDrawable.addState(StateSet.WILD_CARD,
                            FeoGraphicsHelper.getMaskDrawable(mGameActivity,
                                    R.drawable.cell_all_round_alpha,
                                    R.drawable.cell_all_round,
                                    category.getColor()));
                    categoryViews[i].setBackgroundDrawable(categoryBackgroundDrawable);
                    categoryViews[i].setOnClickListener(LinearChooseCategoryView.this);
                    categoryViews[i].setPadding(20, 10, 20, 10);
                    FeoGraphicsHelper.addMiguelStyle1(categoryViews[i]);

                    // The cast requires every category view in the layout to be an auto-fit text
                    // view.
                    final FeoAutoFitTextView2 feoAutoFitTextView = (FeoAutoFitTextView2) categoryViews[i];
                    final float maxSize = getResources().getInteger(R.integer.linear_category_view_max_text_size_px);
                    final float minSize = Math.min(maxSize, vsTextSize);
                    feoAutoFitTextView.setMaxSize((int) minSize);

                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) categoryViews[i].getLayoutParams();
                    // Fills the parent width minus a seventh of the width allowance and the
                    // parent's margin on each side; e.g. parent 600, allowance 700, margins 0
                    // gives 600 - 100 - 100 = 400.
                    layoutParams.width = catParent.getWidth()
                            - (categoryTextViewSidePadding + categoryLayoutParams.leftMargin)
                            - (categoryTextViewSidePadding + categoryLayoutParams.rightMargin);
                    categoryViews[i].requestLayout();
                }
                // Pushes the group down by 5% of the height allowance and zeroes its side margins;
                // this comes after the loop, which has already read those side margins.
                categoryLayoutParams.setMargins(0, categoryLayoutParams.topMargin + (int) (mHeightAllowance * 0.05), 0,
                        categoryLayoutParams.bottomMargin);
            }
        });
    }

    /**
     * Fades the header in and slides the buttons in from alternating sides: the first and third
     * from the left, the second from the right.
     */
    public void animateViewsIn() {
        fadeHeaderIn(ANIMATION_DURATION_IN);
        translateCategoryView(findViewById(R.id.firstCategory), 800, START_POINT_LEFT, true);
        translateCategoryView(findViewById(R.id.secondCategory), 800, START_POINT_RIGHT, true);
        translateCategoryView(findViewById(R.id.thirdCategory), 800, START_POINT_LEFT, true);
    }

    /**
     * Slides the buttons back out to the same sides; the header fade ends 200 ms after them, and
     * its end callback finishes the view.
     */
    private void animateViewsOut() {
        translateCategoryView(findViewById(R.id.firstCategory), ANIMATION_DURATION_OUT, START_POINT_LEFT, false);
        translateCategoryView(findViewById(R.id.secondCategory), ANIMATION_DURATION_OUT, START_POINT_RIGHT, false);
        translateCategoryView(findViewById(R.id.thirdCategory), ANIMATION_DURATION_OUT, START_POINT_LEFT, false);
        fadeHeaderOut(ANIMATION_DURATION_OUT, 200);
    }

    @Override
    public void onCategorySelected(@NonNull QkQuestionSet chosenQuestionSet) {
        mRound.setChosenQuestionSet(chosenQuestionSet);
        animateViewsOut();
    }

    @Override
    public void cleanView() {

    }

    private void fadeHeaderIn(int duration) {
        Animation fadeIn = AnimationFactory.fadeInAnimation(duration, 0);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Plays sound 0 190 ms after the fade starts, on a scheduled worker thread rather
                // than the UI thread. Every fade-in creates a new executor, shut down once the
                // sound has been scheduled so that its thread ends after playing it.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        SoundHandler.getInstance(mGameActivity).playSound(mGameActivity, 0);
                    }
                };

                final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
                worker.schedule(task, CATEGORY_BOOM_SOUND_DELAY, TIME_UNIT);
                worker.shutdown();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        mHeader.startAnimation(fadeIn);
    }

    private void fadeHeaderOut(int duration, int delay) {
        // The factory is given the header as well as the duration.
        Animation alphaAnimation = AnimationFactory.fadeOutAnimation(duration, mHeader);
        alphaAnimation.setStartOffset(delay);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Runs when the delayed fade finishes, the last exit animation; the activity is read
            // here before onHeaderRemoved clears it.
            @Override
            public void onAnimationEnd(Animation animation) {
                mGameActivity.viewAnimatedOffScreen(LinearChooseCategoryView.this);
                onHeaderRemoved();
            }
        });

        mHeader.startAnimation(alphaAnimation);
    }

    /**
     * In: starts one parent width off the given side and ends in place. Out: the reverse, ending
     * off that side. The anticipate-overshoot interpolator swings past both ends.
     */
    private void translateCategoryView(@NonNull final View target, long durationMillis, @StartPoint int from, final boolean isIn) {
        Animation translateAnimation;
        if (isIn) {
            translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from == START_POINT_LEFT ? -1 : 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        } else {
            translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, from == START_POINT_LEFT ? -1 : 1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        }

        translateAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        translateAnimation.setDuration(durationMillis);
        translateAnimation.setRepeatCount(0);
        target.startAnimation(translateAnimation);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Makes the button visible only as it begins moving in.
                if (isIn) {
                    target.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE keeps the button off screen once the finished animation's transform no
                // longer applies.
                if (!isIn) {
                    target.setVisibility(GONE);
                }
            }
        });

    }

    /**
     * Called last in the exit sequence; any later clicks are already blocked by mAlreadyChosen.
     */
    private void onHeaderRemoved() {
        mGameActivity = null;
    }
}
