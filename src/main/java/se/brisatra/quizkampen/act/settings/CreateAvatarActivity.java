/*
 * Keeps one option index per avatar part in mParts, loaded from the stored avatar code when it is
 * exactly NUMBER_OF_PARTS digits and left at zero otherwise. Each part button advances its index,
 * wrapping around, and redraws a preview user that carries only the id, the name and the code
 * built from mParts, so the stored user is untouched until saving. Save sends the same code; on
 * success the returned user is stored, a toast is shown and the screen closes. The database
 * handler opened in onCreate is closed in onDestroy.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

/**
 * Where the user builds an avatar (extra KEY_USER_ID): each part's button shows that part's next
 * choice on the avatar, and save sends the avatar code (one digit a part, as AvatarFactory draws
 * it) to the server (users/update_avatar), which answers with the user to keep.
 */
public class CreateAvatarActivity extends QkBackgroundActivity {

    /**
     * Button i changes part i; parts past the end of this array have no button and keep their
     * loaded index.
     */
    private static final int[] PART_BUTTONS = {R.id.create_avatar_background, R.id.create_avatar_face,
            R.id.create_avatar_hair, R.id.create_avatar_mouth};

    private DatabaseHandler mDbHandler;
    private User mUser;
    private User mPreviewUser;
    private ImageView mPreview;
    /**
     * Zero-filled, so a user without a usable code starts from the first option of every part.
     */
    private final int[] mParts = new int[AvatarFactory.NUMBER_OF_PARTS];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_avatar);
        setTitle(R.string.menu_avatar);
        mDbHandler = new DatabaseHandler(this);
        mUser = mDbHandler.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        // A separate user, given a new avatar code for each preview, so previews never write to
        // mUser.
        mPreviewUser = new User(mUser.getId(), mUser.getName(), null, null);
        mPreview = (ImageView) findViewById(R.id.create_avatar_preview);

        // A code made here is taken up again; any other starts from the first choices.
        String code = mUser.getAvatarCode();
        // The pattern needs exactly NUMBER_OF_PARTS digits; with four parts "0312" is taken up,
        // while "031" or "03a2" leaves every part at zero.
        if (code != null && code.matches("[0-9]{" + AvatarFactory.NUMBER_OF_PARTS + "}")) {
            for (int i = 0; i < mParts.length; i++) {
                // The modulo keeps a stored digit within the part's range: with three options,
                // digit 7 becomes 1.
                mParts[i] = (code.charAt(i) - '0') % AvatarFactory.getNumberOfOptions(i);
            }
        }

        for (int i = 0; i < PART_BUTTONS.length; i++) {
            final int part = i;
            findViewById(PART_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps past the last option: with three options, index 2 goes back to 0.
                    mParts[part] = (mParts[part] + 1) % AvatarFactory.getNumberOfOptions(part);
                    showAvatar();
                }
            });
        }
        findViewById(R.id.create_avatar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code has one character per part only while no part has more than ten
                // options.
                QkApiWrapper.getInstance(CreateAvatarActivity.this).updateAvatarCode(getAvatarCode())
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(CreateAvatarActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                QkGaeJsonHelper.saveUserRequest(CreateAvatarActivity.this, responseBody, mDbHandler);
                                Toast.makeText(CreateAvatarActivity.this, R.string.avatar_saved, Toast.LENGTH_SHORT).show();
                                // The screen closes only after a successful save; on an error it
                                // stays open with the choices intact.
                                finish();
                            }
                        });
            }
        });
        showAvatar();
    }

    /**
     * Concatenates the indices in part order, e.g. [1, 0, 3, 2] gives "1032".
     */
    private String getAvatarCode() {
        StringBuilder code = new StringBuilder();
        for (int part : mParts) {
            code.append(part);
        }
        return code.toString();
    }

    private void showAvatar() {
        mPreviewUser.setAvatarCode(getAvatarCode());
        AvatarFactory.setAvatarForUser(this, mPreview, mPreviewUser, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHandler.close();
    }
}
