/*
 * Feeds a ranked list of players to an Android list view, one row per TopListItem, showing a
 * 1-based rank, the opponent's avatar and name, and the item's value string. When ProductHelper
 * reports product 2, a row also shows the tag line if there is one, and a tapped avatar opens an
 * add-friend dialog. getView either inflates a row and builds a TopListViewHolder or reuses the
 * holder kept in a recycled view's tag, fills it, and stores it back as the tag. refreshTopList
 * swaps in a new list and triggers a redraw, and setCellBackground rounds corners according to the
 * row's place in the list.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class TopListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Starts empty, so getCount is 0 until refreshTopList is called; after that it refers to the
     * caller's list rather than a copy.
     */
    private List<TopListItem> listItems;
    private LayoutInflater inflater = null;
    /**
     * Overwritten by every getView call, so it only describes the row being bound during that
     * call.
     */
    private TopListViewHolder viewHolder;
    
    public TopListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listItems = new ArrayList<TopListItem>();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the TopListItem stored at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * The first row gets rounded top corners, the last row rounded bottom corners, and the rest
     * none. With 5 rows, pos 0 is top, 4 is bottom and 1 to 3 are none. With a single row, pos 0
     * passes the first test, so that row gets only the top rounding.
     */
    public void setCellBackground(int pos, TopListViewHolder viewHolder) {
        if (pos == 0) viewHolder.setTopRoundBG();
        else if (pos == getCount() - 1) viewHolder.setBottomRoundBG();
        else viewHolder.setNoneRoundBG();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        
        // A null convertView means no row is available for reuse, so the layout is inflated and
        // its child views are looked up once into a new holder.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.top_list_users_row, null);
            CustomFontTextView posTextView = (CustomFontTextView) vi.findViewById(R.id.posText);
            CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.usernameText);
            CustomFontTextView tagLineView = (CustomFontTextView) vi.findViewById(R.id.taglineText);
            CustomFontTextView scoreTextView = (CustomFontTextView) vi.findViewById(R.id.scoreText);
            ImageView avatar = (ImageView) vi.findViewById(R.id.avatarImage);
            LinearLayout cell = (LinearLayout) vi.findViewById(R.id.toplistCell);
            viewHolder = new TopListViewHolder();
            viewHolder.positionTextView = posTextView;
            viewHolder.nameTextView = nameTextView;
            viewHolder.tagLineView = tagLineView;
            viewHolder.rating = scoreTextView;
            viewHolder.avatar = avatar;
            viewHolder.cell = cell;
            
            // measure(0, 0) passes a spec of 0 for both width and height, which is the UNSPECIFIED
            // mode.
            viewHolder.avatar.measure(0, 0);
            
            // Tag lines are only shown for product 2
            if(ProductHelper.getProduct(vi.getContext()) != 2 && viewHolder.tagLineView != null) {
            	viewHolder.tagLineView.setVisibility(View.GONE);
            }
        } else {
            // Gets the holder that an earlier getView call stored as this view's tag at the end of
            // the method.
            viewHolder = (TopListViewHolder) vi.getTag();
        }
            
        TopListItem listItem = listItems.get(position);
        AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, listItem.getOpponent(), false);
            
        viewHolder.nameTextView.setText(listItem.getOpponent().getName());
        
        // For product 2, a non-empty tag line is shown at two-thirds of the name's pixel size, so
        // a 30 px name gives 20 px. A null or empty tag line hides the view, because
        // TextUtils.isEmpty treats both alike.
        if(ProductHelper.getProduct(vi.getContext()) == 2 && !TextUtils.isEmpty(listItem.getOpponent().getTagLine())) {
        	viewHolder.tagLineView.setVisibility(View.VISIBLE);
        	viewHolder.tagLineView.setText(listItem.getOpponent().getTagLine());
        	viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(viewHolder.nameTextView.getTextSize() / 1.5));
        } else if(ProductHelper.getProduct(vi.getContext()) == 2) {
        	viewHolder.tagLineView.setVisibility(View.GONE);
        	viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(viewHolder.nameTextView.getTextSize() / 1.5));
        }
        
        // The rank is the zero-based position plus one, so the first row shows 1.
        viewHolder.positionTextView.setText(""+(position+1));
        viewHolder.rating.setText(listItem.getValue());
        
        final Context avatarContext = viewHolder.avatar.getContext();
        
        // Only product 2 attaches a listener. A tap opens a cancelable dialog whose title is the
        // user_details string upper-cased with the English locale and whose body is an
        // AddFriendLinearLayout for the row's opponent.
        if(ProductHelper.getProduct(avatarContext) == 2) {
        	viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			// The item is read from listItems again when the tap happens, using the
        			// position captured when the row was bound.
        			final AddFriendLinearLayout rootLayout = new AddFriendLinearLayout(avatarContext, listItems.get(position).getOpponent());
        			final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(avatarContext).withTitle(avatarContext.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH)).withBody(rootLayout).setCancelable(true).build();
        			// The dialog closes itself through dismiss(false) once the add-friend action
        			// reports that it has finished.
        			rootLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
						
						@Override
						public void addFriendButtonActionFinish() {
							addFriendCustomDialog.dismiss(false);
						}
					});
        			
        			addFriendCustomDialog.show();
        		}
        	});
        }
            
        setCellBackground(position, viewHolder);
            
        // Storing the holder as the tag is what lets the reuse branch above retrieve it on the
        // next bind.
        vi.setTag(viewHolder);
        return vi;
    }
    
    /**
     * Keeps the given list by reference and calls notifyDataSetChanged so the list view rebinds
     * its rows.
     */
    public void refreshTopList(List<TopListItem> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }
}
