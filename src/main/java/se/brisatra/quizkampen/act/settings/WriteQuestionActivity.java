/*
 * Collects a question, its correct answer, three wrong answers and a category, and posts them with
 * QkApiWrapper.postQuestion. The categories are fetched from the server when the screen opens.
 * mCategoryIds and the spinner's names are filled in the same order, so a spinner position is also
 * an index into the id list. Subclasses supply an image through the three protected hooks, which
 * send checks and passes on. The screen finishes after a successful post.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;

/**
 * Where the user suggests a text question (extra KEY_USER_ID): the question, the right answer,
 * three wrong ones and a category from the server's list go to web/write_question, where the
 * question waits for the other players' ratings.
 */
public class WriteQuestionActivity extends QkBackgroundActivity {

    /**
     * The order matters: send passes texts[0] to texts[4] to postQuestion by position, as
     * question, correct answer and wrong answers one to three.
     */
    private static final int[] FIELDS = {R.id.write_question_text, R.id.write_question_correct,
            R.id.write_question_wrong1, R.id.write_question_wrong2, R.id.write_question_wrong3};

    /**
     * Filled only in the categories callback, in step with the spinner's names; until then it is
     * empty.
     */
    private final ArrayList<Long> mCategoryIds = new ArrayList<>();
    private User mUser;
    private Spinner mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_question);
        setTitle(R.string.menu_write_questions);
        // The handler is opened only to read the user and is closed at once; the screen keeps no
        // database open.
        DatabaseHandler db = new DatabaseHandler(this);
        mUser = db.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        db.close();
        mCategory = (Spinner) findViewById(R.id.write_question_category);
        findViewById(R.id.write_question_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        QkApiWrapper.getInstance(this).getCategories()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        JSONArray categories = responseBody.optJSONArray("categories");
                        ArrayList<String> names = new ArrayList<>();
                        // If the answer has no "categories" array, the spinner gets an empty
                        // adapter, and send later stops at its category check.
                        for (int i = 0; categories != null && i < categories.length(); i++) {
                            // The id and the name come from the same element, so index i means the
                            // same category in mCategoryIds and in the spinner; a missing id reads
                            // as 0.
                            mCategoryIds.add(categories.optJSONObject(i).optLong("id"));
                            names.add(categories.optJSONObject(i).optString("name"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(WriteQuestionActivity.this,
                                android.R.layout.simple_spinner_item, names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mCategory.setAdapter(adapter);
                    }
                });
    }

    /**
     * The chosen image of an image question, null until one is chosen; a text question has none.
     */
    protected byte[] getImage() {
        return null;
    }

    /**
     * MIME type of the image from getImage; null for a text question.
     */
    protected String getImageType() {
        return null;
    }

    /**
     * Decides both whether send requires an image and which question type constant is posted.
     */
    protected boolean isImageQuestion() {
        return false;
    }

    private void send() {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            texts[i] = ((TextView) findViewById(FIELDS[i])).getText().toString().trim();
            // The first empty field stops sending; for example, four filled fields with a blank
            // third wrong answer show the fill-in toast and post nothing.
            if (texts[i].length() == 0) {
                Toast.makeText(this, R.string.write_question_fill_in, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Before the categories arrive the spinner has no items and returns -1, so the range check
        // below also covers a press of send that comes too early.
        int category = mCategory.getSelectedItemPosition();
        if (category < 0 || category >= mCategoryIds.size()) {
            Toast.makeText(this, R.string.write_question_fill_in, Toast.LENGTH_LONG).show();
            return;
        }
        byte[] image = getImage();
        // Only an image question needs an image; a text question passes a null image and a null
        // type.
        if (isImageQuestion() && image == null) {
            Toast.makeText(this, R.string.write_question_choose_image, Toast.LENGTH_LONG).show();
            return;
        }
        String type = isImageQuestion() ? QkApiWrapper.QUESTION_TYPE_IMAGE : QkApiWrapper.QUESTION_TYPE_TEXT;
        QkApiWrapper.getInstance(this).postQuestion(texts[0], texts[1], texts[2], texts[3], texts[4],
                mCategoryIds.get(category), mUser, type, getImageType(), image)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        Toast.makeText(WriteQuestionActivity.this, R.string.write_question_sent, Toast.LENGTH_LONG).show();
                        // Finishes only on success; on failure onApiSuccess is not called, and the
                        // screen stays open with the fields as typed.
                        finish();
                    }
                });
    }
}
