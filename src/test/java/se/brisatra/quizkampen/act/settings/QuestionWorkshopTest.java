/*
 * Exercises the question workshop and the screens for writing text and image questions under
 * Robolectric, against a local StandInServer. setUp logs in through QkApiWrapper directly rather
 * than through screens, stores the answer with QkGaeJsonHelper and keeps the resulting User. Each
 * test opens a screen for that user with open, drives it, and uses idleUntil to run the main
 * looper until a condition holds or ten seconds pass. Requests are checked through the server's
 * last recorded request, so a wait on a path must come right after the call that sends it.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Map;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The question workshop and writing questions, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h720dp")
public class QuestionWorkshopTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private User alice;

    /** A condition that the main looper is idled until. */
    private interface Condition {
        boolean holds();
    }

    private static void idleUntil(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Re-checks the condition after the loop, so a timeout fails the test with "not in time"
        // instead of passing on.
        assertTrue("not in time", condition.holds());
    }

    private void idleUntilRequest(final String path) throws InterruptedException {
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                // Reads lastRequest twice; the path check needs the same request that the null
                // check passed.
                return server.lastRequest() != null && path.equals(server.lastRequest().path);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                context.getString(R.string.hmac_secret));
        server.addUser("alice", "alice@example.org", "secret", null);
        // A one-element array lets the anonymous callback store the answer, as captured locals
        // must be final.
        final JSONObject[] answer = new JSONObject[1];
        // The login request is enqueued, and its callback runs on the main looper, hence the
        // idling below.
        QkApiWrapper.getInstance(context).login("alice", "secret").enqueue(new QkErrorAgnosticCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                answer[0] = body;
            }
        });
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return answer[0] != null;
            }
        });
        DatabaseHandler db = new DatabaseHandler(context);
        // saveUserRequest stores the answer and returns the stored user's id, which is then loaded
        // as a User.
        alice = db.getUser(QkGaeJsonHelper.saveUserRequest(context, answer[0], db));
        db.close();
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; setUp already closed its own database handler.
        server.stop();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // Every screen is opened for the logged-in user by passing its id as an extra.
        return Robolectric.buildActivity(screen, new Intent(context, screen)
                .putExtra(DatabaseHandler.KEY_USER_ID, alice.getId())).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aRatingSendsTheAnswerStarsAndComplaintsAndOpeningTheWorkshopEndsItsBadge() throws Exception {
        // Turning the workshop on leaves its notification pending, and opening the workshop clears
        // it.
        QkSettingsHelper.setCqmEnabled(context, true);
        assertTrue(QkSettingsHelper.shouldShowNewCqmNotification(context));
        final QuestionWorkshopActivity workshop = open(QuestionWorkshopActivity.class);
        assertFalse(QkSettingsHelper.shouldShowNewCqmNotification(context));
        final ViewGroup alternatives = (ViewGroup) workshop.findViewById(R.id.workshop_alternatives);
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                // The four alternatives arrive from the server asynchronously.
                return alternatives.getChildCount() == 4;
            }
        });
        for (int i = 0; i < 4; i++) {
            // The alternatives are shuffled into views, so the one tagged 2 is found by its tag;
            // that value is sent as answer.
            if (Integer.valueOf(2).equals(alternatives.getChildAt(i).getTag())) {
                alternatives.getChildAt(i).performClick();
            }
        }
        ((ViewGroup) workshop.findViewById(R.id.workshop_stars)).getChildAt(4).performClick();
        ((ViewGroup) workshop.findViewById(R.id.workshop_complaints)).getChildAt(1).performClick();
        workshop.findViewById(R.id.workshop_vote).performClick();
        idleUntilRequest("crowdquestions/vote");
        Map<String, String> vote = server.lastRequest().params;
        // The fifth star view (index 4) is sent as stars 4; the complaint view at index 1 yields
        // complaints true and no_complaints 2.
        assertEquals("4", vote.get("stars"));
        assertEquals("2", vote.get("answer"));
        assertEquals("true", vote.get("complaints"));
        assertEquals("2", vote.get("no_complaints"));
    }

    @Test
    public void aWrittenQuestionWaitsForRatingsUntilItIsCancelled() throws Exception {
        final WriteQuestionActivity write = open(WriteQuestionActivity.class);
        // The category list must have arrived before sending, and the extra idle lets its answer
        // be handled.
        idleUntilRequest("web/categories");
        shadowOf(getMainLooper()).idle();
        type(write, R.id.write_question_text, "Which planet is the largest?");
        type(write, R.id.write_question_correct, "Jupiter");
        type(write, R.id.write_question_wrong1, "Saturn");
        type(write, R.id.write_question_wrong2, "Mars");
        type(write, R.id.write_question_wrong3, "Venus");
        write.findViewById(R.id.write_question_send).performClick();
        // Sending finishes the screen once the server has answered.
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return write.isFinishing();
            }
        });
        // The question is sent under the user's name, typed as a text question.
        assertEquals("alice", server.lastRequest().params.get("user_name"));
        assertEquals(QkApiWrapper.QUESTION_TYPE_TEXT, server.lastRequest().params.get("question_type"));

        QuestionWorkshopActivity workshop = open(QuestionWorkshopActivity.class);
        final ViewGroup mine = (ViewGroup) workshop.findViewById(R.id.workshop_my_questions);
        // Switching to unrated questions loads the user's submitted ones from the server.
        workshop.findViewById(R.id.workshop_my_unrated).performClick();
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return mine.getChildCount() == 1;
            }
        });
        // Each row shows the question followed by its correct answer in brackets.
        assertEquals("Which planet is the largest? (Jupiter)",
                ((TextView) mine.findViewById(R.id.workshop_my_question)).getText().toString());
        // Cancelling removes the row only after the server's answer.
        mine.findViewById(R.id.workshop_cancel).performClick();
        idleUntil(new Condition() {
            @Override
            public boolean holds() {
                return mine.getChildCount() == 0;
            }
        });
        assertEquals("crowdquestions/cancel_submitted_question", server.lastRequest().path);
    }

    @Test
    public void anImageQuestionSendsItsImageAsAPart() throws Exception {
        Uri image = Uri.parse("content://images/1");
        // The content resolver will return 300 zero bytes for this URI, standing in for a picked
        // image.
        shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[300]));
        final WriteImageQuestionActivity write = open(WriteImageQuestionActivity.class);
        // Opening the image-question screen marks it as seen.
        assertTrue(QkSettingsHelper.hasSeenWiq(context));
        idleUntilRequest("web/categories");
        shadowOf(getMainLooper()).idle();
        write.findViewById(R.id.write_question_image).performClick();
        // Tapping the image starts a content picker for a result, and the chosen URI is fed back
        // as its data.
        Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        type(write, R.id.write_question_text, "Which flag is this?");
        type(write, R.id.write_question_correct, "Sweden");
        type(write, R.id.write_question_wrong1, "Norway");
        type(write, R.id.write_question_wrong2, "Finland");
        type(write, R.id.write_question_wrong3, "Denmark");
        write.findViewById(R.id.write_question_send).performClick();
        idleUntilRequest("web/write_question");
        // The server records the image part by its size, so the 300 bytes prove the whole stream
        // was sent.
        assertEquals("300 bytes", server.lastRequest().params.get("image"));
        assertEquals(QkApiWrapper.QUESTION_TYPE_IMAGE, server.lastRequest().params.get("question_type"));
    }
}
