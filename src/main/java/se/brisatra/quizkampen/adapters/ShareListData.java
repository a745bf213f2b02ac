package se.brisatra.quizkampen.adapters;

import android.content.pm.LabeledIntent;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * One share target of a ShareListAdapter: the app's icon and name, an optional line under the
 * name, and the intent that shares with it.
 */
public class ShareListData {

	final Drawable icon;
	final String text;
	final String subText;
	private final LabeledIntent intent;

	public ShareListData(@Nullable Drawable icon, String text, LabeledIntent intent, @Nullable String subText) {
		this.icon = icon;
		this.text = text;
		this.intent = intent;
		this.subText = subText;
	}

	public LabeledIntent getIntent() {
		return intent;
	}

	public String getText() {
		return text;
	}
}
