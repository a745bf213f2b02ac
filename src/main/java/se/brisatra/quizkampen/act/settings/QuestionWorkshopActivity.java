/*
 * On opening, marks the workshop as seen, builds five star buttons and wires the vote, write and
 * four list-page buttons, then fetches complaint types and, only once those arrive, the first
 * batch of questions to rate. Questions wait in the mQuestions queue; showNextQuestion takes the
 * head and resets mAnswer, mStars and the timer, and vote reads them back to send the rating.
 * After a successful vote, the next queued question is shown, or a new batch is fetched when the
 * queue is empty. The page buttons load the user's submitted questions into a separate list, where
 * only the unrated ones get a cancel button.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Call;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * The question workshop (extra KEY_USER_ID), where the settings enable crowd questions. The user
 * rates other players' questions: answers one, gives it one to five stars and any complaints, and
 * the vote goes to the server with the seconds it took. From here the user writes a question and
 * follows the submitted ones by page: waiting for ratings (which can be cancelled), approved by
 * the players, approved by the editors and declined. Opening it marks the workshop as seen, which
 * ends its badge.
 */
public class QuestionWorkshopActivity extends QkBackgroundActivity {

    /**
     * Both the number of star buttons built and the highest rating that can be sent.
     */
    private static final int N_STARS = 5;

    /**
     * First-in, first-out: each batch is appended and questions are taken from the front.
     */
    private final ArrayList<JSONObject> mQuestions = new ArrayList<>();
    /**
     * Stays empty if the server sends no usable array, and then questions show without complaint
     * boxes.
     */
    private JSONArray mComplaintTypes = new JSONArray();
    private JSONObject mQuestion;
    /**
     * -1 means unanswered; otherwise an index into the alternative keys, where 0 is always the
     * correct one.
     */
    private int mAnswer = -1;
    /**
     * 0 means no star chosen yet; a star tap sets 1 to N_STARS.
     */
    private int mStars;
    /**
     * elapsedRealtime, so the measured time does not jump if the wall clock is changed.
     */
    private long mShownAt;
    private long mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_workshop);
        setTitle(R.string.menu_question_workshop);
        mUserId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        // Set before any request, so the workshop counts as seen even if loading fails.
        QkSettingsHelper.setHasSeenCqm(this, true);

        ViewGroup stars = (ViewGroup) findViewById(R.id.workshop_stars);
        for (int i = 1; i <= N_STARS; i++) {
            // A final copy per star, so each listener sets its own rating.
            final int n = i;
            Button star = new Button(this);
            star.setId(R.id.workshop_star);
            star.setText(String.valueOf(i));
            // Zero width with weight 1 shares the row's width equally among the five stars.
            star.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStars = n;
                    showStars();
                }
            });
            stars.addView(star);
        }
        findViewById(R.id.workshop_vote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote();
            }
        });
        findViewById(R.id.workshop_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Product 1 opens the image-question writer and any other product the text one;
                // both receive the user id.
                Intent i = new Intent(QuestionWorkshopActivity.this, ProductHelper.getProduct(QuestionWorkshopActivity.this) == 1
                        ? WriteImageQuestionActivity.class : WriteQuestionActivity.class);
                i.putExtra(DatabaseHandler.KEY_USER_ID, mUserId);
                startActivity(i);
            }
        });
        // Only the page of questions still waiting for ratings allows cancelling.
        addPage(R.id.workshop_my_unrated, true);
        addPage(R.id.workshop_my_crowd_approved, false);
        addPage(R.id.workshop_my_editor_approved, false);
        addPage(R.id.workshop_my_declined, false);

        QkApiWrapper.getInstance(this).getComplaintTypes()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // A missing or non-array value keeps the previous, initially empty, array.
                        if (responseBody.optJSONArray("complaint_types") != null) {
                            mComplaintTypes = responseBody.optJSONArray("complaint_types");
                        }
                        // The question load is chained here, so the complaint boxes exist before
                        // the first question is built; if this request fails, no questions are
                        // loaded.
                        loadQuestionsToRate();
                    }
                });
    }

    private void loadQuestionsToRate() {
        QkApiWrapper.getInstance(this).getQuestionsToRate()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        JSONArray questions = responseBody.optJSONArray("questions");
                        // The null test in the loop condition makes a missing array add nothing,
                        // and showNextQuestion then shows the no-questions text.
                        for (int i = 0; questions != null && i < questions.length(); i++) {
                            mQuestions.add(questions.optJSONObject(i));
                        }
                        showNextQuestion();
                    }
                });
    }

    /**
     * Shows the next question to rate with its alternatives in random order, fresh stars and
     * complaints; with none left, says so.
     */
    private void showNextQuestion() {
        // An empty queue gives null, which selects the no-questions branch below.
        mQuestion = mQuestions.isEmpty() ? null : mQuestions.remove(0);
        mAnswer = -1;
        mStars = 0;
        ViewGroup alternatives = (ViewGroup) findViewById(R.id.workshop_alternatives);
        ViewGroup complaints = (ViewGroup) findViewById(R.id.workshop_complaints);
        alternatives.removeAllViews();
        complaints.removeAllViews();
        // Stars and the vote button are hidden when there is nothing to rate and shown again for
        // the next question.
        int visibility = mQuestion == null ? View.GONE : View.VISIBLE;
        findViewById(R.id.workshop_stars).setVisibility(visibility);
        findViewById(R.id.workshop_vote).setVisibility(visibility);
        if (mQuestion == null) {
            ((TextView) findViewById(R.id.workshop_question)).setText(R.string.workshop_no_questions);
            return;
        }
        ((TextView) findViewById(R.id.workshop_question)).setText(mQuestion.optString("question"));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            order.add(i);
        }
        // Only the display order is shuffled; each index keeps its key, so index 0 stays the
        // correct answer wherever it lands.
        Collections.shuffle(order);
        String[] keys = {"correct", "wrong1", "wrong2", "wrong3"};
        for (final int i : order) {
            Button alternative = new Button(this);
            alternative.setId(R.id.workshop_alternative);
            // The tag carries the unshuffled index, which showAnswer reads to colour the right
            // button.
            alternative.setTag(i);
            alternative.setText(mQuestion.optString(keys[i]));
            alternative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first tap counts; later taps do nothing until the next question
                    // resets mAnswer.
                    if (mAnswer < 0) {
                        mAnswer = i;
                        showAnswer();
                    }
                }
            });
            alternatives.addView(alternative);
        }
        for (int i = 0; i < mComplaintTypes.length(); i++) {
            CheckBox complaint = new CheckBox(this);
            complaint.setId(R.id.workshop_complaint);
            // The id is boxed as a Long, which vote casts back when it collects checked
            // complaints.
            complaint.setTag(mComplaintTypes.optJSONObject(i).optLong("id"));
            complaint.setText(mComplaintTypes.optJSONObject(i).optString("text"));
            complaints.addView(complaint);
        }
        showStars();
        // The timer starts once the question is on screen, so the time sent covers reading and
        // rating.
        mShownAt = SystemClock.elapsedRealtime();
    }

    /**
     * The right alternative turns green and a wrong answer red.
     */
    private void showAnswer() {
        ViewGroup alternatives = (ViewGroup) findViewById(R.id.workshop_alternatives);
        for (int i = 0; i < alternatives.getChildCount(); i++) {
            View alternative = alternatives.getChildAt(i);
            int index = (Integer) alternative.getTag();
            // Only the correct button and the chosen one are coloured: an answer of 2 makes index
            // 0 green and index 2 red, while a correct answer colours index 0 green only.
            if (index == 0 || index == mAnswer) {
                alternative.setBackgroundColor(getResources().getColor(index == 0 ? R.color.workshop_right : R.color.workshop_wrong));
            }
        }
    }

    private void showStars() {
        ViewGroup stars = (ViewGroup) findViewById(R.id.workshop_stars);
        for (int i = 1; i < stars.getChildCount(); i++) {
            stars.getChildAt(i).setBackgroundColor(getResources().getColor(i <= mStars ? R.color.workshop_star_on : R.color.workshop_star_off));
        }
    }

    private void vote() {
        // A vote needs a shown question, an answer and a star rating; otherwise a toast explains
        // and nothing is sent.
        if (mQuestion == null || mAnswer < 0 || mStars == 0) {
            Toast.makeText(this, R.string.workshop_answer_first, Toast.LENGTH_LONG).show();
            return;
        }
        List<Long> complaints = new ArrayList<>();
        ViewGroup complaintViews = (ViewGroup) findViewById(R.id.workshop_complaints);
        for (int i = 0; i < complaintViews.getChildCount(); i++) {
            CheckBox complaint = (CheckBox) complaintViews.getChildAt(i);
            if (complaint.isChecked()) {
                complaints.add((Long) complaint.getTag());
            }
        }
        // Integer division drops the fraction: 4,900 ms is sent as 4 seconds.
        long seconds = (SystemClock.elapsedRealtime() - mShownAt) / 1000;
        // The answer is sent as its unshuffled index, so 0 means the correct alternative was
        // chosen.
        QkApiWrapper.getInstance(this).postCqmVote(mQuestion.optLong("id"), mStars, seconds, mAnswer, complaints)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // An empty queue fetches a new batch, which calls showNextQuestion when it
                        // arrives; until then the rated question stays on screen.
                        if (mQuestions.isEmpty()) {
                            loadQuestionsToRate();
                        } else {
                            showNextQuestion();
                        }
                    }
                });
    }

    /**
     * A button that shows one page of the user's submitted questions; cancellable ones are those
     * still waiting for ratings.
     */
    private void addPage(final int buttonId, final boolean cancellable) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QkApiWrapper api = QkApiWrapper.getInstance(QuestionWorkshopActivity.this);
                // Picks the request by button id; any id not matched falls through to the declined
                // questions.
                Call<JSONObject> call = buttonId == R.id.workshop_my_unrated ? api.getUnratedQuestions(null)
                        : buttonId == R.id.workshop_my_crowd_approved ? api.getCrowdApprovedQuestions(null)
                        : buttonId == R.id.workshop_my_editor_approved ? api.getEditorApprovedQuestions(null)
                        : api.getDeclinedQuestions(null);
                call.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(QuestionWorkshopActivity.this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // A response without "questions" passes null, which shows the empty-list
                        // text.
                        showMyQuestions(responseBody.optJSONArray("questions"), cancellable);
                    }
                });
            }
        });
    }

    private void showMyQuestions(JSONArray questions, boolean cancellable) {
        final ViewGroup list = (ViewGroup) findViewById(R.id.workshop_my_questions);
        list.removeAllViews();
        // The list gets a single placeholder line in place of rows, so an empty page is not left
        // blank.
        if (questions == null || questions.length() == 0) {
            TextView none = new TextView(this);
            none.setId(R.id.workshop_my_question);
            none.setText(R.string.workshop_my_none);
            list.addView(none);
            return;
        }
        for (int i = 0; i < questions.length(); i++) {
            final JSONObject question = questions.optJSONObject(i);
            final LinearLayout row = new LinearLayout(this);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView text = new TextView(this);
            text.setId(R.id.workshop_my_question);
            // Each row shows the question with its correct answer in brackets, e.g. "2+2?" with
            // "4" gives "2+2? (4)".
            text.setText(question.optString("question") + " (" + question.optString("correct") + ")");
            // Weight 1 with zero width lets the text take the space the cancel button leaves.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (cancellable) {
                Button cancel = new Button(this);
                cancel.setId(R.id.workshop_cancel);
                cancel.setText(R.string.workshop_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QkApiWrapper.getInstance(QuestionWorkshopActivity.this).cancelSubmittedQuestion(question.optLong("id"))
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(QuestionWorkshopActivity.this) {
                                    @Override
                                    protected void onApiSuccess(JSONObject responseBody) {
                                        // Only this row is removed after the server confirms; the
                                        // rest of the page is not reloaded.
                                        list.removeView(row);
                                    }
                                });
                    }
                });
                row.addView(cancel);
            }
            list.addView(row);
        }
    }
}
