package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

/**
 * The action bar's chat button. Unread messages show as its activated state, which the selector
 * draws with a badge.
 */
public class ChatButton extends ImageView {

	public ChatButton(Context context) {
		super(context);
		setImageResource(R.drawable.actionbar_chat_selector);
		setContentDescription(context.getString(R.string.chat_desc));
	}

	public void setHaveNewMessages(boolean haveNewMessages) {
		setActivated(haveNewMessages);
	}
}
