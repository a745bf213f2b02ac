/*
 * Builds each share-target row in code, not from a layout, and passes taps on rows to a listener.
 * inflateQkListView makes a row with an icon and a vertical pair of text views; renderQkListView
 * fills that row from the item at a data position and stores the position in the row's tag. One
 * click listener, shared by all rows, reads that tag back to find the ShareListData. Positions
 * here never count the header, because QkListAdapter subtracts it before calling these methods.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;

/**
 * The rows of the share targets: each row shows the app's icon, its name and the optional line
 * under it, and a tap on it goes to the OnShareListClickListener.
 */
public class ShareListAdapter extends QkListAdapter<ShareListData> {

	/**
	 * The same list that ArrayAdapter holds, kept so that rendering and clicks can index it
	 * directly by data position.
	 */
	private final ArrayList<ShareListData> data;
	private OnShareListClickListener onShareListClickListener;

	/**
	 * Shared by every row. It cannot capture a position, so it relies on the tag that the latest
	 * render wrote.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onShareListClickListener != null) {
				// The tag is the Integer set in renderQkListView. The cast unboxes it to pick the
				// list index.
				onShareListClickListener.onShareListClick(data.get((Integer) v.getTag()));
			}
		}
	};

	public ShareListAdapter(Context context, ArrayList<ShareListData> data) {
		// Resource 0 is passed because ArrayAdapter never inflates anything here: QkListAdapter
		// overrides getView and calls inflateQkListView instead.
		super(context, 0, data);
		this.data = data;
	}

	public void setOnShareListClickListener(OnShareListClickListener onShareListClickListener) {
		this.onShareListClickListener = onShareListClickListener;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
		Context context = parent.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = context.getResources().getDimensionPixelSize(R.dimen.share_list_padding);
		row.setPadding(padding, padding, padding, padding);
		ImageView icon = new ImageView(context);
		int iconSize = context.getResources().getDimensionPixelSize(R.dimen.share_list_icon_size);
		row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(padding, 0, 0, 0);
		// Child 0 is the name and child 1 is the optional line. renderQkListView reads them by
		// these indexes, so the order must stay.
		texts.addView(new TextView(context));
		texts.addView(new TextView(context));
		row.addView(texts);
		row.setOnClickListener(onClickListener);
		return row;
	}

	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		ShareListData item = data.get(position);
		LinearLayout row = (LinearLayout) view;
		// Rewritten on every render because a recycled convertView still carries the tag of the
		// row it showed before.
		row.setTag(position);
		((ImageView) row.getChildAt(0)).setImageDrawable(item.icon);
		ViewGroup texts = (ViewGroup) row.getChildAt(1);
		((TextView) texts.getChildAt(0)).setText(item.text);
		TextView subText = (TextView) texts.getChildAt(1);
		subText.setText(item.subText);
		// GONE rather than INVISIBLE, so a target with no line under its name leaves no empty
		// space below it.
		subText.setVisibility(item.subText == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getQkItemViewType(int position) {
		// Every data row has type 0. QkListAdapter gives the header type 1, which is the value
		// returned by getQkViewTypeCount.
		return 0;
	}

	@Override
	public int getQkViewTypeCount() {
		return 1;
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	@Override
	public long getQkItemId(int position) {
		// The id is just the data position, so it follows a row's place in the list rather than
		// its share target.
		return position;
	}

	public interface OnShareListClickListener {
		void onShareListClick(ShareListData shareListData);
	}
}
