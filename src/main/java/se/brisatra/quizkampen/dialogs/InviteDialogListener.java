package se.brisatra.quizkampen.dialogs;

/**
 * Told what becomes of an InviteDialog: the invitation was accepted, or the dialog of the game
 * with gameId has closed.
 */
public interface InviteDialogListener {

    void invitationAccepted();

    void inviteDialogDismissed(long gameId);
}
