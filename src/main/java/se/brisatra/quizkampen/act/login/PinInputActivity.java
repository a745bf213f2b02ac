package se.brisatra.quizkampen.act.login;

import se.brisatra.quizkampen.act.base.QkActivity;

/**
 * The enterprise login's second step: the PIN sent to the e-mail address in KEY_EMAIL_ADDRESS.
 */
public class PinInputActivity extends QkActivity {

    public static final String KEY_EMAIL_ADDRESS = PinInputActivity.class.getName() + ".KEY_EMAIL_ADDRESS";
}
