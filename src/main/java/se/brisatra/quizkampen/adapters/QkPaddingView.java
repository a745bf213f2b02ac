package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.View;

/**
 * An empty view as tall and wide as its padding, used as a spacer, e.g. as a list header.
 */
public class QkPaddingView extends View {

	public QkPaddingView(Context context, int left, int top, int right, int bottom) {
		super(context);
		setPadding(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}
}
