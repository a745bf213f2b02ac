package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

/**
 * The game table's built-in TV corner (server action "tvn"): a TV image that asks for the TV
 * login when tapped.
 */
public class QkCornerButton extends ImageView {

	public QkCornerButton(Context context, final CornerButtonListner listener) {
		super(context);
		setId(R.id.tv_corner_button);
		setImageResource(R.drawable.gametable_tv_corner);
		setContentDescription(context.getString(R.string.itv_corner_desc));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTvClick();
			}
		});
	}
}
