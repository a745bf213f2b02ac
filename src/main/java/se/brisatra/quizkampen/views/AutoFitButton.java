package se.brisatra.quizkampen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose label shrinks until it fits the button, never growing beyond the text size it
 * was created with.
 */
public class AutoFitButton extends Button {

    private final float mMaxSize;

    public AutoFitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        FeoAutoFitTextView2.fitText(this, mMaxSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        FeoAutoFitTextView2.fitText(this, mMaxSize);
    }
}
