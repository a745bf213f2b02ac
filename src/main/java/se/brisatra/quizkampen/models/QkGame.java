/*
 * Holds one quiz match between the user and an opponent: its rounds, turn flags, scores, result,
 * lifelines and unsynced coins. Scores and the current round are derived from the QkRound list,
 * and turn, finished and result checks all go through getCurrentRound, which also updates the
 * stored round number. The game state moves between the app's GameState enum and the server's
 * integer codes in both directions. Call setMyTurn before setGameStateFromServerFormat, because
 * several codes map differently depending on the turn flag. Lifeline and free-lifeline data are
 * only produced in lifelines mode.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * Score and result getters iterate rounds, so the rounds list must not be null when they are
 * called.
 */
public class QkGame extends QkModel {

    public static final int GAME_MODE_NORMAL = 0;
    public static final int GAME_MODE_LIFELINES = 1;
    private long id;
    private ArrayList<QkRound> rounds;
    private User opponent;
    private int myPoints;
    private boolean isMyTurn;
    private Boolean isRandom;
    private Boolean youPrematuerlyEnded;
    private boolean haveQuestions;
    private int myScore;
    private int opponentScore;
    private GameResult gameResult;
    private int nRounds;
    /**
     * One-based number of the current round, written by getCurrentRound; 0 means no scan has run
     * yet, so the scan starts from the first round.
     */
    private int round;
    private boolean acceptedInvitation;
    private boolean haveUnreadMessages;
    /**
     * Shown in minutes below 60 and in whole hours from 60 up, by getElapsedTimeString.
     */
    private int elapsedTime;
    private GameState gameState;
    private boolean haveSeenFinalResult;
    private boolean haveGivenUp;
    /**
     * When true, isMyTurn reports true whatever the stored turn flag says, and isInSyncstate can
     * become true.
     */
    private boolean needsSyncing;
    private long userId;
    private int nCategoryAlt;
    private int nQuestionsPerRound;
    private int mode;
    private String myLifelines;
    private String opponentLifelines;
    private long unsyncedCoins;
    private ArrayList<Integer> myFreeLifelines;
    private ArrayList<Integer> opponentFreeLifelines;
    private boolean isImageQuestionDisabled;

    public QkGame(long id, ArrayList<QkRound> rounds, User opponent, boolean isMyTurn, int nRounds,
                  int points, Boolean isRandom, int elapsedTime, long userId, Boolean youPrematuerlyEnded, int mode,
                  String myLifelines, String opponentLifelines, long unsyncedCoins, ArrayList<Integer> myFreeLifelines, ArrayList<Integer> opponentFreeLifelines, boolean isImageQuestionDisabled) {
        this.id = id;
        this.rounds = rounds;
        this.opponent = opponent;
        this.isMyTurn = isMyTurn;
        this.nRounds = nRounds;
        this.myPoints = points;
        this.isRandom = isRandom;
        this.elapsedTime = elapsedTime;
        this.userId = userId;
        this.youPrematuerlyEnded = youPrematuerlyEnded;
        this.mode = mode;
        this.myLifelines = myLifelines;
        this.opponentLifelines = opponentLifelines;
        this.unsyncedCoins = unsyncedCoins;
        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;
        this.isImageQuestionDisabled = isImageQuestionDisabled;
    }

    /**
     * Server codes treated as finished: setGameStateFromServerFormat maps -2 and 5 to a give-up
     * finish, 6 to a timeout finish and 2 to a plain finish.
     */
    public static boolean isFinishedState(int gameState) {
        return gameState == -2 ||
                gameState == 2 ||
                gameState == 5 ||
                gameState == 6;
    }

    public static boolean isOngoingState(int gameState) {
        return gameState == 1;
    }

    public static boolean isInvitationState(int gameState) {
        return gameState == 0;
    }

    public ArrayList<QkRound> getRounds() {
        return this.rounds;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isNeedsSyncing() {
        return needsSyncing;
    }

    public void setNeedsSyncing(boolean needsSyncing) {
        this.needsSyncing = needsSyncing;
    }

    public int getnCategoryAlt() {
        return nCategoryAlt;
    }

    public void setnCategoryAlt(int nCategoryAlt) {
        this.nCategoryAlt = nCategoryAlt;
    }

    public int getnQuestionsPerRound() {
        return nQuestionsPerRound;
    }

    public void setnQuestionsPerRound(int nQuestionsPerRound) {
        this.nQuestionsPerRound = nQuestionsPerRound;
    }

    public int getPoints() {
        return myPoints;
    }

    public void setPoints(int points) {
        this.myPoints = points;
    }

    public int getnRounds() {
        return nRounds;
    }

    public void setnRounds(int nRounds) {
        this.nRounds = nRounds;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public GameState getGameState() {
        return gameState;
    }

    public void setGameState(GameState gameState) {
        this.gameState = gameState;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Integer division truncates. For example, 135 gives "2 " plus the hour string, and 45 gives
     * "45 " plus the minute string. Both strings get a leading space so the number and the unit
     * stay apart.
     */
    public String getElapsedTimeString(Context context) {

        boolean showHours = elapsedTime >= 60;
        int nUnits = showHours ? elapsedTime / 60 : elapsedTime;

        String hourUnit = " " + context.getResources().getString(R.string.general_hour);
        String minuteUnit = " " + context.getResources().getString(R.string.general_minute);

        return nUnits + (showHours ? hourUnit : minuteUnit);
    }

    public User getOpponent() {
        return opponent;
    }

    public void setOpponent(User opponent) {
        this.opponent = opponent;
    }

    public Boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean isRandom) {
        this.isRandom = isRandom;
    }

    /**
     * Sums the per-round scores each time it is called instead of reading the myScore field.
     */
    public int getMyScore() {

        int score = 0;

        for (QkRound round : rounds) {
            score += round.getMyScore();
        }

        return score;
    }

    public void setMyScore(int myScore) {
        this.myScore = myScore;
    }

    public int getOpponentScore() {

        int score = 0;

        for (QkRound round : rounds) {
            score += round.getOpponentScore();
        }

        return score;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    /**
     * If the state is anything other than FINISHED, this returns UNFINNISHED without caching it;
     * gameState must be non-null because equals is called on it. Once finished, a null result is
     * computed from the summed scores and cached. For example, 12 against 9 is stored as WIN, and
     * later score changes do not alter it. A GIVE_UP or TIMED_OUT set by
     * setGameStateFromServerFormat is returned as it is.
     */
    public GameResult getGameResult() {

        if (!gameState.equals(GameState.FINISHED)) return GameResult.UNFINNISHED;

        if (gameResult == null) {

            int myScore = getMyScore();
            int opponentScore = getOpponentScore();

            if (myScore > opponentScore) {
                this.gameResult = GameResult.WIN;
            } else if (myScore < opponentScore) {
                this.gameResult = GameResult.LOSS;
            } else {
                this.gameResult = GameResult.DRAW;
            }

        }

        return this.gameResult;
    }

    public void setGameResult(GameResult gameResult) {
        this.gameResult = gameResult;
    }

    /**
     * Scans forward from the stored round (never back) to the first round that is not finished. If
     * every round through nRounds is finished, the index is clamped to the last round. Example
     * with 6 rounds and round 0: rounds 1–3 finished gives index 3, so round becomes 4 and
     * rounds.get(3) is returned; all six finished gives index 6, clamped to 5, so round becomes 6.
     * The clamp only fires when the scan stops exactly at nRounds, so rounds should hold nRounds
     * entries.
     */
    public QkRound getCurrentRound() {

        int i = this.round == 0 ? 0 : this.round - 1;
        for (; i < rounds.size(); i++) {
            if (!rounds.get(i).isRoundFinished()) break;
        }

        i = i == getnRounds() ? i - 1 : i;
        setRound(i + 1);

        return rounds.get(i);
    }

    /**
     * Runs getCurrentRound first so the returned number reflects the rounds' present state, not a
     * stale value.
     */
    public int getRound() {
        getCurrentRound();
        return this.round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    /**
     * Pending sync forces true. Otherwise the stored flag must be set and the user must not yet
     * have answered the current round's questions.
     */
    public boolean isMyTurn() {
        return needsSyncing || this.isMyTurn && !isMyTurnFinished();
    }

    public void setMyTurn(boolean isMyTurn) {
        this.isMyTurn = isMyTurn;
    }

    /**
     * Same as isMyTurn but ignores needsSyncing, so a game waiting to sync is not treated as
     * ready.
     */
    public boolean readyForUpdate() {
        return this.isMyTurn && !isMyTurnFinished();
    }

    public boolean shouldChooseCategoryState() {
        return !this.getCurrentRound().isCategoryChosen();
    }

    private boolean isMyTurnFinished() {

        return getCurrentRound().userHasAnsweredQuestions();

    }

    private boolean isGameFinished() {

        QkRound currentRound = getCurrentRound();
        // getCurrentRound has already refreshed round, so getRound here compares the updated
        // one-based number with nRounds.
        boolean isFinished = getRound() == getnRounds() && currentRound.isRoundFinished();
        boolean gamePrematuerlyEnded = gamePrematuerlyEnded();

        return gamePrematuerlyEnded || isFinished;
    }

    /**
     * Returns a theme attribute id, checked in priority order: sync beats rematch, rematch beats
     * play, and play beats wait.
     */
    public int getInGameState() {

        return isInSyncstate() ? R.attr.state_synch :
                isGameFinished() ? R.attr.state_rematch :
                        isMyTurn() ? R.attr.state_play : R.attr.state_wait;
    }

    public boolean isInSyncstate() {
        return isNeedsSyncing() && isMyTurnFinished();
    }

    public void acceptInvitation() {
        this.acceptedInvitation = true;
    }

    public void declineInvitation() {
        this.acceptedInvitation = false;
    }

    public void giveUp() {
        this.haveGivenUp = true;
    }

    /**
     * MY_TURN, OPPONENT_TURN and any unlisted state keep the default 1. FINISHED becomes 2, or 5
     * for a give-up and 6 for a timeout. An invite becomes 1 if accepted and -1 otherwise, waiting
     * becomes 0 and declined becomes -1. A local giveUp overrides everything with -2.
     */
    public int getGameStateOnServerFormat() {

        //Always ingame
        int gameState = 1;

        switch (getGameState()) {

            case FINISHED:
                gameState = 2;
                if (getGameResult() == GameResult.GIVE_UP) {
                    gameState = 5;
                }
                if(getGameResult() == GameResult.TIMED_OUT){
                    gameState = 6;
                }
                break;
            case INVITE:
                gameState = acceptedInvitation ? 1 : -1;
                break;
            case WAITING_ACCEPT:
                gameState = 0;
                break;
            case DECLINED:
                gameState = -1;
        }

        gameState = haveGivenUp ? -2 : gameState;

        return gameState;

    }

    /**
     * Several codes depend on isMyTurn, so the turn flag must be set before this is called. For
     * example, 0 with isMyTurn true is an INVITE to this user. Code 3 also marks the final result
     * as seen, then falls through to a plain FINISHED. Codes not listed store a null state.
     */
    public void setGameStateFromServerFormat(int gameStatus) {

        GameState gameState = null;

        switch (gameStatus) {

            case -3:
                gameState = isMyTurn ? GameState.DECLINED : GameState.WAITING_ACCEPT;
                break;
            case -1:
                gameState = GameState.DECLINED;
                break;
            case 0:
                gameState = isMyTurn ? GameState.INVITE : GameState.WAITING_ACCEPT;
                break;
            case 1:
            case 4:
            case 10:
                gameState = isMyTurn ? GameState.MY_TURN : GameState.OPPONENT_TURN;
                break;
            case 3:
                setHaveSeenFinalResult(true);
                // falls through
            case 2:
                gameState = GameState.FINISHED;
                break;
            case -2:
            case 5:
                gameState = GameState.FINISHED;
                // Setting the result here stops getGameResult from deriving WIN, LOSS or DRAW from
                // the scores.
                gameResult = GameResult.GIVE_UP;
                break;
            case 6:
            case 7:
                gameState = GameState.FINISHED;
                gameResult = GameResult.TIMED_OUT;
                break;
        }

        setGameState(gameState);
    }

    /**
     * Concatenates each round's server-format string in round order; the type and category
     * builders below follow the same pattern.
     */
    public String getMyanswersOnServerFormat() {

        String answers = "";

        for (QkRound round : this.rounds) {
            answers += round.getMyAnswersOnServerFormat();
        }

        return answers;
    }

    public String getOpponentanswersOnServerFormat() {

        String answers = "";

        for (QkRound round : this.rounds) {
            answers += round.getOpponentAnswersOnServerFormat();
        }

        return answers;
    }

    public String getMyQuestionTypesOnServerFormat() {

        String answers = "";

        for (QkRound round : this.rounds) {
            answers += round.getQuestionTypesOnServerFormat();
        }

        return answers;
    }

    public String getOpponentQuestionTypesOnServerFormat() {

        String answers = "";

        for (QkRound round : this.rounds) {
            answers += round.getOpponentQuestionTypesOnServerFormat();
        }

        return answers;
    }

    public String getCategoryChoicesOnServerFormat() {

        String categoryChoices = "";

        for (QkRound round : this.rounds) {
            categoryChoices += round.getCategoryChoiceOnServerFormat();
        }

        return categoryChoices;

    }

    /**
     * A give-up or timeout result is hidden from the user who gave up. A timeout result still
     * shows, because youGaveUp only matches GIVE_UP.
     */
    public boolean shouldShowResult() {
        boolean shouldShowResult = gameState == GameState.FINISHED && !haveSeenFinalResult;

        GameResult gameResult = getGameResult();

        if (gameResult == GameResult.GIVE_UP || gameResult == GameResult.TIMED_OUT) {
            shouldShowResult = shouldShowResult && !youGaveUp();
        }

        return shouldShowResult;
    }

    public boolean isHaveQuestions() {
        return haveQuestions;
    }

    public void setHaveQuestions(boolean haveQuestions) {
        this.haveQuestions = haveQuestions;
    }

    public boolean isHaveUnreadMessages() {
        return haveUnreadMessages;
    }

    public void setHaveUnreadMessages(boolean haveUnreadMessages) {
        this.haveUnreadMessages = haveUnreadMessages;
    }

    /**
     * Opens a DatabaseHandler on each call and checks the sender of the last entry in the returned
     * message list; it returns false when there are no messages.
     */
    public boolean calculateIsLastMessageMine(Context context, long myId, long opponentId) {

        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        List<QkMessage> messages = databaseHandler.getMessages(myId, opponentId);

        if (messages == null || messages.isEmpty()) return false;

        return messages.get(messages.size() - 1).getFromId() == myId;
    }

    public boolean isHaveSeenFinalResult() {
        return haveSeenFinalResult;
    }

    /**
     * Only a true value is stored, so once the result has been seen the flag cannot be cleared by
     * passing false.
     */
    public void setHaveSeenFinalResult(boolean haveSeenFinalResult) {

        if (!haveSeenFinalResult) return;

        this.haveSeenFinalResult = true;
    }

    /**
     * Flattens each round's list, in round order, into one new list; getMyanswers does the same
     * for answers.
     */
    public ArrayList<Integer> getMyQuestionTypes() {

        ArrayList<Integer> questionTypes = new ArrayList<>();

        for (QkRound round : this.rounds) {
            ArrayList<Integer> roundQuestionTypes = round.getMyQuestionTypesOnGAEFormat();
            questionTypes.addAll(roundQuestionTypes);
        }

        return questionTypes;
    }

    public ArrayList<Integer> getMyanswers() {

        ArrayList<Integer> ans = new ArrayList<>();

        for (QkRound round : this.rounds) {
            ArrayList<Integer> roundanswers = round.getMyAnswersOnGAEFormat();
            ans.addAll(roundanswers);
        }

        return ans;
    }

    /**
     * Differs from isActiveGame only by also counting WAITING_ACCEPT.
     */
    public boolean isActiveOrPendingGame() {

        GameState gameState = getGameState();

        return gameState == GameState.INVITE ||
                gameState == GameState.WAITING_ACCEPT ||
                gameState == GameState.MY_TURN ||
                gameState == GameState.OPPONENT_TURN;
    }

    public boolean isActiveGame() {

        GameState gameState = getGameState();

        return gameState == GameState.INVITE ||
                gameState == GameState.MY_TURN ||
                gameState == GameState.OPPONENT_TURN;
    }

    public boolean isWaitingForAccept() {

        return getGameState() == GameState.WAITING_ACCEPT;
    }

    /**
     * The && means the Boolean youPrematuerlyEnded is only unboxed when the result is GIVE_UP.
     */
    public boolean youGaveUp() {
        return getGameResult() == GameResult.GIVE_UP && youPrematuerlyEnded;
    }

    public boolean opponentGaveUp() {
        return getGameResult() == GameResult.GIVE_UP && !youPrematuerlyEnded;
    }

    /**
     * Relies on isMyTurn, so a pending sync also counts as the user's turn here.
     */
    public boolean youTimedOut() {
        return getGameResult() == GameResult.TIMED_OUT && isMyTurn();
    }

    public boolean opponentTimedOut() {
        return getGameResult() == GameResult.TIMED_OUT && !isMyTurn();
    }

    public boolean gamePrematuerlyEnded() {

        GameResult gameResult = getGameResult();

        return GameResult.TIMED_OUT == gameResult ||
                gameResult == GameResult.GIVE_UP;
    }

    @Override
    public String toString() {
        String string = "";

        if (rounds != null) {
            string = rounds.toString();
        }

        return string;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Adds one inner list per question, taken from every round whose category has been chosen, in
     * round then question order. Rounds without a chosen category contribute nothing.
     */
    public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {
        ArrayList<ArrayList<QkLifeline>> ans = new ArrayList<>();
        for (QkRound qkRound : rounds) {
            if (qkRound.isCategoryChosen()) {

                QkQuestionSet qkQuestionSet = qkRound.getChosenQuestionSet();
                ArrayList<QkQuestion> questions = qkQuestionSet.getQuestions();
                for (QkQuestion qkQuestion : questions) {
                    ans.add(qkQuestion.getMyLifelines());
                }
            }
        }

        return ans;
    }

    /**
     * Returns null in normal mode. Otherwise it builds a JSON array with one inner array per
     * question; for example, two questions with one lifeline and none give [[{…}],[]].
     */
    public String getMyLifelinesOnServerFormat() {
        if (getMode() == GAME_MODE_NORMAL) return null;
        ArrayList<ArrayList<QkLifeline>> myLifelines = getMyLifelines();

        JSONArray jsonLifelineArray = new JSONArray();
        for (ArrayList<QkLifeline> qkQuestionLifelines : myLifelines) {
            JSONArray jsonLifelineQuestionArray = new JSONArray();
            for (QkLifeline qkLifeline : qkQuestionLifelines) {
                JSONObject jsonLifeline = qkLifeline.toServerFormat();
                jsonLifelineQuestionArray.put(jsonLifeline);
            }
            jsonLifelineArray.put(jsonLifelineQuestionArray);
        }

        return jsonLifelineArray.toString();
    }

    /**
     * In normal mode this returns null even if a value is stored.
     */
    public String getOpponentLifelines() {
        if (getMode() == GAME_MODE_NORMAL) return null;
        return opponentLifelines;
    }

    public void setOpponentLifelines(String opponentLifelines) {
        this.opponentLifelines = opponentLifelines;
    }

    public long getUnsyncedCoins() {
        return unsyncedCoins;
    }

    public void setUnsyncedCoins(int unsyncedCoins) {
        this.unsyncedCoins = unsyncedCoins;
    }

    /**
     * Adds the delta to the running total, so a negative value reduces it.
     */
    public void updateUnsyncedCoins(long coinUpdate) {
        this.unsyncedCoins += coinUpdate;
    }

    public ArrayList<Integer> getOpponentFreeLifelines() {
        return opponentFreeLifelines;
    }

    public ArrayList<Integer> getMyFreeLifelines() {
        return myFreeLifelines;
    }

    public String getOpponentFreeLifelinesOnServerFormat() {
        if (getMode() == GAME_MODE_NORMAL) return null;
        return getFreeLifelinesOnServerFormat(opponentFreeLifelines);
    }

    public String getMyFreeLifelinesOnServerFormat() {
        if (getMode() == GAME_MODE_NORMAL) return null;
        return getFreeLifelinesOnServerFormat(myFreeLifelines);
    }

    /**
     * Joins the values with commas and no trailing comma, so [2, 5, 7] gives "2,5,7". An empty
     * list gives an empty string and a null list gives null.
     */
    public String getFreeLifelinesOnServerFormat(ArrayList<Integer> freeLifelines) {
        if(freeLifelines == null) return null;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < freeLifelines.size(); i++) {
            s.append(freeLifelines.get(i));
            if (i != freeLifelines.size() - 1) {
                s.append(",");
            }
        }

        return s.toString();
    }

    public boolean isImageQuestionDisabled() {
        return isImageQuestionDisabled;
    }

    public void setImageQuestionDisabled(boolean value) {
        this.isImageQuestionDisabled = value;
    }
}
