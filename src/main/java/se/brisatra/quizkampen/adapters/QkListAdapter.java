package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * A list adapter with an optional QkHeaderView above its rows. Subclasses see only their own
 * rows: every position handed to the Qk methods is a position in the data, the header not
 * counted. The header shows only while there are rows.
 */
public abstract class QkListAdapter<T> extends ArrayAdapter<T> {

	private QkHeaderView mHeaderView;

	public QkListAdapter(Context context, int resource, ArrayList<T> data) {
		super(context, resource, data);
	}

	public void setQkHeaderView(QkHeaderView headerView) {
		mHeaderView = headerView;
		notifyDataSetChanged();
	}

	public abstract View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent);

	public abstract void renderQkListView(int position, View view, ViewGroup parent);

	public abstract int getQkItemViewType(int position);

	public abstract int getQkViewTypeCount();

	public abstract int getQkCount();

	public abstract long getQkItemId(int position);

	/**
	 * @return 1 while the header shows, else 0.
	 */
	private int headerCount() {
		return mHeaderView != null && getQkCount() > 0 ? 1 : 0;
	}

	private boolean isHeader(int position) {
		return position < headerCount();
	}

	@Override
	public int getCount() {
		return getQkCount() + headerCount();
	}

	/**
	 * @return the row's data, or null for the header.
	 */
	@Override
	public T getItem(int position) {
		return isHeader(position) ? null : super.getItem(position - headerCount());
	}

	@Override
	public long getItemId(int position) {
		return isHeader(position) ? Long.MAX_VALUE - 1L : getQkItemId(position - headerCount());
	}

	/**
	 * The header has a type of its own, after the subclass's types.
	 */
	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? getQkViewTypeCount() : getQkItemViewType(position - headerCount());
	}

	@Override
	public int getViewTypeCount() {
		return getQkViewTypeCount() + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			return mHeaderView;
		}
		int dataPosition = position - headerCount();
		View view = convertView;
		if (view == null) {
			view = inflateQkListView(dataPosition, LayoutInflater.from(getContext()), parent);
		}
		renderQkListView(dataPosition, view, parent);
		return view;
	}
}
