/*
 * Records how the player finished one question: a picked alternative, a timeout, a disruption, not
 * answered yet, or started. Timeouts and disruptions get placeholder alternatives and count as
 * answered and wrong, never correct. Display text for the non-answer states comes from Android
 * string resources.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;

public class QkUserAnswer {
	
	private QuestionAlternative answer;
	private QkUserAnswerState state;
	
	
	/**
	 * Only TIMED_OUT and QUESTION_DISRUPTED get a placeholder alternative; every other state
	 * leaves answer null.
	 */
	public QkUserAnswer (QkUserAnswerState state) {		
		this.state = state;
		if (state == QkUserAnswerState.TIMED_OUT) {
			answer = new TimedOutAlternative();
		}else if (state == QkUserAnswerState.QUESTION_DISRUPTED) {
			answer = new DisruptedAlternative();
		}
	}
	
	public QkUserAnswer (QuestionAlternative answer){		
		this.state = QkUserAnswerState.ANSWERED;
		this.answer = answer;
	}
	
	public QuestionAlternative getAnswer() {
		return answer;
	}
	/**
	 * Returns the alternative's text when answered, or a localized message for the other states.
	 * QUESTION_STARTED matches no branch and keeps the initial value.
	 */
	public String anwserString(Context context) {
		String answer = "";
		if (state == QkUserAnswerState.ANSWERED) {
			answer = this.answer.getAlternative();
		}else if (state == QkUserAnswerState.TIMED_OUT){
			answer = context.getString(R.string.timed_out);
		}else if (state == QkUserAnswerState.NOT_ANSWERED)
			answer = context.getString(R.string.game_q_not_answered);
		else if (state == QkUserAnswerState.QUESTION_DISRUPTED)
			answer = context.getString(R.string.question_round_disrupted);
		return answer;
	}
	
	public void setAnswer(QuestionAlternative answer) {
		this.answer = answer;
	}
	public boolean isCorrect() {
		// The state test comes first and short-circuits, so the null answer of the other states is
		// never dereferenced.
		return state == QkUserAnswerState.ANSWERED && answer.isCorrectAnswer();
	}
	public boolean isWrong() {
		return state == QkUserAnswerState.ANSWERED && !answer.isCorrectAnswer() ||
				state == QkUserAnswerState.TIMED_OUT || 
				state == QkUserAnswerState.QUESTION_DISRUPTED;
	}
	
	/**
	 * NOT_ANSWERED and QUESTION_STARTED are the only states that count as unanswered.
	 */
	public boolean isAnswered() {
		return state == QkUserAnswerState.ANSWERED || 
				state == QkUserAnswerState.TIMED_OUT  || 
				state == QkUserAnswerState.QUESTION_DISRUPTED;
	}
	public QkUserAnswerState getState() {
		return state;
	}

	public boolean isQuestionStarted() {
		return state == QkUserAnswerState.QUESTION_STARTED;
	}
	public void setIsQuestionStarted() {
		state = QkUserAnswerState.QUESTION_STARTED;
	}
}
