/*
 * Describes one row for BasicListAdapter: an image given either as a Drawable or as a resource id,
 * a text resource id, an optional subtext id, and the Action to run on a tap. Constructors that
 * take a subtext set the Type to DOUBLE; the others set SINGLE.
 */
package se.brisatra.quizkampen.adapters;

import android.graphics.drawable.Drawable;

public class BasicListData {
	 
	public static enum Type {
		SINGLE,
		DOUBLE;
	}

	public Type type;
	public Drawable drawableImage;
	public int image;
	public int text;
	public int subText;
	public BasicListData.Action action;

	public BasicListData(Drawable drawableImage, int text, Action action) {
		this.drawableImage = drawableImage;
		this.text = text;
		this.action = action;
		this.type = Type.SINGLE;
	}

	public BasicListData(Drawable drawableImage, int text, int subText, Action action) {
		this.drawableImage = drawableImage;
		this.text = text;
		this.subText = subText;
		this.action = action;
		this.type = Type.DOUBLE;
	}
	public BasicListData(int image, int text, Action action) {
		this.image = image;
		this.text = text;
		this.action = action;
		this.type = Type.SINGLE;
	}

	public BasicListData(int image, int text, int subText, Action action) {
		this.image = image;
		this.text = text;
		this.subText = subText;
		this.action = action;
		this.type = Type.DOUBLE;
	}


	/**
	 * Callback that the row's ViewHolder runs when the row is tapped.
	 */
	public static interface Action {
		void go();
	}
}
