/*
 * Builds a 2×2 grid of four answer buttons and drives them through a question. setAlternatives
 * shuffles the question's alternatives onto the buttons and records which button holds the correct
 * answer and which holds the opponent's answer. showStats, showShake, setLifelineInformation and
 * getAnsweredCorrect then read that mapping and the buttons' lifeline flags. The shuffle kept in
 * shuffledArray is shared state, so setAlternatives must run before showStats, and the crack
 * overlays from addLifeLineCrackAnimations must exist before showShake. Several effects disable
 * the buttons briefly and re-enable them through one posted runnable.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;

public class AlternativeButtons extends FrameLayout implements AlternativeButton.LifelineShakeAnimationListener {
    /**
     * The ids tell the rows apart: placeViewInAnswerButton treats BUTTON_1_ID and BUTTON_2_ID as
     * the top row and any other id as the bottom row.
     */
    public static final int BUTTON_1_ID = 10;
    public static final int BUTTON_2_ID = 20;
    public static final int BUTTON_3_ID = 30;
    public static final int BUTTON_4_ID = 40;

    /**
     * A single shared instance, posted by disableAlternativeButtonsForDuration to turn every
     * button back on after the delay.
     */
    private final Runnable enableButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            setAlternativeButtonsEnabled(true);
        }
    };

    /**
     * Half of the height left over after capping a row at its ideal height; it shrinks each row
     * and becomes the top margin of every button.
     */
    private int innerMargin;
    private LinearLayout row1;
    private LinearLayout row2;
    private ArrayList<AlternativeButton> alternativeButtons = new ArrayList<AlternativeButton>();

    /**
     * A permutation of 0..3 in which entry i is the index in alternativeButtons of the button
     * showing question alternative i; setAlternatives writes it and showStats reads it.
     */
    private ArrayList<Integer> shuffledArray;
    private AlternativeButton correctButton;
    private AlternativeButton opponentButton;
    /**
     * The two overlays from addLifeLineCrackAnimations, one for each of the at most two buttons
     * that crack in showShake; null until then and again after clearView.
     */
    private ImageView[] crackAnimationViews;

    public AlternativeButtons(Context context, int width, int height, int margin, int cardsWidth, View.OnClickListener onClickListener) {
        this(context, width, height, margin, cardsWidth, onClickListener, null);
    }

    public AlternativeButtons(Context context, int width, int height, int margin, int cardsWidth, View.OnClickListener onClickListener, @Nullable OnTouchListener onTouchListener) {
        super(context);

        // Each row gets half the height, while the ideal row height is the button width divided by
        // a fixed ratio and is capped at that half. Example: width 1000, height 600 and margin 16
        // give a button width of 500 - 4*2 = 492, an ideal height of 271, diff 29 and innerMargin
        // 14.
        int alternativesHeight = height/2;
        int idealAlternativeWidth = (width/2)-((margin/2)/2)*2;
        int idealalternativesHeight = (int) (idealAlternativeWidth/1.8095238f);
        if (alternativesHeight < idealalternativesHeight)
            idealalternativesHeight = alternativesHeight;


        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, alternativesHeight);
        int diff = alternativesHeight - idealalternativesHeight;
        innerMargin = (int) (0.5f*diff);

        // Continuing the example, both rows become 300 - 14 = 286 high, the first row gets 7 above
        // it, and each button adds innerMargin as its own top margin.
        LinearLayout.LayoutParams containerParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerParams.height);
        containerParams2.height -= innerMargin;
        containerParams.height -= innerMargin;
        containerParams2.setMargins(0, (int) (innerMargin * 0.5), 0, 0);

        // In the example the circle size is (286 - 29) times the fixed fraction, which gives 54.
        int buttonCircleSize = (int)((containerParams.height-diff) * 0.21052632f);

        // Left-column buttons (1 and 3) get a quarter of margin on their right and right-column
        // buttons (2 and 4) get a quarter on their left, so the columns sit half a margin apart;
        // margin 16 gives 4 on each side.
        Rect alternativeMargin = new Rect(0, innerMargin, ((margin/2)/2), 0);
        AlternativeButton button = new AlternativeButton(getContext(), alternativeMargin, buttonCircleSize, cardsWidth);
        button.setId(BUTTON_1_ID);
        button.getAlternativeBackgroundView().setOnClickListener(onClickListener);

        // The touch listener is optional. Click and touch listeners go on each button's background
        // view, not on the AlternativeButton itself.
        if(onTouchListener != null) {
            button.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }

        alternativeButtons.add(button);

        alternativeMargin = new Rect(((margin/2)/2), innerMargin, 0, 0);
        button = new AlternativeButton(getContext(), alternativeMargin, buttonCircleSize, cardsWidth);
        button.setId(BUTTON_2_ID);
        button.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if(onTouchListener != null) {
            button.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }
        alternativeButtons.add(button);

        alternativeMargin = new Rect(0, innerMargin, ((margin/2)/2), 0);
        button = new AlternativeButton(getContext(), alternativeMargin, buttonCircleSize, cardsWidth);
        button.setId(BUTTON_3_ID);
        button.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if(onTouchListener != null) {
            button.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }
        alternativeButtons.add(button);

        alternativeMargin = new Rect(((margin/2)/2), innerMargin, 0, 0);
        button = new AlternativeButton(getContext(), alternativeMargin, buttonCircleSize, cardsWidth);
        button.setId(BUTTON_4_ID);
        button.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if(onTouchListener != null) {
            button.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }
        alternativeButtons.add(button);

        /*
         * Create the container holding both button rows.
         */
        LinearLayout buttonContatiner = new LinearLayout(getContext());
        buttonContatiner.setOrientation(LinearLayout.VERTICAL);
        LayoutParams buttonContainerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Lets children, such as animating buttons, draw past this view's bounds; each row repeats
        // the setting.
        setClipChildren(false);

        row1 = createRowWithButtons(alternativeButtons.get(0),alternativeButtons.get(1), 0, 0);
        row2 = createRowWithButtons(alternativeButtons.get(2),alternativeButtons.get(3), 0, 0);

        buttonContatiner.addView(row1, containerParams2);
        buttonContatiner.addView(row2, containerParams);
        buttonContatiner.setGravity(Gravity.CENTER);
        addView(buttonContatiner, buttonContainerParams);
    }

    /**
     * Places two buttons side by side with weight 1 each, so they split the row width equally; the
     * first slides LEFT and the second RIGHT. The margin parameters are mirrored between the two
     * buttons, and both calls in the constructor pass 0.
     */
    private LinearLayout createRowWithButtons(AlternativeButton button, AlternativeButton button2, int rightMargin, int leftMargin) {
        LinearLayout container = new LinearLayout(getContext());
        container.setClipChildren(false);
        button.setDirection(AnimationDirection.LEFT);
        button2.setDirection(AnimationDirection.RIGHT);
        container.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        buttonParams.setMargins(leftMargin, 0, rightMargin, 0);
        LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        buttonParams2.setMargins(rightMargin, 0, leftMargin, 0);
        container.addView(button, buttonParams);
        container.addView(button2, buttonParams2);

        return container;
    }


    /**
     * Picks the row by button id and lets the button build layout params from that row's left and
     * top, so the view lands over the button. Rows only have positions after layout, so before
     * that both values are 0.
     */
    public void placeViewInAnswerButton(View view, AlternativeButton alternativeButton) {
        int left;
        int top;

        if(alternativeButton.getId() == BUTTON_1_ID || alternativeButton.getId() == BUTTON_2_ID) {
            left = row1.getLeft();
            top = row1.getTop();
        }
        else {
            left = row2.getLeft();
            top = row2.getTop();
        }

        LayoutParams layoutParams = alternativeButton.getAlternativeParams(left, top);

        view.setLayoutParams(layoutParams);
    }

    public void animateButtonsIn() {
        for (AlternativeButton button : alternativeButtons) {
            button.animateIn();
        }
    }

    public void animateButtonsOut() {
        for (AlternativeButton button : alternativeButtons) {
            button.animateOut();
        }
    }

    /**
     * Alternative i goes to button shuffledArray[i]; with the shuffle [2,0,3,1], alternative 0
     * lands on BUTTON_3_ID and alternative 1 on BUTTON_1_ID. correctButton is written only when an
     * alternative is correct. opponentButton is cleared first and then set to the button whose
     * alternative has the opponent's server index, if the opponent answered.
     */
    public void setAlternatives(QkQuestion question) {
        shuffledArray = getShuffledArray(alternativeButtons.size());
        opponentButton = null;

        for (int i = 0; i < alternativeButtons.size(); i++) {
            AlternativeButton button = alternativeButtons.get(shuffledArray.get(i));
            button.resetButton();

            QuestionAlternative alternative = question.getAlternativ(i);

            if(alternative.isCorrectAnswer())
                correctButton = button;

            button.changeAlternative(alternative);

            QkUserAnswer opponentAnswer = question.getOpponentAnswer();
            if (opponentAnswer.isAnswered()) {
                QuestionAlternative opponentAlternative = opponentAnswer.getAnswer();
                if (opponentAlternative.getServerIndex() == button.getAlternative().getServerIndex()) {
                    opponentButton = button;
                }
            }
        }
    }

    public AlternativeButton getCorrectButton() {
        return correctButton;
    }

    public AlternativeButton getOpponentButton() {
        return opponentButton;
    }

    public int getInnerMargin() {
        return innerMargin;
    }

    public void clearView() {
        for (AlternativeButton button : alternativeButtons) {
            button.getAlternativeBackgroundView().setOnClickListener(null);
        }

        crackAnimationViews = null;
    }

    /**
     * Returns 0..size-1 in random order.
     */
    private ArrayList<Integer> getShuffledArray(int size) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        for (int i = 0; i < size; i++)
            array.add(i);
        Collections.shuffle(array);

        return array;
    }

    /**
     * Only the background views change state, because they carry the listeners; a disabled view
     * stops taking clicks.
     */
    public void setAlternativeButtonsEnabled(boolean enabled) {
        if (alternativeButtons != null) {
            for (AlternativeButton button : alternativeButtons) {
                button.getAlternativeBackgroundView().setEnabled(enabled);
            }
        }
    }

    /**
     * Takes the buttons off for 2000 ms. Each button then gets its percentage, the largest
     * percentage (never below 0) as its scale, and its rank.
     */
    public void showStats(QkStats stats) {
        disableAlternativeButtonsForDuration(2000);
        int max = stats.correctAnswerPercent;
        max = Math.max(max, stats.wrong1AnswerPercent);
        max = Math.max(max, stats.wrong2AnswerPercent);
        max = Math.max(max, stats.wrong3AnswerPercent);
        max = Math.max(max, 0);

        ArrayList<StatsHolder> values = new ArrayList<StatsHolder>();
        values.add(new StatsHolder(0, stats.correctAnswerPercent));
        values.add(new StatsHolder(1, stats.wrong1AnswerPercent));
        values.add(new StatsHolder(2, stats.wrong2AnswerPercent));
        values.add(new StatsHolder(3, stats.wrong3AnswerPercent));

        // Ascending sort; Collections.sort is stable, so ties keep the order correct, wrong1,
        // wrong2, wrong3. The loop turns sorted positions into ranks, with 0 for the lowest.
        // Example: 50, 10, 30, 10 sorts to wrong1, wrong3, wrong2, correct, giving index1 0,
        // index3 1, index2 2 and index0 3.
        Collections.sort(values, new Comparator<StatsHolder>() {
            @Override
            public int compare(StatsHolder lhs, StatsHolder rhs) {
                return lhs.value - rhs.value;
            }
        });

        int index1 = 1;
        int index2 = 2;
        int index3 = 3;
        int index0 = 0;
        for (int i = 0; i < values.size(); i++) {
            switch (values.get(i).altIndex) {
                case 0:
                    index0 = i;
                    break;
                case 1:
                    index1 = i;
                    break;
                case 2:
                    index2 = i;
                    break;
                case 3:
                    index3 = i;
                    break;
            }
        }

        // Through shuffledArray, the correct percentage goes to the button that received question
        // alternative 0 in setAlternatives, and each wrongN percentage goes to the button holding
        // alternative N.
        AlternativeButton button = alternativeButtons.get(shuffledArray.get(0));
        button.setStats(stats.correctAnswerPercent, max, index0);

        button = alternativeButtons.get(shuffledArray.get(1));
        button.setStats(stats.wrong1AnswerPercent, max, index1);

        button = alternativeButtons.get(shuffledArray.get(2));
        button.setStats(stats.wrong2AnswerPercent, max, index2);

        button = alternativeButtons.get(shuffledArray.get(3));
        button.setStats(stats.wrong3AnswerPercent, max, index3);
    }

    public void showGuard() {
        for (AlternativeButton button : alternativeButtons)
            button.setGuarded(true);
    }

    /**
     * Buttons go off for 2100 ms. Buttons that are correct or guard-selected stay out of the wrong
     * list; the local correctButton shadows the field and is found from the buttons' own flags.
     */
    public void showShake() {
        disableAlternativeButtonsForDuration(2100);

        ArrayList<AlternativeButton> wrongButtons = new ArrayList<AlternativeButton>();
        AlternativeButton correctButton = null;

        for (AlternativeButton button : alternativeButtons) {
            if(button.isCorrect() || button.isLifelineGuardedSelected()) {
                if (button.isCorrect())
                    correctButton = button;
            }

            else
                wrongButtons.add(button);
        }

        // After shuffling, the first two wrong buttons shake with an overlay from
        // crackAnimationViews. Each later wrong button shakes without one, together with the
        // correct button. With three wrong buttons, two crack and the third and the correct button
        // only shake; with two, both crack and the correct button stays still.
        Collections.shuffle(wrongButtons);
        int i = 0;
        for (AlternativeButton button : wrongButtons) {

            if(i < 2) {
                ImageView crackAnimation = crackAnimationViews[i];
                button.shake(true, crackAnimation, this);
            }

            else {
                button.shake(false, null, this);
                correctButton.shake(false, null, this);
            }

            i++;
        }
    }

    /**
     * The cast requires the image set in initCrackAnimationView to be an AnimationDrawable. The
     * view is shown while the animation plays and hidden again after 560 ms.
     */
    private void startCrackAnimation(final ImageView crackAnimationView) {
        ((AnimationDrawable) crackAnimationView.getDrawable()).start();
        crackAnimationView.setVisibility(View.VISIBLE);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                crackAnimationView.setVisibility(View.GONE);
            }
        }, 560);
    }

    /**
     * Centres an overlay twice the button height, with the drawable's aspect ratio, over the
     * button background. The background's window position becomes a margin after subtracting only
     * the parent's window top. Example: a 200×100 button with ratio 3 gives a 600×200 overlay,
     * with x moved left by 200 and y up by 50.
     */
    private void startCrackAnimations(AlternativeButton altBtn) {
        View bg = altBtn.getAlternativeBackgroundView();
        int[] viewLocation = new int[2];
        bg.getLocationInWindow(viewLocation);
        int[] parentLocation = new int[2];
        // This is just here to get the statusbar height out.

        ((ViewGroup) altBtn.getCrackAnimationView().getParent()).getLocationInWindow(parentLocation);
        int windowTopOffset = parentLocation[1];

        float buttonExplosionRatio = 2.0f;

        int buttonHeight = bg.getHeight();
        float explosionRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.button_crash_anim_0001);

        int explosionWidth = (int) (buttonHeight * explosionRatio * buttonExplosionRatio);
        int explosionHeight = (int) (buttonHeight * buttonExplosionRatio);

        FrameLayout.LayoutParams crackLayoutParams = new FrameLayout.LayoutParams(explosionWidth, explosionHeight);

        int x = viewLocation[0];
        int y = viewLocation[1]-windowTopOffset;

        int xDiff = explosionWidth - bg.getWidth();
        int yDiff = explosionHeight - bg.getHeight();

        x -= (xDiff/2);
        y -= (yDiff/2);

        crackLayoutParams.setMargins(x,y, 0,0);
        crackLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        ImageView crackAnimationView = altBtn.getCrackAnimationView();
        crackAnimationView.setLayoutParams(crackLayoutParams);

        startCrackAnimation(crackAnimationView);
    }

    /**
     * This listener is passed to shake in showShake, and it places and plays the given button's
     * crack overlay.
     */
    @Override
    public void shakeFinished(AlternativeButton altBtn) {
        startCrackAnimations(altBtn);
    }

    /**
     * Clears the guard selection and guard state on every button and fades out any shown stats.
     */
    public void resetActiveLifelines() {
        for (AlternativeButton button : alternativeButtons) {
            button.setLifelineGuardedSelected(false);
            button.setGuarded(false);
            button.fadeOutStats();
        }
    }

    /**
     * Writes the buttons' lifeline state into the question's own lifelines. Guard lifelines get
     * the server indices of guard-selected buttons, and fifty-fifty lifelines get those of buttons
     * it removed. Each list is replaced rather than appended to, so repeated calls give the same
     * result; other lifeline types are left alone.
     */
    public void setLifelineInformation(QkQuestion question) {
        for (QkLifeline qkLifeline : question.getMyLifelines()) {
            switch (qkLifeline.type) {
                case AnswerQuestionView.LIFELINE_GUARD: // guard
                    qkLifeline.guarded = new ArrayList<Integer>();
                    for(AlternativeButton altBtn : alternativeButtons) {
                        if(altBtn.isLifelineGuardedSelected()) {
                            qkLifeline.guarded.add(altBtn.getAlternative().getServerIndex());
                        }
                    }
                    break;
                case AnswerQuestionView.LIFELINE_FIFTY_FIFTY: // fifty-fifty
                    qkLifeline.removed = new ArrayList<Integer>();
                    for(AlternativeButton altBtn : alternativeButtons) {
                        if(altBtn.lifeline5050Removed) {
                            qkLifeline.removed.add(altBtn.getAlternative().getServerIndex());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Disables the buttons now and posts the shared runnable, which re-enables every button after
     * time milliseconds.
     */
    public void disableAlternativeButtonsForDuration(int time) {
        setAlternativeButtonsEnabled(false);
        postDelayed(enableButtonsRunnable, time);
    }

    public ArrayList<AlternativeButton> getButtons() {
        return alternativeButtons;
    }

    /**
     * Creates the two overlays that showShake needs and adds them, hidden, to the given container;
     * after clearView, call this again before another shake.
     */
    public void addLifeLineCrackAnimations(ViewGroup view) {
        crackAnimationViews = new ImageView[]{new ImageView(getContext()), new ImageView(getContext())};

        initCrackAnimationView(view, crackAnimationViews[0]);
        initCrackAnimationView(view, crackAnimationViews[1]);
    }

    private void initCrackAnimationView(ViewGroup view, ImageView crackAnimationView) {
        crackAnimationView.setScaleType(ImageView.ScaleType.FIT_XY);
        crackAnimationView.setImageResource(R.drawable.button_crash_anim);
        crackAnimationView.setVisibility(GONE);

        view.addView(crackAnimationView);
    }

    /**
     * Pairs a percentage with its alternative (0 correct, 1 to 3 wrong), so showStats can sort by
     * percentage and still know each value's alternative; the constructor takes the index first.
     */
    public static class StatsHolder {
        public int value;
        public int altIndex;

        public StatsHolder(int index, int value) {
            this.value = value;
            this.altIndex = index;
        }
    }


    /**
     * Besides returning a result, this lights buttons. It returns true only if some guard-selected
     * button is correct. In that case only the correct guarded button lights up; otherwise every
     * guard-selected button lights up.
     */
    public boolean getAnsweredCorrect() {
        boolean answeredCorrect = false;
        for(AlternativeButton btn : alternativeButtons) {
            if(btn.isLifelineGuardedSelected() && btn.isCorrect()) {
                answeredCorrect = true;
                break;
            }
        }

        for(AlternativeButton btn : alternativeButtons) {
            if(btn.isLifelineGuardedSelected() && (btn.isCorrect() || !answeredCorrect)) {
                btn.lightUp();
            }
        }

        return answeredCorrect;
    }
}
