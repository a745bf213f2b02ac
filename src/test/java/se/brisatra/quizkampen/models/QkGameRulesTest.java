/*
 * Checks the game model's rules on games built in memory. It covers scores counted from
 * per-question answer indices, the round counter, and the strings the game writes for the server
 * (answers, question types, category choices, lifelines). It also covers the mapping between
 * numeric server status codes and game state and result. Each test builds a game with game(),
 * fills answers with answer(), sets a status code and reads everything back through the getters.
 * Robolectric supplies the Context that the question and category factories need.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.brisatra.quizkampen.database.DatabaseHandlerTest.question;

@RunWith(RobolectricTestRunner.class)
public class QkGameRulesTest {

    /**
     * Robolectric's application context, passed to every question and category factory below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A game of nRounds rounds with one set of two questions each, the set chosen in every round.
     */
    private QkGame game(int nRounds, boolean isMyTurn, int mode) {
        // Round r holds the questions with ids 10*r and 10*r+1, so round 0 uses 0 and 1 and round
        // 1 uses 10 and 11, and no id repeats across rounds.
        ArrayList<QkRound> rounds = new ArrayList<>();
        for (int r = 0; r < nRounds; r++) {
            QkQuestionSet set = new QkQuestionSet(new ArrayList<>(Arrays.asList(
                    question(context, 10 * r, r + 1), question(context, 10 * r + 1, r + 1))), 0);
            QkRound round = new QkRound(new ArrayList<>(Arrays.asList(set)));
            // The set is marked chosen so that answer() and the category-choice string have a
            // chosen set to read in every round.
            round.setChosenQuestionSet(set);
            rounds.add(round);
        }
        // The lifelines test expects "1,3" back from getMyFreeLifelinesOnServerFormat, matching
        // the list 1, 3 here, and an empty opponent string, matching the empty list after it.
        return new QkGame(1, rounds, new User(2, "Opponent", null, null), isMyTurn, nRounds, 0, false, 0, 1, false,
                mode, null, "[]", 0, new ArrayList<>(Arrays.asList(1, 3)), new ArrayList<Integer>(), false);
    }

    /**
     * Writes one round's answers as digit strings, one character per question in order: "01" gives
     * the first question index 0 and the second index 1. A shorter string leaves the remaining
     * questions unanswered, so "" answers nothing, and only indices 0 to 9 fit. Each of the user's
     * answers also marks its question as used as text.
     */
    private static void answer(QkGame g, int round, String mine, String opponent) {
        ArrayList<QkQuestion> questions = g.getRounds().get(round).getChosenQuestionSet().getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            if (i < mine.length()) {
                questions.get(i).setMyAnswerByIndex(mine.charAt(i) - '0');
                questions.get(i).setMyUsedType(QkQuestion.TYPE_TEXT);
            }
            if (i < opponent.length()) {
                questions.get(i).setOpponentAnswerByIndex(opponent.charAt(i) - '0');
            }
        }
    }

    @Test
    public void scoresTurnsAndResultFollowTheRounds() {
        QkGame g = game(2, true, QkGame.GAME_MODE_NORMAL);
        // Server code 1 on the user's turn gives MY_TURN and the play state.
        g.setGameStateFromServerFormat(1);
        assertEquals(GameState.MY_TURN, g.getGameState());
        assertEquals(R.attr.state_play, g.getInGameState());

        // The opponent's answers count only once the user has answered the round too.
        answer(g, 0, "", "00");
        assertEquals(0, g.getOpponentScore());
        // Once both sides have answered round 0, index 0 scores and index 1 does not. The user's
        // "01" gives 1 point, the opponent's "00" gives 2, and the round counter moves on to 2.
        answer(g, 0, "01", "00");
        assertEquals(1, g.getMyScore());
        assertEquals(2, g.getOpponentScore());
        assertEquals(2, g.getRound());
        // One character per answered question, and round 1 is still open, so the string has two
        // characters. The types string writes TYPE_TEXT as 0, and the categories string reads "00"
        // for two rounds that each chose set 0.
        assertEquals("01", g.getMyanswersOnServerFormat());
        assertEquals("00", g.getMyQuestionTypesOnServerFormat());
        assertEquals("00", g.getCategoryChoicesOnServerFormat());
        // Normal mode writes no lifeline strings at all (null), whereas lifelines mode gives an
        // empty string for the opponent's free lifelines.
        assertNull(g.getMyLifelinesOnServerFormat());
        assertNull(g.getMyFreeLifelinesOnServerFormat());

        // A question left after it was started goes up as 9 and comes back as a timeout.
        g.getRounds().get(1).getChosenQuestionSet().getQuestions().get(0).startQuestion();
        assertEquals("019", g.getMyanswersOnServerFormat());
        // A fresh question checks how answer indices read back. 9 reads as a timeout counted
        // wrong, 5 also reads as a timeout, and 8 reads back as "8".
        QkQuestion q = question(context, 1, 1);
        q.setMyAnswerByIndex(9);
        assertEquals(QkUserAnswerState.TIMED_OUT, q.getMyAnswer().getState());
        assertTrue(q.getMyAnswer().isWrong());
        q.setMyAnswerByIndex(5);
        assertEquals(QkUserAnswerState.TIMED_OUT, q.getMyAnswer().getState());
        q.setMyAnswerByIndex(8);
        assertEquals("8", q.getMyAnswerOnServerFormat());

        // In round 1 the opponent's "00" adds 2 points and the user's "22" can add at most 2. That
        // makes at most 3 against 4, so code 2 gives LOSS.
        answer(g, 1, "22", "00");
        g.setGameStateFromServerFormat(2);
        assertEquals(GameResult.LOSS, g.getGameResult());
        assertEquals(2, g.getGameStateOnServerFormat());
        assertEquals(R.attr.state_rematch, g.getInGameState());
        // The round counter stays at the last round, 2, instead of moving past it.
        assertEquals(2, g.getRound());
    }

    @Test
    public void serverStatusCodesMapToStatesAndBack() {
        QkGame invite = game(1, true, QkGame.GAME_MODE_NORMAL);
        // Code 0 depends on whose turn it is: on the user's turn it is an invitation to them,
        // which writes back as -1 rather than 0, and accepting it writes 1.
        invite.setGameStateFromServerFormat(0);
        assertEquals(GameState.INVITE, invite.getGameState());
        assertEquals(-1, invite.getGameStateOnServerFormat());
        invite.acceptInvitation();
        assertEquals(1, invite.getGameStateOnServerFormat());

        QkGame waiting = game(1, false, QkGame.GAME_MODE_NORMAL);
        // Code 0 on the opponent's turn is an invitation waiting for the opponent's answer. It
        // counts as pending but not yet active, and it writes back as the same 0.
        waiting.setGameStateFromServerFormat(0);
        assertEquals(GameState.WAITING_ACCEPT, waiting.getGameState());
        assertTrue(waiting.isActiveOrPendingGame());
        assertFalse(waiting.isActiveGame());
        assertEquals(0, waiting.getGameStateOnServerFormat());

        QkGame givenUp = game(1, false, QkGame.GAME_MODE_NORMAL);
        // Code 5 is a game the opponent gave up: it ended early, not by the user, and its result
        // is still shown.
        givenUp.setGameStateFromServerFormat(5);
        assertEquals(GameResult.GIVE_UP, givenUp.getGameResult());
        assertEquals(5, givenUp.getGameStateOnServerFormat());
        assertTrue(givenUp.gamePrematuerlyEnded());
        assertFalse(givenUp.youGaveUp());
        assertTrue(givenUp.shouldShowResult());

        QkGame timedOut = game(1, false, QkGame.GAME_MODE_NORMAL);
        timedOut.setGameStateFromServerFormat(7);
        // Not every code round-trips: 7 comes back as 6.
        assertEquals(6, timedOut.getGameStateOnServerFormat());

        // Giving up overrides every state, and the code reads back as a game given up.
        QkGame mine = game(1, true, QkGame.GAME_MODE_NORMAL);
        mine.setGameStateFromServerFormat(1);
        mine.giveUp();
        assertEquals(-2, mine.getGameStateOnServerFormat());
        assertTrue(QkGame.isFinishedState(mine.getGameStateOnServerFormat()));
        mine.setGameStateFromServerFormat(mine.getGameStateOnServerFormat());
        assertEquals(GameResult.GIVE_UP, mine.getGameResult());
    }

    @Test
    public void twoCategoriesMadeFromTheSamePredefinedOneAreEqual() {
        QkCategory tech = QkCategory.fromPredefined(context, QkCategory.PredefinedQkCategory.TECH);
        // valueEquals compares by value, so two categories built separately from the same
        // predefined one match.
        assertTrue(tech.valueEquals(QkCategory.fromPredefined(context, QkCategory.PredefinedQkCategory.TECH)));
    }

    @Test
    public void lifelinesAndImageQuestionsGoUpInTheServerFormat() {
        QkGame g = game(1, true, QkGame.GAME_MODE_LIFELINES);
        // Lifeline type 3 guarding alternative index 2, put on the second question of the only
        // round.
        QkLifeline guard = new QkLifeline(3);
        guard.guarded.add(2);
        g.getRounds().get(0).getChosenQuestionSet().getQuestions().get(1).addMyLifeline(guard);
        // The string is a JSON array with one array per question of the round, in order. The first
        // question has none, so it is [], and the lifeline lists its type plus its guarded and
        // removed indices, the latter empty.
        assertEquals("[[],[{\"type\":3,\"guarded\":[2],\"removed\":[]}]]", g.getMyLifelinesOnServerFormat());
        assertEquals("1,3", g.getMyFreeLifelinesOnServerFormat());
        assertEquals("", g.getOpponentFreeLifelinesOnServerFormat());

        // An image question shown as its backup text question (used type 0) scores on the backup.
        QkImageQuestion image = new QkImageQuestion(context, "Image", question(context, 5, 1).getAlternatives(), null,
                1, 5, null, 1, "http://127.0.0.1/i.png", null, question(context, 6, 1), false, false, false, null, null,
                null, null);
        image.setMyUsedType(QkQuestion.TYPE_TEXT);
        image.setMyAnswerByIndex(0);
        // With used type TEXT, the answer goes to the backup question that getMyUsedQuestion
        // returns, where index 0 is correct. The type string reports 0 for text, while getType()
        // keeps the image question's own type 1.
        assertTrue(image.getMyUsedQuestion().getMyAnswer().isCorrect());
        assertEquals("0", image.getMyTypeOnServerFormat());
        assertEquals(1, image.getType());
    }
}
