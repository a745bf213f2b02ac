package se.brisatra.quizkampen.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.views.PremiumPlayIntent;

/**
 * Offers the premium app where a feature needs it: the title and message say what the feature
 * is, "cancel" closes, the premium button opens the premium app's store page. Nothing here
 * unlocks anything.
 */
public class BuyPremiumDialog {

    private final CustomDialog mDialog;

    public BuyPremiumDialog(@NonNull final Context context, final BuyPremiumDialogListener listener, String title, String message) {

        mDialog = new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(message)
                .addButton(1, context.getString(android.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        listener.canceledDialog();
                    }
                }, true, false)
                .addButton(0, context.getString(R.string.menu_premium), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        context.startActivity(new PremiumPlayIntent(context));
                        listener.openedGooglePlay();
                    }
                }, true, false)
                .build();
    }

    public void show() {

        mDialog.show();
    }
}
