package se.brisatra.quizkampen.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several list adapters one after the other in one list, in the order they were added.
 * A change in any of them is passed on to the list.
 */
public class MergeListAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> mAdapters = new ArrayList<>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * Adapters are added before the list gets this adapter: the view type count must not change
	 * afterwards.
	 */
	public void addAdapter(ListAdapter adapter) {
		mAdapters.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : mAdapters) {
			count += adapter.getCount();
		}
		return count;
	}

	/**
	 * @return the index of the adapter that holds position; getLocalPosition gives the position
	 * in it.
	 */
	private int getAdapterIndex(int position) {
		for (int i = 0; i < mAdapters.size(); i++) {
			int count = mAdapters.get(i).getCount();
			if (position < count) {
				return i;
			}
			position -= count;
		}
		throw new IndexOutOfBoundsException("No row " + position);
	}

	private int getLocalPosition(int position, int adapterIndex) {
		for (int i = 0; i < adapterIndex; i++) {
			position -= mAdapters.get(i).getCount();
		}
		return position;
	}

	@Override
	public Object getItem(int position) {
		int index = getAdapterIndex(position);
		return mAdapters.get(index).getItem(getLocalPosition(position, index));
	}

	@Override
	public long getItemId(int position) {
		int index = getAdapterIndex(position);
		return mAdapters.get(index).getItemId(getLocalPosition(position, index));
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter adapter : mAdapters) {
			count += adapter.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	/**
	 * Each adapter's types are shifted past those of the adapters before it, so that no two
	 * adapters share a recycled view.
	 */
	@Override
	public int getItemViewType(int position) {
		int index = getAdapterIndex(position);
		int type = mAdapters.get(index).getItemViewType(getLocalPosition(position, index));
		if (type == IGNORE_ITEM_VIEW_TYPE) {
			return type;
		}
		for (int i = 0; i < index; i++) {
			type += mAdapters.get(i).getViewTypeCount();
		}
		return type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int index = getAdapterIndex(position);
		return mAdapters.get(index).isEnabled(getLocalPosition(position, index));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = getAdapterIndex(position);
		return mAdapters.get(index).getView(getLocalPosition(position, index), convertView, parent);
	}
}
