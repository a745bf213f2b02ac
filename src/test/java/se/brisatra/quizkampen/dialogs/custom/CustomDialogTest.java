/*
 * Tests CustomDialog.Builder through its buttons and dismiss listener. Each build shows a dialog
 * with a "No" button at index 1 and a "Yes" button at index 0. Clicks, and the dismiss listener if
 * it runs, append to mEvents, whose order the tests assert.
 */
package se.brisatra.quizkampen.dialogs.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    /**
     * Events in the order they happened, compared as a string such as "[dismissed, yes]".
     */
    private final List<String> mEvents = new ArrayList<String>();

    private View.OnClickListener record(final String event) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEvents.add(event);
            }
        };
    }

    /**
     * The last addButton argument decides whether clicking that button also runs the dismiss
     * listener. "No" never does, and "Yes" does only when notifyOnYes is true.
     */
    private CustomDialog build(boolean notifyOnYes) {
        Context context = RuntimeEnvironment.getApplication();
        CustomDialog dialog = new CustomDialog.Builder(context)
                .withTitle("Title")
                .withText("Text")
                .addButton(1, "No", null, true, false)
                .addButton(0, "Yes", record("yes"), true, notifyOnYes)
                .setDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        mEvents.add("dismissed");
                    }
                })
                .build();
        dialog.show();
        return dialog;
    }

    @Test
    public void buttonsStandByIndexAndTellTheDismissListenerOnlyWhenAsked() {
        CustomDialog dialog = build(true);
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.custom_dialog_buttons);
        // "Yes" was added second but sits first, so buttons are placed by their index rather than
        // by the order they were added.
        assertEquals(R.id.custom_dialog_button_0, buttons.getChildAt(0).getId());
        dialog.findViewById(R.id.custom_dialog_button_0).performClick();
        assertFalse(dialog.isShowing());
        // The dismiss listener ran before the button's own listener.
        assertEquals("[dismissed, yes]", mEvents.toString());

        mEvents.clear();
        dialog = build(false);
        dialog.findViewById(R.id.custom_dialog_button_1).performClick();
        assertFalse(dialog.isShowing());
        // "No" has no click listener and does not notify, so nothing is recorded even though the
        // dialog closes.
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void backClosesTheDialogAndTellsTheDismissListenerOnce() {
        CustomDialog dialog = build(false);
        dialog.onBackPressed();
        // A second, explicit dismiss after the back press adds no second event.
        dialog.dismiss(true);
        assertFalse(dialog.isShowing());
        assertEquals("[dismissed]", mEvents.toString());
    }
}
