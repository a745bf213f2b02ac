package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Where the user suggests an image question (extra KEY_USER_ID): a text question's fields and an
 * image from the device's gallery, which is sent as a part of web/write_question. Opening it marks
 * image questions as seen, which ends their badge.
 */
public class WriteImageQuestionActivity extends WriteQuestionActivity {

    /**
     * Request code that onActivityResult checks, so that results for other requests are ignored.
     */
    private static final int REQUEST_IMAGE = 1;

    private byte[] mImage;
    private String mImageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has set the layout, which the image button lookup below relies
        // on.
        QkSettingsHelper.setHasSeenWiq(this, true);
        View chooseImage = findViewById(R.id.write_question_image);
        chooseImage.setVisibility(View.VISIBLE);
        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI returns early and keeps any image chosen
        // before.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8192-byte chunks until read returns -1 at the end; the n > 0
            // test also stops on a read of 0.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            mImage = out.toByteArray();
            // Falls back to image/jpeg when the content resolver reports no type for the URI.
            mImageType = getContentResolver().getType(data.getData());
            if (mImageType == null) {
                mImageType = "image/jpeg";
            }
            ((Button) findViewById(R.id.write_question_image)).setText(R.string.write_question_image_chosen);
        } catch (IOException | RuntimeException e) {
            // mImage is assigned only after the whole read, so a failed read keeps the earlier
            // image and button text.
            Log.e(TAG, "The image cannot be read", e);
        }
    }

    @Override
    protected byte[] getImage() {
        return mImage;
    }

    @Override
    protected String getImageType() {
        return mImageType;
    }

    @Override
    protected boolean isImageQuestion() {
        return true;
    }
}
