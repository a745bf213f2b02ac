/*
 * Each row of the list holds a BasicListData action that plays a sound and then either opens a
 * dialog or calls the server. Every game start, whether random, chosen, or against the bot, ends
 * in GameStartedCallback, which saves the game and the coins and then closes the screen. The
 * Facebook path has a fixed order. facebookHelper.login comes first. facebookLoginSucceeded then
 * stores the token, and friendListReceived sends it with the friends' ids to the server. Finally
 * showUsers lists the players found. The fields activity, dbHandler and user are set once in
 * onCreate and read by every callback.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Where the user starts a game (extra KEY_USER_ID): against a random opponent, a player found by
 * name, a friend, a suggested opponent, a Facebook friend who plays, or the bot, in the game mode
 * chosen in the game mode selector; or invites people to the app. With KEY_OPPONENT (a User, for
 * example a rematch) the selector opens at once for that opponent. A started game is saved and
 * the screen closes, so that the game table shows it.
 */
public class NewGameActivity extends QkBackgroundActivity implements QkFacebookListener {

    /**
     * Holds a Parcelable User; when present, the game mode selector opens directly for that
     * player.
     */
    public static final String KEY_OPPONENT = "KEY_OPPONENT";

    /**
     * The same object as this, kept in a field so the anonymous listeners and callbacks can reach
     * the activity.
     */
    private Activity activity;
    private DatabaseHandler dbHandler;
    private User user;
    private BasicListAdapter basicListAdapter;
    private AbstractFacebookHelper facebookHelper;
    /**
     * Null until facebookLoginSucceeded runs; friendListReceived sends it with the friend ids.
     */
    private String facebookToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qk_list);

        activity = this;
        dbHandler = new DatabaseHandler(this);
        // A missing extra falls back to id 0. Every action below reads this user, so it must exist
        // in the database.
        user = dbHandler.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        facebookHelper = new FacebookHelper(this);

        ArrayList<BasicListData> newGameList = new ArrayList<BasicListData>();

        newGameList.add(new BasicListData(R.drawable.users_random_avatar, R.string.newgame_random, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                // A null opponent means a random game, both here and in startGame.
                chooseGameMode(null);
            }
        }));

        newGameList.add(new BasicListData(R.drawable.newgame_search_icon, R.string.newgame_find_by_name, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                showSearchDialog();
            }
        }));

        newGameList.add(new BasicListData(R.drawable.newgame_friends_icon, R.string.newgame_friends, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                // Friends come from the local database, not from the server.
                showUsers(R.string.newgame_friends, dbHandler.getFriends(user.getId()), null);
            }
        }));

        newGameList.add(new BasicListData(R.drawable.newgame_suggested_icon, R.string.newgame_suggested, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                // A reply without "users" shows nothing; server errors get the base callback's
                // dialog.
                QkApiWrapper.getInstance(activity).findSuggestedOpponents().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                    @Override
                    protected void onApiSuccess(JSONObject jsonObject) {
                        if (jsonObject.has("users")) {
                            showUsers(R.string.newgame_suggested, QkGaeJsonHelper.usersFromJson(jsonObject, "users"), null);
                        }
                    }
                });
            }
        }));

        newGameList.add(new BasicListData(R.drawable.newgame_facebook_icon, R.string.newgame_facebook_friends, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                // The sign-in result comes back through onActivityResult and the
                // QkFacebookListener methods below.
                facebookHelper.login(activity);
            }
        }));

        newGameList.add(new BasicListData(R.drawable.newgame_invite_icon, R.string.newgame_invite, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                Intent i = new Intent(activity, ShareActivity.class);
                i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                startActivity(i);
            }
        }));

        newGameList.add(new BasicListData(R.drawable.newgame_bot_icon, R.string.newgame_bot, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                // The bot game passes no opponent, so no recently challenged user is stored for
                // it.
                QkApiWrapper.getInstance(activity).startNewBotGame().enqueue(new GameStartedCallback(null));
            }
        }));

        ListView listView = (ListView) findViewById(R.id.basicList);
        // Adds a top margin as a header row. Adding it before setAdapter keeps it working on older
        // Android versions, which refuse headers added after the adapter.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        basicListAdapter = new BasicListAdapter(this, newGameList);
        listView.setAdapter(basicListAdapter);

        User opponent = getIntent().getParcelableExtra(KEY_OPPONENT);
        // Only on the first creation: after the activity is recreated, savedInstanceState is
        // non-null and the selector does not open a second time.
        if (savedInstanceState == null && opponent != null) {
            chooseGameMode(opponent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so that the Facebook sign-in can complete.
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The game mode selector for a game against opponent (null: a random opponent). Opening it
     * marks the lifeline game mode seen; without the lifeline mode the game is normal.
     */
    public void chooseGameMode(final User opponent) {
        // A blocked opponent gets an explanation dialog and no game.
        if (opponent != null && QkPermissionsHelper.isBlocked(dbHandler, user, opponent)) {
            QkHelper.showCustomOkDialog(this, opponent.getName(), getString(R.string.newgame_blocked));
            return;
        }
        QkSettingsHelper settings = dbHandler.getSettings();
        // With no settings row, or with lifeline mode off, the game starts as normal at once. No
        // selector is shown, and the mode is not marked as seen.
        if (settings == null || !settings.isUsingLifeLineMode()) {
            startGame(opponent, QkGame.GAME_MODE_NORMAL);
            return;
        }
        QkSettingsHelper.setHasSeenGameMode(this);
        // Redraws the list after the seen flag has been set.
        basicListAdapter.notifyDataSetChanged();
        // Each button starts the game in its own mode. Closing or cancelling the dialog starts
        // nothing.
        new CustomDialog.Builder(this)
                .withTitle(R.string.newgame_mode_title)
                .withText(R.string.newgame_mode_text)
                .addButton(0, getString(R.string.newgame_mode_normal), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGame(opponent, QkGame.GAME_MODE_NORMAL);
                    }
                }, true, false)
                .addButton(1, getString(R.string.newgame_mode_lifelines), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGame(opponent, QkGame.GAME_MODE_LIFELINES);
                    }
                }, true, false)
                .setCancelable(true)
                .setShowClose(true)
                .build()
                .show();
    }

    private void startGame(User opponent, int mode) {
        QkApiWrapper api = QkApiWrapper.getInstance(this);
        // Picks the random-game call when there is no opponent; both calls report to the same
        // callback.
        Call<JSONObject> call = opponent == null ? api.startNewRandomGame(mode) : api.startNewGame(opponent, mode);
        call.enqueue(new GameStartedCallback(opponent));
    }

    private void showSearchDialog() {
        final EditText name = new EditText(this);
        name.setId(R.id.newgame_search_name);
        name.setHint(R.string.newgame_search_hint);
        name.setSingleLine(true);
        new CustomDialog.Builder(this)
                .withTitle(R.string.newgame_find_by_name)
                .withBody(name)
                .addButton(0, getString(R.string.newgame_search), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String opponentName = name.getText().toString().trim();
                        // An empty or all-blank name sends no search.
                        if (opponentName.isEmpty()) {
                            return;
                        }
                        QkApiWrapper.getInstance(activity).searchForUser(opponentName).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                            @Override
                            protected void onApiSuccess(JSONObject jsonObject) {
                                // If the reply yields no user, nothing is shown.
                                User found = QkGaeJsonHelper.otherUserFromJson(jsonObject);
                                if (found != null) {
                                    showUser(found);
                                }
                            }
                        });
                    }
                }, true, false)
                .addButton(1, getString(android.R.string.cancel), null, true, false)
                .setCancelable(true)
                .build()
                .show();
    }

    /**
     * A player's details, from which the user plays them, befriends or blocks them.
     */
    private void showUser(User other) {
        // A server reply can arrive after the screen has started closing, and a dialog on a
        // finishing activity cannot be shown, so this returns early.
        if (isFinishing()) {
            return;
        }
        AddFriendLinearLayout details = new AddFriendLinearLayout(this, other);
        final CustomDialog dialog = new CustomDialog.Builder(this)
                .withTitle(R.string.user_details)
                .withBody(details)
                .setCancelable(true)
                .setShowClose(true)
                .build();
        // Closes the details dialog once the friend action in the layout has finished.
        details.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
            @Override
            public void addFriendButtonActionFinish() {
                dialog.dismiss(false);
            }
        });
        dialog.show();
    }

    /**
     * A list of players to choose from, without the user and the players the user has blocked.
     *
     * @param facebookFriends the Facebook friends by id, whose Facebook names show beside the
     *                        players' names; may be null
     */
    private void showUsers(int title, List<User> users, Map<String, FacebookFriend> facebookFriends) {
        if (isFinishing()) {
            return;
        }
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the row listeners, which are made before the dialog exists,
        // reach the dialog that is built after the loop.
        final CustomDialog[] dialog = new CustomDialog[1];
        for (final User other : users) {
            // Skips the user's own entry and anyone blocked, so the list can end up empty even
            // when users is not.
            if (other.getId() == user.getId() || QkPermissionsHelper.isBlocked(dbHandler, user, other)) {
                continue;
            }
            TextView row = new TextView(this);
            row.setId(R.id.newgame_user_row);
            String name = other.getName();
            // facebookFriends is keyed by Facebook id, so each player is looked up by their own
            // Facebook id. A player not found keeps just their name.
            FacebookFriend friend = facebookFriends == null ? null : facebookFriends.get(other.getFacebookId());
            if (friend != null) {
                // Fills newgame_facebook_name with the player's name followed by the friend's
                // Facebook name.
                name = String.format(getString(R.string.newgame_facebook_name), name, friend.getName());
            }
            row.setText(name);
            row.setTextSize(18);
            int padding = (int) getResources().getDimension(R.dimen.qk_side_margin);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list closes before the player's details open, so only one dialog is on
                    // screen.
                    dialog[0].dismiss(false);
                    showUser(other);
                }
            });
            rows.addView(row);
        }
        // When every entry was filtered out, or there were none, a message replaces the empty
        // list.
        if (rows.getChildCount() == 0) {
            QkHelper.showCustomOkDialog(this, getString(title), getString(R.string.newgame_no_players));
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        dialog[0] = new CustomDialog.Builder(this)
                .withTitle(title)
                .withBody(scroll)
                .setCancelable(true)
                .setShowClose(true)
                .build();
        dialog[0].show();
    }

    @Override
    public void facebookLoginSucceeded(String fid, String email, String name, String accessToken) {
        // Stored for the friend search that follows the sign-in.
        facebookToken = accessToken;
    }

    /**
     * Shows those Facebook friends who play.
     */
    @Override
    public void friendListReceived(List<String> friendList, Map<String, String> friendNames, List<FacebookFriend> friends) {
        // Indexes the friends by Facebook id for the name lookup in showUsers.
        final Map<String, FacebookFriend> friendsById = new HashMap<String, FacebookFriend>();
        for (FacebookFriend friend : friends) {
            friendsById.put(friend.getId(), friend);
        }
        // With no friends, no server call is made: showUsers gets an empty list and so shows the
        // "no players" message.
        if (friendList.isEmpty()) {
            showUsers(R.string.newgame_facebook_friends, new ArrayList<User>(), null);
            return;
        }
        // Sends the friends' ids with the stored token. The map is passed on so that the rows can
        // show Facebook names.
        QkApiWrapper.getInstance(this).searchForFacebookUsers(friendList, facebookToken).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject jsonObject) {
                if (jsonObject.has("users")) {
                    showUsers(R.string.newgame_facebook_friends, QkGaeJsonHelper.usersFromJson(jsonObject, "users"), friendsById);
                }
            }
        });
    }

    /**
     * The sign-in needs no wait here: the friends follow it.
     */
    @Override
    public void fetchUserInfoStart() {
    }

    /**
     * Nothing is shown while user info loads.
     */
    @Override
    public void fetchUserInfoFinished() {
    }

    @Override
    public void connectionError() {
        // Any Facebook connection failure shows the shared connection error dialog.
        QkHelper.showConnectionErrorCustomDialog(this);
    }

    @Override
    public void onCancel() {
        // Do nothing.
    }

    /**
     * Saves the game that the server started, with the coins, and closes the screen. A game
     * against a chosen player makes them the recently challenged user, whom the game table then
     * offers to befriend.
     */
    private class GameStartedCallback extends QkErrorDialogAgnosticErrorTriggersDialogCallback {

        /**
         * Null for random games and bot games.
         */
        private final User mOpponent;

        GameStartedCallback(User opponent) {
            // activity is set in onCreate, before any callback can be created, so it is never null
            // here.
            super(activity);
            mOpponent = opponent;
        }

        @Override
        protected void onApiSuccess(JSONObject jsonObject) {
            QkGame game = QkGaeJsonHelper.gameFromUpdateGameRequest(activity, jsonObject, dbHandler, user);
            // If no game can be read from the reply, nothing is saved and the screen stays open.
            if (game == null) {
                return;
            }
            // optJSONObject gives null when the reply has no "coins" object.
            QkGaeJsonHelper.saveCoins(jsonObject.optJSONObject("coins"), user, dbHandler);
            if (mOpponent != null) {
                QkSettingsHelper.setRecentlyChallengedUser(activity, mOpponent.getId());
            }
            // Runs last, after the game and the coins have been saved, so the screen that comes
            // next can read them.
            finish();
        }
    }
}
