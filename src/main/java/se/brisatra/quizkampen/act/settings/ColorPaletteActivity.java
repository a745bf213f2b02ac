/*
 * Reads parallel resource arrays of colours and names, builds one full-width bordered button per
 * colour, and on a tap stores that colour, repaints this window's background and relabels the
 * buttons. markChosen relies on child i of the list being the button for colour i, which holds
 * while the buttons are added in array order.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;

/**
 * Where the user picks the background colour that the screens paint (extra KEY_USER_ID): one
 * button a colour, the chosen one marked. The colour is kept at once and this screen repaints;
 * the settings menu notices it when it resumes.
 */
public class ColorPaletteActivity extends QkBackgroundActivity {

    private LinearLayout mList;
    /**
     * mColors and mNames match by index; the colour array sets how many buttons there are.
     */
    private int[] mColors;
    private String[] mNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_palette);
        setTitle(R.string.menu_colors);
        mList = (LinearLayout) findViewById(R.id.color_palette_list);
        mNames = getResources().getStringArray(R.array.color_palette_names);
        TypedArray colors = getResources().obtainTypedArray(R.array.color_palette_colors);
        mColors = new int[colors.length()];
        for (int i = 0; i < mColors.length; i++) {
            // An entry that is not defined becomes black.
            mColors[i] = colors.getColor(i, Color.BLACK);
        }
        // The TypedArray must not be read after recycle, so every colour is copied out first.
        colors.recycle();

        for (int i = 0; i < mColors.length; i++) {
            // A final copy per iteration, so each listener keeps its own colour.
            final int color = mColors[i];
            Button button = new Button(this);
            button.setId(R.id.color_palette_button);
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            // The 2 dp border is converted to pixels so it has the same physical width on any
            // screen density.
            swatch.setStroke(DpHelper.asIntPixels(2, this), Color.WHITE);
            button.setBackgroundDrawable(swatch);
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // markChosen compares against getBgInt, so the colour is stored before the
                    // relabelling.
                    setBackgroundColorInt(ColorPaletteActivity.this, color);
                    // Repaints this window at once, without recreating the activity.
                    getWindow().getDecorView().setBackgroundColor(color);
                    markChosen();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The cast truncates the pixel size, e.g. 12.75 becomes 12.
            params.bottomMargin = (int) getResources().getDimension(R.dimen.qk_top_margin);
            mList.addView(button, params);
        }
        // The first labelling marks the colour that was already saved.
        markChosen();
    }

    /**
     * Names each colour, the chosen one with a mark.
     */
    private void markChosen() {
        // Compared as exact ints: a saved colour that is not in the palette marks no button, and a
        // colour listed twice marks both.
        int chosen = getBgInt(this);
        for (int i = 0; i < mColors.length; i++) {
            Button button = (Button) mList.getChildAt(i);
            // A colour with no matching name gets an empty label, or only the mark if it is the
            // chosen one.
            String name = i < mNames.length ? mNames[i] : "";
            button.setText(mColors[i] == chosen ? getString(R.string.color_palette_chosen, name) : name);
        }
    }
}
