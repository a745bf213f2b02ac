package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;

/**
 * The title row above a section of a list, e.g. "Waiting for" on the game table, with room for
 * a clear button at its right end.
 */
public class QkHeaderView extends LinearLayout {

	private final int mSideMargin;

	public QkHeaderView(Context context, @StringRes int title, int topMargin) {
		this(context, title, topMargin, false);
	}

	/**
	 * @param topMargin space above the title in pixels
	 * @param allCaps   whether the title is shown in capitals
	 */
	public QkHeaderView(Context context, @StringRes int title, int topMargin, boolean allCaps) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mSideMargin = (int) getResources().getDimension(R.dimen.qk_side_margin);
		setPadding(mSideMargin, topMargin, mSideMargin, mSideMargin / 4);

		TextView titleView = new TextView(context);
		String text = context.getString(title);
		titleView.setText(allCaps ? text.toUpperCase(Locale.ENGLISH) : text);
		titleView.setTextColor(getResources().getColor(R.color.qk_header_text));
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	/**
	 * Adds the clear button, which runs listener when tapped.
	 */
	public void setClearButton(View.OnClickListener listener) {
		TextView clearButton = new TextView(getContext());
		clearButton.setText(R.string.games_clear);
		clearButton.setTextColor(getResources().getColor(R.color.qk_header_button_text));
		clearButton.setBackgroundResource(R.drawable.qk_header_button_selector);
		clearButton.setPadding(mSideMargin / 2, mSideMargin / 4, mSideMargin / 2, mSideMargin / 4);
		clearButton.setOnClickListener(listener);
		addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
