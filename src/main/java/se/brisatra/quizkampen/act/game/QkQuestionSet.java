/*
 * Holds one category's questions in a round, with the index the server gave the set, and derives
 * progress, scores and answer strings from them. The category is either given directly or taken
 * from the first question, retried lazily while it is unset. Counting and scoring walk every
 * question and read either the user's or the opponent's answer. The server and GAE format methods
 * join or collect each question's own value in list order, so output order matches question order.
 */
package se.brisatra.quizkampen.act.game;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkQuestion;

public class QkQuestionSet {

    private QkCategory category;
    private ArrayList<QkQuestion> questions;
    private int serverIndex;

    /**
     * Category-only set; questions come later through addQuestion, and serverIndex stays 0.
     */
    public QkQuestionSet(QkCategory category) {
        this.questions = new ArrayList<>();
        this.category = category;
    }

    /**
     * Keeps the given list itself rather than a copy; the category is taken from its first
     * question, or stays null if the list is empty.
     */
    public QkQuestionSet(ArrayList<QkQuestion> questions, int index) {
        this.questions = questions;
        this.serverIndex = index;
        setCategoryFromQuestions();
    }

    public int getServerIndex() {
        return serverIndex;
    }

    private void setCategoryFromQuestions() {
        if (questions.size() > 0) {
            this.category = questions.get(0).getCategory();
        }
    }

    public ArrayList<QkQuestion> getQuestions() {
        return questions;
    }

    public void addQuestion(QkQuestion question) {
        this.questions.add(question);
    }

    public QkCategory getCategory() {
        // Retries the lookup, so a set built from an empty list gets a category once questions are
        // added.
        if (category == null) {
            setCategoryFromQuestions();
        }
        return category;
    }

    public void setCategory(QkCategory category) {
        this.category = category;
    }

    public int getNofQuestions() {
        return this.questions.size();
    }

    /**
     * @return the number of questions the user has answered
     */
    public int currentQuestion() {
        // Counts answered questions wherever they sit; with answers on the first two of three it
        // returns 2.
        int i = 0;
        for (QkQuestion question : questions) {
            QkUserAnswer ans = question.getMyAnswer();
            if (ans.isAnswered()) {
                i++;
            }
        }
        return i;
    }

    /**
     * True only when every question has an answer from the chosen side, a null answer counting as
     * unanswered; an empty set gives true, since 0 equals 0.
     */
    private boolean allQuestionsAnswered(boolean forOpponent) {
        int nAnswered = 0;
        boolean allAnswered = false;
        int nQuestions = questions.size();
        for (QkQuestion question : questions) {
            Boolean isAnswered = false;
            if (forOpponent) {
                QkUserAnswer ans = question.getOpponentAnswer();
                if (ans != null) {
                    isAnswered = ans.isAnswered();
                }
            } else {
                QkUserAnswer ans = question.getMyAnswer();
                if (ans != null) {
                    isAnswered = ans.isAnswered();
                }
            }
            if (isAnswered) {
                nAnswered++;
            }
        }
        if (nAnswered == nQuestions) {
            allAnswered = true;
        }
        return allAnswered;
    }

    /**
     * Scores from the question each side actually used, one point per correct answer; e.g. two
     * correct of three gives 2.
     */
    private int getScore(boolean forOpponent) {
        int score = 0;

        for (QkQuestion q : questions) {
            Boolean isCorrect;
            if (forOpponent) {
                QkQuestion usedQuestion = q.getOpponentUsedQuestion();
                isCorrect = usedQuestion.getOpponentAnswer().isCorrect();
            } else {
                QkQuestion usedQuestion = q.getMyUsedQuestion();
                isCorrect = usedQuestion.getMyAnswer().isCorrect();
            }
            if (isCorrect) {
                score++;
            }
        }
        return score;
    }

    public boolean opponentHasAnsweredQuestions() {
        return allQuestionsAnswered(true);
    }

    public boolean userHasAnsweredQuestions() {
        return allQuestionsAnswered(false);
    }

    public int getMyScore() {
        return getScore(false);
    }

    public int getOpponentScore() {
        return getScore(true);
    }

    public String getOpponentanswersOnServerFormat() {
        // Joins each question's opponent answer string in question order; an empty set gives "".
        String answers = "";
        for (QkQuestion question : questions) {
            answers += question.getOpponentAnswerOnServerFormat();
        }
        return answers;
    }

    public String getMyanswersOnServerFormat() {
        // Same joining as above, for the user's answers.
        String answers = "";
        for (QkQuestion question : questions) {
            answers += question.getMyAnswerOnServerFormat();
        }
        return answers;
    }

    /**
     * Skips questions with no type, so the list can be shorter than the question count.
     */
    public ArrayList<Integer> getMyQuestionTypesOnGAEFormat() {
        ArrayList<Integer> questionTypes = new ArrayList<>();
        for (QkQuestion q : questions) {
            Integer type = q.getMyUsedTypeOnGaeFormat();

            if (type == null) {
                continue;
            }
            questionTypes.add(type);
        }
        return questionTypes;
    }

    /**
     * Skips questions with no answer value, so positions need not line up with question indexes.
     */
    public ArrayList<Integer> getMyanswersOnGAEFormat() {
        ArrayList<Integer> answers = new ArrayList<>();
        for (QkQuestion question : questions) {
            Integer ans = question.getMyAnswerOnGAEFormat();

            if (ans == null) {
                continue;
            }
            answers.add(ans);
        }
        return answers;
    }

    /**
     * Looks only at the first question and expects at least one in the list.
     */
    public boolean userHasAnsweredFirstQuestion() {
        boolean isAnswered = false;
        QkQuestion firstQuestion = getQuestions().get(0);

        if (firstQuestion != null) {
            isAnswered = firstQuestion.getMyAnswer().isAnswered();
        }

        return isAnswered;
    }

    public String getMyQuestionTypesOnServerFormat() {
        // Joins each question's type string in question order.
        String types = "";
        for (QkQuestion question : questions) {
            types += question.getMyTypeOnServerFormat();
        }
        return types;
    }

    public String getOpponentQuestionTypesOnServerFormat() {
        String types = "";
        for (QkQuestion question : questions) {
            types += question.getOpponentTypeOnServerFormat();
        }
        return types;
    }

    @Override
    public String toString() {
        return questions.toString();
    }

}
