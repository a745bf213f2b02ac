package se.brisatra.quizkampen.dialogs.custom;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.brisatra.quizkampen.base.R;

/**
 * The app's pop-up: a title, a text, an optional body view and a row of buttons, put together
 * with {@link Builder}. Buttons stand in the order of their index, button 0 first. A button may
 * close the dialog when clicked, and may then tell the dismiss listener; closing with back, a
 * touch outside or the close control always tells it.
 */
public class CustomDialog extends Dialog {

    private static final int[] BUTTON_IDS = {R.id.custom_dialog_button_0, R.id.custom_dialog_button_1};

    private final Runnable mDismissListener;

    private CustomDialog(Builder builder) {
        super(builder.mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        setCancelable(builder.mCancelable);
        setCanceledOnTouchOutside(builder.mCancelable);
        mDismissListener = builder.mDismissListener;

        setTextOrHide((TextView) findViewById(R.id.custom_dialog_title), builder.mTitle);
        setTextOrHide((TextView) findViewById(R.id.custom_dialog_text), builder.mText);

        FrameLayout body = (FrameLayout) findViewById(R.id.custom_dialog_body);
        if (builder.mBody != null) {
            body.addView(builder.mBody);
        } else {
            body.setVisibility(View.GONE);
        }

        View close = findViewById(R.id.custom_dialog_close);
        close.setVisibility(builder.mShowClose ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        LinearLayout buttonRow = (LinearLayout) findViewById(R.id.custom_dialog_buttons);
        List<ButtonSpec> buttons = new ArrayList<ButtonSpec>(builder.mButtons);
        Collections.sort(buttons, new Comparator<ButtonSpec>() {
            @Override
            public int compare(ButtonSpec a, ButtonSpec b) {
                return a.mIndex < b.mIndex ? -1 : (a.mIndex == b.mIndex ? 0 : 1);
            }
        });
        int spacing = builder.mContext.getResources().getDimensionPixelSize(R.dimen.custom_dialog_spacing);
        for (ButtonSpec spec : buttons) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(spacing / 2, 0, spacing / 2, 0);
            buttonRow.addView(createButton(spec), lp);
        }
        buttonRow.setVisibility(buttons.isEmpty() ? View.GONE : View.VISIBLE);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void setTextOrHide(TextView view, CharSequence text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private Button createButton(final ButtonSpec spec) {
        Button button = new Button(getContext());
        button.setId(spec.mIndex >= 0 && spec.mIndex < BUTTON_IDS.length ? BUTTON_IDS[spec.mIndex] : View.generateViewId());
        button.setText(spec.mText);
        button.setAllCaps(false);
        button.setBackgroundResource(R.drawable.custom_dialog_button);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_dialog_button_text));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spec.mDismissOnClick) {
                    dismiss(spec.mNotifyDismissListener);
                }
                if (spec.mListener != null) {
                    spec.mListener.onClick(v);
                }
            }
        });
        return button;
    }

    /**
     * Closes the dialog; the dismiss listener runs only if notifyListener is true and the dialog
     * was showing.
     */
    public void dismiss(boolean notifyListener) {
        boolean wasShowing = isShowing();
        dismiss();
        if (notifyListener && wasShowing && mDismissListener != null) {
            mDismissListener.run();
        }
    }

    /**
     * Back, a touch outside and the close control end here: the dialog closes and the dismiss
     * listener is told.
     */
    @Override
    public void cancel() {
        dismiss(true);
    }

    private static class ButtonSpec {
        final int mIndex;
        final CharSequence mText;
        final View.OnClickListener mListener;
        final boolean mDismissOnClick;
        final boolean mNotifyDismissListener;

        ButtonSpec(int index, CharSequence text, View.OnClickListener listener, boolean dismissOnClick,
                   boolean notifyDismissListener) {
            mIndex = index;
            mText = text;
            mListener = listener;
            mDismissOnClick = dismissOnClick;
            mNotifyDismissListener = notifyDismissListener;
        }
    }

    /**
     * Collects a dialog's parts; every setter returns the builder so that calls chain.
     */
    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mText;
        private View mBody;
        private final List<ButtonSpec> mButtons = new ArrayList<ButtonSpec>();
        private boolean mCancelable = true;
        private boolean mShowClose;
        private Runnable mDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder withTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder withTitle(int titleRes) {
            return withTitle(mContext.getString(titleRes));
        }

        public Builder withText(String text) {
            mText = text;
            return this;
        }

        public Builder withText(int textRes) {
            return withText(mContext.getString(textRes));
        }

        /**
         * A view shown below the text.
         */
        public Builder withBody(View body) {
            mBody = body;
            return this;
        }

        /**
         * Adds a button at position index (ascending from the left). listener may be null.
         *
         * @param dismissOnClick        whether a click closes the dialog (before listener runs)
         * @param notifyDismissListener whether that close runs the dismiss listener
         */
        public Builder addButton(int index, CharSequence text, View.OnClickListener listener,
                                 boolean dismissOnClick, boolean notifyDismissListener) {
            mButtons.add(new ButtonSpec(index, text, listener, dismissOnClick, notifyDismissListener));
            return this;
        }

        /**
         * Whether back and a touch outside close the dialog; true unless set.
         */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Whether a close control shows in the top corner; false unless set.
         */
        public Builder setShowClose(boolean showClose) {
            mShowClose = showClose;
            return this;
        }

        public Builder setDismissListener(Runnable dismissListener) {
            mDismissListener = dismissListener;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
