package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;

/**
 * The views of one top-list row, kept in the row's tag, and the row's background: rounded at
 * the top for the first row, at the bottom for the last, square in between.
 */
public class TopListViewHolder {
    public TextView positionTextView;
    public TextView nameTextView;
    public TextView tagLineView;
    public TextView rating;
    public ImageView avatar;
    public LinearLayout cell;

    public void setTopRoundBG() {
        cell.setBackgroundResource(R.drawable.toplist_cell_top);
    }

    public void setBottomRoundBG() {
        cell.setBackgroundResource(R.drawable.toplist_cell_bottom);
    }

    public void setNoneRoundBG() {
        cell.setBackgroundResource(R.drawable.toplist_cell_middle);
    }
}
