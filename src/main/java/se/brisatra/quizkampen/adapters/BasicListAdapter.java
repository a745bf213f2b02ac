/*
 * Binds a list of BasicListData entries to rows of one layout through QkListAdapter's hook
 * methods. Each row shows an icon, a main text, an optional subtext and a notification badge. A
 * row view keeps a ViewHolder under the TAG_VIEWHOLDER tag; the holder is created and styled by
 * the entry's Type on the first bind, and later binds only redraw the content. The holder is also
 * the row's click listener and runs the Action of the entry it last rendered. View types are the
 * Type ordinals, so SINGLE and DOUBLE rows are counted as separate types.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class BasicListAdapter extends QkListAdapter<BasicListData> {
	/**
	 * This is the same list handed to the superclass, and positions index into it directly.
	 */
	private ArrayList<BasicListData> data;

	public BasicListAdapter(Context context, ArrayList<BasicListData> data) {
		super(context, 0, data);
		this.data = data;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.qk_basic_list_item, parent, false);
	}

	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		BasicListData data = this.data.get(position);
		// The Type only matters when the view has no holder yet; a holder that already exists
		// keeps the styling of the Type it was built with.
		ViewHolder viewHolder = ViewHolder.from(view, data.type);
		viewHolder.render(data);
	}
	@Override
	public int getQkItemViewType(int position) {
		BasicListData basicListData = data.get(position);
		// SINGLE maps to 0 and DOUBLE to 1, which matches the count of two returned by
		// getQkViewTypeCount.
		return basicListData.type.ordinal();
	}
	@Override
	public int getQkViewTypeCount() {
		return BasicListData.Type.values().length;
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	@Override
	public long getQkItemId(int position) {
		BasicListData data = this.data.get(position);
		// The id is the arithmetic sum of the image and text resource ids, computed as an int and
		// widened to long. Entries built from a Drawable have image 0, so their id is just the
		// text id.
		return data.image + data.text;
	}

	/**
	 * Caches a row's child views and styles them once, in the constructor, according to the Type.
	 * It also registers itself as the row's click listener.
	 */
	public static class ViewHolder implements View.OnClickListener {

		public View root;
		public ImageView icon; 
		public TextView centerText;
		public TextView bottomText;
		public FrameLayout notificationView;
		public BasicListData.Action action; 

		public ViewHolder(View view, BasicListData.Type type) {
			this.root = view;
			// The icon id is looked up from a different R class than the other views in this row.
			this.icon = (ImageView) view.findViewById(com.bellemex.R.id.icon);
			this.centerText = (TextView) view.findViewById(R.id.centerText);
			this.bottomText = (TextView) view.findViewById(R.id.bottomText);
			this.notificationView = (FrameLayout) view.findViewById(R.id.notification);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			// DOUBLE rows style and show bottomText; SINGLE rows hide it, and render never sets
			// text on it for them.
			if (type == BasicListData.Type.DOUBLE) {
				FeoGraphicsHelper.addGameCellStyle2(bottomText);
				bottomText.setVisibility(View.VISIBLE);
			} else {
				bottomText.setVisibility(View.GONE);
			}
			view.setOnClickListener(this);
		}

		public static ViewHolder from(View view, BasicListData.Type type) {
			// A view that already carries a holder under TAG_VIEWHOLDER gets it back unchanged, so
			// the constructor's styling runs once per view.
			Object tag = view.getTag(R.id.TAG_VIEWHOLDER);
			if (tag instanceof ViewHolder) {
				return (ViewHolder) tag;
			} else {
				ViewHolder viewHolder = new ViewHolder(view, type);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
			return viewHolder;
			}
		}

		public View render(BasicListData data) {
			// A Drawable, when one is present, takes priority over the int image resource.
			if (data.drawableImage != null) {
				icon.setImageDrawable(data.drawableImage);
			} else {
				icon.setImageResource(data.image);
			}
			centerText.setText(data.text);
			if (data.type == BasicListData.Type.DOUBLE) {
				bottomText.setText(data.subText);
			}
			// Kept so that onClick runs the action of whichever entry is currently bound to this
			// row.
			this.action = data.action;
			//Shall we show the notify icon?
			boolean activeItem = false;
			// Entries are matched by image resource id, so entries built from a Drawable (image 0)
			// never show the badge. The random-avatar entry shows it when the new game mode notice
			// is due; the create-questions entry shows it when either the CQM or the WIQ notice is
			// due.
			if ( (data.image == R.drawable.users_random_avatar) && QkSettingsHelper.shouldShowNewGameModeNotfication(root.getContext()) ){
				activeItem = true;
			}
			if ( (data.image == R.drawable.settings_create_questions_icon) &&
					(QkSettingsHelper.shouldShowNewCqmNotification(root.getContext()) || QkSettingsHelper.shouldShowNewWiqNotification(root.getContext()) ) ){
				activeItem = true;
			}
			// The badge is explicitly hidden otherwise, so a reused view does not keep a badge
			// from a previous entry.
			if (activeItem) {
				notificationView.setVisibility(View.VISIBLE);
			} else {
				notificationView.setVisibility(View.GONE);
			}

			
			return root;
		}

		@Override
		public void onClick(View v) {
			action.go();
		}
	}
}
