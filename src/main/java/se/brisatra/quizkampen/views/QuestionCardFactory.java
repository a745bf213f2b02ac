package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;

/**
 * Builds the faces of a question card and sizes the cards. The back shows the category; the front
 * shows the question, as text (id QUESTION_TEXT_ID) or as an image from the image cache above its
 * text, with the image's copyright line (id COPYRIGHT_ID) hidden until QuestionCard shows it.
 */
public class QuestionCardFactory {

    public static final int QUESTION_TEXT_ID = 52521;
    public static final int COPYRIGHT_ID = 52555;

    /**
     * 5% of the screen width on each side, more on wide screens, so that a card is never wider
     * than 70% of the screen height.
     */
    public static int getCardHorizontalMargin(int screenWidth, int screenHeight) {
        int maxCardWidth = (int) (screenHeight * 0.7f);
        return Math.max((int) (screenWidth * 0.05f), (screenWidth - maxCardWidth) / 2);
    }

    public static int getCardWidth(int screenWidth, int horizontalMargin) {
        return screenWidth - 2 * horizontalMargin;
    }

    /**
     * The category's card back, or its colour for a category without one, with its name on it.
     */
    public static FrameLayout getCardBackView(Context context, QkCategory category, int width) {
        FrameLayout back = new FrameLayout(context);
        back.setId(R.id.question_card_back);
        if (category.getQuestionCardBack() != 0) {
            back.setBackgroundResource(category.getQuestionCardBack());
        } else {
            back.setBackgroundColor(category.getColor());
        }
        TextView name = createText(context, width * 0.08f, Color.WHITE);
        name.setText(category.getName(context));
        back.addView(name, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return back;
    }

    /**
     * The text front. The crowd-question flag does not change the face.
     */
    public static FrameLayout createCardFront(Context context, int width, QkQuestion question, boolean isCqm) {
        FrameLayout front = createFront(context);
        front.addView(createQuestionText(context, width, question), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return front;
    }

    /**
     * The image front of an image question whose image is in the cache. The game type and the
     * crowd-question flag do not change the face.
     */
    public static FrameLayout createCardFront(Context context, int width, QkQuestion question, int gameType, boolean isCqm) {
        QkImageQuestion imageQuestion = (QkImageQuestion) question;
        FrameLayout front = createFront(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage(imageQuestion.getUrl(), image);
        column.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));

        column.addView(createQuestionText(context, width, question), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView copyright = createText(context, width * 0.03f, Color.DKGRAY);
        copyright.setId(COPYRIGHT_ID);
        copyright.setText(imageQuestion.getCopyright());
        copyright.setVisibility(View.GONE);
        column.addView(copyright);

        front.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return front;
    }

    private static FrameLayout createFront(Context context) {
        FrameLayout front = new FrameLayout(context);
        front.setId(R.id.question_card_front);
        front.setBackgroundResource(R.drawable.question_card_front);
        return front;
    }

    private static TextView createQuestionText(Context context, int width, QkQuestion question) {
        TextView text = createText(context, width * 0.06f, Color.BLACK);
        text.setId(QUESTION_TEXT_ID);
        text.setText(question.getQuestion());
        int padding = (int) (width * 0.05f);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    private static TextView createText(Context context, float size, int color) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return text;
    }
}
