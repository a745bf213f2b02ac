package se.brisatra.quizkampen.dialogs;

/**
 * Told how a BuyPremiumDialog ended: closed without buying, or sent to the store.
 */
public interface BuyPremiumDialogListener {

    void canceledDialog();

    void openedGooglePlay();
}
