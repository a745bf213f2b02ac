/*
 * Shows a list whose header holds the user's game and answer stats and three top-list tabs, with
 * TopListAdapter filling the rows below. Two requests started in onCreate fill the header as each
 * one returns, independently of the other. Choosing a tab records it in mShownTopList and starts
 * that list's request. An answer is shown only if its tab is still the chosen one when it arrives,
 * so a late answer for another tab is dropped. onCreate opens the rating list.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;

/**
 * The menu of the user's statistics and top lists (extra KEY_USER_ID): the user's games and
 * answers from the server (stats/my_game_stats, stats/my_stats) above the chosen top list (rating,
 * rating with lifelines, question writers), whose rows TopListAdapter draws.
 */
public class StatisticsMenuActivity extends QkBackgroundActivity {

    /**
     * These values double as indices into mTabs, in the order the array is built in onCreate.
     */
    private static final int TOP_LIST_RATING = 0;
    private static final int TOP_LIST_LIFELINES = 1;
    private static final int TOP_LIST_WRITERS = 2;

    private TopListAdapter mTopListAdapter;
    private View mHeader;
    private View[] mTabs;
    /**
     * The most recently chosen top list; each top-list callback compares its own list against it
     * before showing anything.
     */
    private int mShownTopList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_menu);
        ListView list = (ListView) findViewById(R.id.statsList);
        mHeader = getLayoutInflater().inflate(R.layout.stats_menu_header, list, false);
        // Added with isSelectable false, so the header cannot be clicked or selected as a list
        // item.
        list.addHeaderView(mHeader, null, false);
        mTopListAdapter = new TopListAdapter(this);
        list.setAdapter(mTopListAdapter);
        mTabs = new View[]{mHeader.findViewById(R.id.toplistRatingButton),
                mHeader.findViewById(R.id.toplistLifelinesButton), mHeader.findViewById(R.id.toplistWritersButton)};
        for (int i = 0; i < mTabs.length; i++) {
            // A final copy of i for the listener, so each tab opens its own list.
            final int topList = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTopList(topList);
                }
            });
        }

        QkApiWrapper api = QkApiWrapper.getInstance(this);
        api.getGameStats().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                // A missing "stats" object in the body becomes an empty one, so every optInt below
                // reads 0 instead of failing.
                showGameStats(statsOf(body));
            }
        });
        api.getUserStats().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                showUserStats(statsOf(body));
            }
        });
        // Opens the rating list, which also marks its tab as selected.
        showTopList(TOP_LIST_RATING);
    }

    private static JSONObject statsOf(JSONObject body) {
        JSONObject stats = body.optJSONObject("stats");
        // Returning an empty object rather than null keeps showGameStats and showUserStats free of
        // null checks.
        return stats == null ? new JSONObject() : stats;
    }

    private void showGameStats(JSONObject stats) {
        // optInt gives 0 for any missing key, so a partial answer shows zeros for the fields it
        // lacks.
        setText(R.id.statsGamesPlayed, getString(R.string.stats_games_played, stats.optInt("games_played")));
        setText(R.id.statsGamesResults, getString(R.string.stats_games_won_tied_lost, stats.optInt("games_won"),
                stats.optInt("games_tied"), stats.optInt("games_lost")));
    }

    private void showUserStats(JSONObject stats) {
        setText(R.id.statsRating, getString(R.string.stats_rating, stats.optInt("rating")));
        setText(R.id.statsRatingLifelines, getString(R.string.stats_rating_lifelines, stats.optInt("rating_lifelines")));
        setText(R.id.statsCorrectPercent, getString(R.string.stats_correct_percent, stats.optInt("correct_percent"),
                stats.optInt("n_answers")));
    }

    private void setText(int id, String text) {
        ((TextView) mHeader.findViewById(id)).setText(text);
    }

    /**
     * Marks the top list's tab and fetches the list; an answer for a list that is no longer chosen
     * is dropped.
     */
    private void showTopList(final int topList) {
        // Set before the request starts, so an answer for a tab chosen earlier already fails the
        // check in the callback.
        mShownTopList = topList;
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == topList);
        }
        QkApiWrapper api = QkApiWrapper.getInstance(this);
        // Any value other than rating or lifelines gets the writers list.
        Call<JSONObject> call = topList == TOP_LIST_RATING ? api.getTopList()
                : topList == TOP_LIST_LIFELINES ? api.getTopListLifelines() : api.getWritersTopList();
        call.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject body) {
                // Example: tap Lifelines (1) and then Writers (2) quickly; when the lifelines
                // answer arrives, topList is 1 while mShownTopList is 2, so that answer is
                // dropped.
                if (topList == mShownTopList) {
                    // The writers list is read by its "n_questions" field and the other two by
                    // "rating".
                    mTopListAdapter.refreshTopList(QkGaeJsonHelper.topListFromJson(body,
                            topList == TOP_LIST_WRITERS ? "n_questions" : "rating"));
                }
            }
        });
    }
}
