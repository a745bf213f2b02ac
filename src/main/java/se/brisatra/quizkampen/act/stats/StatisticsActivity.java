/*
 * Reads one game and its questions from the local database, using the game and user ids in the
 * intent, and closes the screen when the read gives null. The title shows the opponent's name and
 * both scores. Then, round by round, addQuestion adds a row for each question of the round's
 * chosen set. Each row shows both players' answers and, where the question has QkStats, one line
 * per alternative with the share of players who chose it. percentOf maps an alternative's server
 * index to the matching QkStats field.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;

/**
 * The statistics of one game (extras KEY_GAME_ID, KEY_USER_ID), from the local database: the
 * score, and for each question played the user's and the opponent's answer and how all players
 * have answered it (the question's QkStats, a percentage for each alternative).
 */
public class StatisticsActivity extends QkBackgroundActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_game);
        long gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
        long userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        // A null result ends the screen here, before any view is filled.
        QkGame game = new DatabaseHandler(this).getGameWithQuestions(gameId, userId);
        if (game == null) {
            finish();
            return;
        }
        // Read once and passed to every row, which uses it in the opponent's answer line.
        String opponent = game.getOpponent().getName();
        ((TextView) findViewById(R.id.statsGameTitle)).setText(getString(R.string.stats_game_vs_x, opponent,
                game.getMyScore(), game.getOpponentScore()));
        LinearLayout questions = (LinearLayout) findViewById(R.id.statsQuestions);
        for (QkRound round : game.getRounds()) {
            QkQuestionSet set = round.getChosenQuestionSet();
            // A round without a chosen question set adds no rows.
            if (set == null) {
                continue;
            }
            for (QkQuestion question : set.getQuestions()) {
                addQuestion(questions, question, opponent);
            }
        }
    }

    private void addQuestion(LinearLayout questions, QkQuestion question, String opponent) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated against the list but not attached, so the layout parameters from the row layout
        // apply when addView attaches it at the end.
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.stats_question_row, questions, false);
        ((TextView) row.findViewById(R.id.statsCategory)).setText(question.getCategory().getName(this));
        ((TextView) row.findViewById(R.id.statsQuestionText)).setText(question.getQuestion());
        ((TextView) row.findViewById(R.id.statsMyAnswer)).setText(getString(R.string.stats_your_answer,
                question.getMyAnswer().anwserString(this)));
        ((TextView) row.findViewById(R.id.statsOpponentAnswer)).setText(getString(R.string.stats_opponent_answer,
                opponent, question.getOpponentAnswer().anwserString(this)));
        QkStats stats = question.getStats();
        ((TextView) row.findViewById(R.id.statsHowAllAnswered)).setText(stats == null ? R.string.stats_no_answers
                : R.string.stats_how_all_answered);
        LinearLayout alternatives = (LinearLayout) row.findViewById(R.id.statsAlternatives);
        // stats != null is part of the loop condition, so a question without stats stops the loop
        // before its first line.
        for (int i = 0; stats != null && i < question.getAlternatives().size(); i++) {
            QuestionAlternative alternative = question.getAlternativ(i);
            TextView line = new TextView(this);
            line.setText(getString(R.string.stats_alternative_percent, alternative.getAlternative(),
                    percentOf(stats, alternative.getServerIndex())));
            line.setTextColor(getResources().getColor(R.color.qk_cell_text));
            // The background marks each line as the correct or a wrong alternative.
            line.setBackgroundResource(alternative.isCorrectAnswer() ? R.drawable.stats_alternative_correct
                    : R.drawable.stats_alternative_wrong);
            // setPadding and the margin below take pixels, so these sizes do not scale with screen
            // density.
            line.setPadding(8, 4, 8, 4);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 4;
            alternatives.addView(line, params);
        }
        questions.addView(row);
    }

    /**
     * The share of the players that chose the alternative with this server index: 0 is the
     * correct one, 1 to 3 the wrong ones.
     */
    private static int percentOf(QkStats stats, int serverIndex) {
        // Index 0 is the correct answer's share; 3 and any other value fall to the default and
        // read the third wrong answer's share.
        switch (serverIndex) {
            case 0:
                return stats.correctAnswerPercent;
            case 1:
                return stats.wrong1AnswerPercent;
            case 2:
                return stats.wrong2AnswerPercent;
            default:
                return stats.wrong3AnswerPercent;
        }
    }
}
