/*
 * Reads the three ids from the intent and shows the stored messages at once, before any server
 * answer. It then fetches messages from the server; on success it saves them and shows the list
 * again. Sending posts the text, saves the reply's messages and clears the field. Every display
 * goes through showMessages, which marks the messages read, reloads the adapter and scrolls to the
 * end.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * The chat with a game's opponent, started with the long extras GameActivity.KEY_OPPONENT_ID,
 * DatabaseHandler.KEY_USER_ID and GameActivity.KEY_GAME_ID. It shows the messages between the two
 * players from the database, then those that the server adds (games/messages), marks them read and
 * sends what the user writes (games/send_message).
 */
public class ChatActivity extends QkBackgroundActivity {

    /**
     * Opened in onCreate and closed in onDestroy; the server callbacks write through it.
     */
    private DatabaseHandler mDbHandler;
    private long mUserId;
    private long mOpponentId;
    private long mGameId;
    private MessageAdapter mAdapter;
    private ListView mList;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle(R.string.chat_desc);
        mDbHandler = new DatabaseHandler(this);
        // An extra that is missing reads as 0.
        mUserId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        mOpponentId = getIntent().getLongExtra(GameActivity.KEY_OPPONENT_ID, 0);
        mGameId = getIntent().getLongExtra(GameActivity.KEY_GAME_ID, 0);
        mAdapter = new MessageAdapter(this, mUserId);
        mList = (ListView) findViewById(R.id.chat_list);
        mList.setAdapter(mAdapter);
        mText = (TextView) findViewById(R.id.chat_text);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        showMessages();

        // getMessages is called without any id; whatever comes back is saved whole, and
        // showMessages then picks out the messages between these two players.
        QkApiWrapper.getInstance(this).getMessages().enqueue(new QkErrorAgnosticCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                QkGaeJsonHelper.saveMessages(responseBody, mDbHandler);
                showMessages();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbHandler.close();
    }

    private void sendMessage() {
        String text = mText.getText().toString().trim();
        // Blank or whitespace-only text sends nothing; what is sent is the trimmed text.
        if (text.length() == 0) {
            return;
        }
        // The field is cleared only on success, so after a failed send the text stays there to be
        // sent again.
        QkApiWrapper.getInstance(this).postMessage(mGameId, text)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        QkGaeJsonHelper.saveMessages(responseBody, mDbHandler);
                        mText.setText("");
                        showMessages();
                    }
                });
    }

    /**
     * Shows the kept messages, newest at the bottom, and marks what the opponent sent as read.
     */
    private void showMessages() {
        // Marking read happens before the reload, so the list shows the state the database holds
        // after the update.
        mDbHandler.updateUnreadMessages(mUserId, mOpponentId);
        mAdapter.clear();
        mAdapter.addAll(mDbHandler.getMessages(mUserId, mOpponentId));
        // Selects the last row so the newest message is in view.
        mList.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * One row a message: the user's own on the right, the opponent's on the left, each in its colour.
     */
    private static class MessageAdapter extends ArrayAdapter<QkMessage> {

        private final long mUserId;

        MessageAdapter(Context context, long userId) {
            super(context, R.layout.chat_message);
            mUserId = userId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter inflates R.layout.chat_message; the cast requires that layout's root to
            // be a TextView.
            TextView row = (TextView) super.getView(position, convertView, parent);
            QkMessage message = getItem(position);
            // Which side a message sits on depends only on its sender id compared with this user's
            // id.
            boolean mine = message.getFromId() == mUserId;
            row.setText(message.getText());
            // Gravity and background are set on every call because rows are recycled, and a reused
            // row would otherwise keep the previous message's side and colour.
            row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            row.setBackgroundResource(mine ? R.color.chat_mine : R.color.chat_theirs);
            return row;
        }
    }
}
