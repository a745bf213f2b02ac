/*
 * Builds the button as a FrameLayout holding a vertical column of centred texts over a selector
 * background. The constructor works out the aspect ratio and the height at the given width, and
 * that height sets the text sizes. onMeasure holds the height to the ratio at whatever width the
 * parent grants. setTitleText may be called again at any time, and each call shrinks the title
 * from the constructor's size and width. The red and green styles only add a coloured shadow under
 * the title.
 */
package se.brisatra.quizkampen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;

/**
 * A button drawn by an image selector, with a title and an optional subtitle on it. Its height
 * follows the up image's aspect ratio at the given width. With shrinkTitle the title's text size
 * shrinks until the title fits on one line.
 */
@SuppressLint("ViewConstructor")
public class ImageShrinkTitleButton2 extends FrameLayout {

    protected TextView titleTextView;

    private final int mWidth;
    private final float mAspectRatio;
    private final float mTitleSize;
    private final boolean mShrinkTitle;

    public ImageShrinkTitleButton2(Context context, String title, @Nullable String subtitle, int width,
                                   int selectorRes, int upRes, boolean shrinkTitle) {
        super(context);
        mWidth = width;
        mShrinkTitle = shrinkTitle;
        Drawable up = ContextCompat.getDrawable(context, upRes);
        // Ratio is width over height, with 3 as the fallback when the drawable has no intrinsic
        // height. Example: a 300x100 image gives 3, so a width of 600 gives a height of 200.
        mAspectRatio = up.getIntrinsicHeight() > 0 ? (float) up.getIntrinsicWidth() / up.getIntrinsicHeight() : 3f;
        int height = (int) (width / mAspectRatio);
        // At a height of 200 the title is 80px without a subtitle; with one, the title is 60px and
        // the subtitle 40px.
        mTitleSize = height * (subtitle == null ? 0.4f : 0.3f);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER);
        titleTextView = createText(context, mTitleSize);
        titleTextView.setId(R.id.button_title);
        texts.addView(titleTextView);
        if (subtitle != null) {
            TextView subtitleTextView = createText(context, height * 0.2f);
            subtitleTextView.setText(subtitle);
            texts.addView(subtitleTextView);
        }
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setTitleText(title);
        setClickable(true);
        // Set last: the selector asks for the drawable state, which a subclass may compute from
        // the title.
        setBackgroundResource(selectorRes);
    }

    private TextView createText(Context context, float size) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        // Single line with an end ellipsis, so a long subtitle, or a title without shrinking, is
        // cut with "…" rather than wrapping.
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to the constructor width; both sizes are then forced
        // EXACTLY onto the children.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mWidth
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / mAspectRatio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setTitleText(String title) {
        titleTextView.setText(title);
        // Each call starts from mTitleSize, so a shorter title regains the full size.
        if (mShrinkTitle && title != null) {
            Paint paint = new Paint(titleTextView.getPaint());
            float size = mTitleSize;
            paint.setTextSize(size);
            // Shrinks 1px at a time until the title is at most 90% of the constructor width (540px
            // for 600), stopping at 1px.
            while (size > 1 && paint.measureText(title) > mWidth * 0.9f) {
                size--;
                paint.setTextSize(size);
            }
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public void addRedStyle() {
        titleTextView.setShadowLayer(2, 1, 1, ContextCompat.getColor(getContext(), R.color.button_red_shadow));
    }

    public void addGreenStyle() {
        titleTextView.setShadowLayer(2, 1, 1, ContextCompat.getColor(getContext(), R.color.button_green_shadow));
    }
}
