package se.brisatra.quizkampen.dialogs;

/**
 * Told when the server has accepted a give-up, with the popup title and message it sent
 * (either may be null).
 */
public interface GiveUpDialogListener {

    void userGaveUp(String title, String message);
}
