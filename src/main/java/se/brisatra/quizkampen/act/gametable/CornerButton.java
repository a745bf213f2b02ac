package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import se.brisatra.quizkampen.base.R;

/**
 * The promotion in the corner of the game table's header: an image loaded from the server's
 * corner image URL. A "tvc" corner asks for the TV login when tapped; any other corner opens its
 * link.
 */
public class CornerButton extends ImageView implements View.OnClickListener {

	private CornerButtonListner mListener;
	private String mLinkUrl;
	private String mAction;

	public CornerButton(Context context) {
		super(context);
		setId(R.id.corner_button);
		setAdjustViewBounds(true);
		setOnClickListener(this);
	}

	public void setCornerButtonListner(CornerButtonListner listener) {
		mListener = listener;
	}

	/**
	 * Shows imageUrl through the shared image cache (once the app has set it up) and keeps what
	 * a tap does.
	 */
	public void setCornerURL(String linkUrl, String imageUrl, String action) {
		mLinkUrl = linkUrl;
		mAction = action;
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			imageLoader.displayImage(imageUrl, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		if ("tvc".equals(mAction)) {
			mListener.onTvClick();
		} else if (!TextUtils.isEmpty(mLinkUrl)) {
			mListener.onURLClick();
		}
	}
}
