package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;

/**
 * A badge that marks something new: a red dot with a white rim, put in a corner of a button.
 */
public class NotificationView extends View {

    private final int mSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NotificationView(Context context) {
        this(context, false);
    }

    /**
     * @param small true for the smaller badge of the action bar's icons
     */
    public NotificationView(Context context, boolean small) {
        super(context);
        mSize = DpHelper.asIntPixels(small ? 10 : 16, context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mSize, widthMeasureSpec), resolveSize(mSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.notification_badge_border));
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.notification_badge));
        canvas.drawCircle(cx, cy, radius * 0.75f, mPaint);
    }
}
