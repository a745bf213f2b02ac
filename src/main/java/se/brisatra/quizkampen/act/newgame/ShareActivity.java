/*
 * Builds one invitation text from the stored user's name and the backend link, shows it, and
 * offers three ways to send it: a plain-text share through a chooser, a text message and an
 * e-mail. The text is built once in onCreate and kept in a field that all three click listeners
 * read, so every channel sends the same words. Each send goes through share, which plays a sound
 * and then starts the target activity. Only the inactive-player extra changes the screen, and it
 * changes only the title.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Where the user invites people to the game through the phone's share intents (any app that
 * shares text, a text message or an e-mail), with the user's name and the game's link (extras
 * KEY_USER_ID and, from the inactive-player prompt, "inactive_player", a boolean, which asks to
 * invite someone else to play).
 */
public class ShareActivity extends QkBackgroundActivity {

    /**
     * Set in onCreate before any listener is attached, so every button sees the finished text.
     */
    private String inviteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        DatabaseHandler dbHandler = new DatabaseHandler(this);
        // An intent without the extra falls back to id 0, which is passed to the lookup unchanged.
        User user = dbHandler.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        // The name fills the first placeholder of share_invite_text and the link the second, so
        // the argument order must match the string's placeholders.
        inviteText = String.format(getString(R.string.share_invite_text), user.getName(), ProductHelper.getBackendLink(this));

        // A missing extra reads as false and gives the normal title.
        boolean inactivePlayer = getIntent().getBooleanExtra(GameTableActivity.INTENT_KEY_INACTIVE_PLAYER, false);
        ((TextView) findViewById(R.id.share_title)).setText(inactivePlayer ? R.string.share_inactive_title : R.string.share_title);
        ((TextView) findViewById(R.id.share_message)).setText(inviteText);

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with type text/plain lets any app that accepts plain text offer
                // itself.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                send.putExtra(Intent.EXTRA_TEXT, inviteText);
                // Wrapping in a chooser makes the system show the app list each time, headed by
                // share_title, rather than going straight to a remembered default.
                share(Intent.createChooser(send, getString(R.string.share_title)));
            }
        });
        findViewById(R.id.share_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smsto: scheme with no number opens a messaging app with no recipient filled
                // in; messaging apps read the sms_body extra as the prefilled message.
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                sms.putExtra("sms_body", inviteText);
                share(sms);
            }
        });
        findViewById(R.id.share_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mailto: scheme limits the targets to e-mail apps, unlike the generic share
                // above.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                email.putExtra(Intent.EXTRA_TEXT, inviteText);
                share(email);
            }
        });
    }

    private void share(Intent intent) {
        SoundHandler.getInstance(this).playSound(this, 2);
        startActivity(intent);
    }
}
