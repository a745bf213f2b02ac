package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * A text view in the app's font, keeping the bold or italic style its layout gives it.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface current = getTypeface();
        setTypeface(FeoGraphicsHelper.getDefaultFont(context), current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
