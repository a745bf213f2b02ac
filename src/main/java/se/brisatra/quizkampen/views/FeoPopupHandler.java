package se.brisatra.quizkampen.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows one view at a time as a popup over an activity's content, and closes it on back.
 */
public class FeoPopupHandler {

    private final Activity mActivity;
    private View mPopup;

    public FeoPopupHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * Puts popup over the content (the first time it is shown) and shows it.
     */
    public void showPopup(View popup) {
        if (popup == null) {
            return;
        }
        closePopup();
        if (popup.getParent() == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            content.addView(popup, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        popup.setVisibility(View.VISIBLE);
        popup.bringToFront();
        mPopup = popup;
    }

    public void closePopup() {
        if (mPopup != null) {
            mPopup.setVisibility(View.GONE);
            mPopup = null;
        }
    }

    /**
     * @return true when back closed a popup, false when there was none
     */
    public boolean onBackPressed() {
        if (mPopup == null) {
            return false;
        }
        closePopup();
        return true;
    }
}
