package se.brisatra.quizkampen.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text until it fits its size and its line limit. The text never
 * grows beyond the max size: the size it was created with, unless {@link #setMaxSize(int)} set
 * another.
 */
public class FeoAutoFitTextView2 extends TextView {

    private static final float MIN_SIZE_PX = 6f;

    private float mMaxSize;

    public FeoAutoFitTextView2(Context context) {
        this(context, null);
    }

    public FeoAutoFitTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxSize = getTextSize();
    }

    /**
     * @param maxSize the largest text size, in pixels
     */
    public void setMaxSize(int maxSize) {
        mMaxSize = maxSize;
        fitText(this, mMaxSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(this, mMaxSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(this, mMaxSize);
    }

    /**
     * Sets the largest text size, at most maxSize pixels, at which view's text fits inside its
     * padding within its line limit. Does nothing before the view has a size.
     */
    static void fitText(TextView view, float maxSize) {
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
        if (width <= 0 || height <= 0 || maxSize <= 0) {
            return;
        }
        CharSequence text = view.getText();
        int maxLines = view.getMaxLines() > 0 ? view.getMaxLines() : Integer.MAX_VALUE;
        TextPaint paint = new TextPaint(view.getPaint());
        float size = maxSize;
        while (size > MIN_SIZE_PX) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
            boolean fitsWidth = maxLines > 1 || paint.measureText(text, 0, text.length()) <= width;
            if (fitsWidth && layout.getLineCount() <= maxLines && layout.getHeight() <= height) {
                break;
            }
            size -= 1f;
        }
        if (size != view.getTextSize()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
