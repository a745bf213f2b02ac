package se.brisatra.quizkampen.connection.common;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

/**
 * A game as the server sends it, in the server's own formats: the status code, one digit per
 * answer, question type and category choice, and the lifelines as JSON. The database keeps a game
 * in this form and builds the QkGame from it.
 */
public class QkGameAttributes {
    public long gameId;
    public long userId;
    public User opponent;
    public boolean isMyTurn;
    public int state;
    public int nRounds;
    public int nQuestionsPerRound;
    public int nCategoryAlt;
    public int points;
    public boolean isRandom;
    public int elapsedTime;
    public boolean youGaveUp;
    public int mode;
    public String myAnswers;
    public String opponentAnswers;
    public String myQuestionTypes;
    public String opponentQuestionTypes;
    public String categoryChoices;
    public String myLifelines;
    public String opponentLifelines;
    public String myFreeLifelines;
    public String opponentFreeLifelines;
    public boolean isImageQuestionDisabled;
    /**
     * Per round, nCategoryAlt sets of nQuestionsPerRound questions, round by round; null when the
     * server sent none.
     */
    public ArrayList<QkQuestion> questions;
}
