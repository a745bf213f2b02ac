/*
 * Holds the question sets offered for one round and the set the player picked, and answers round
 * queries by delegating to the picked set. Until a set is chosen, every score, state and format
 * query returns a neutral default: 0, false, an empty string or a new empty list. The finished
 * flag is cached, so once both players have answered it stays true.
 */
package se.brisatra.quizkampen.act.game;

import java.util.ArrayList;

public class QkRound {

	private ArrayList<QkQuestionSet> mQuestionSets;
	/**
	 * Stays null until a category is picked; isCategoryChosen and the null checks below treat null
	 * as "no choice yet".
	 */
	private QkQuestionSet mChosenQuestionSet;
	/**
	 * Cached round result
	 */
	private boolean isRoundFinished;
	private int roundNbr;

	/**
	 * The check is skipped once the cached flag is true, so the round never becomes unfinished
	 * again. It turns true only when a set is chosen and both the user and the opponent have
	 * answered it.
	 */
	public boolean isRoundFinished() {		
		if (!isRoundFinished)
			isRoundFinished = mChosenQuestionSet != null && mChosenQuestionSet.userHasAnsweredQuestions() &&
					mChosenQuestionSet.opponentHasAnsweredQuestions();
		return isRoundFinished;
	}
	

	public int getMyScore() {
		int score = 0;
		if (mChosenQuestionSet != null) 
			score = mChosenQuestionSet.getMyScore();
		return score;
	}
	
	/**
	 * The opponent's score stays hidden (0) until the user has answered their own questions.
	 * userHasAnsweredQuestions also returns false when no set is chosen, so the dereference below
	 * never sees null.
	 */
	public int getOpponentScore() {
		int score = 0;
		if (userHasAnsweredQuestions()) 
			score = mChosenQuestionSet.getOpponentScore();
		return score;
	}
	
	public int getRoundNbr() {
		return roundNbr;
	}
	public void setRoundNbr(int roundNbr) {
		this.roundNbr = roundNbr;
	}
	public QkRound(ArrayList<QkQuestionSet> questionSets) {
		mQuestionSets = questionSets;
	}
	public ArrayList<QkQuestionSet> getQuestionSets() {
		return mQuestionSets;
	}
	public QkQuestionSet getChosenQuestionSet() {
		return mChosenQuestionSet;
	}
	public void setChosenQuestionSet(QkQuestionSet chosenQuestionSet) {
		this.mChosenQuestionSet = chosenQuestionSet;
	}	
	
	public boolean isCategoryChosen() {
		return (mChosenQuestionSet != null);
	}
	public boolean opponentHasAnsweredQuestions() {
		boolean result = false;
		if (mChosenQuestionSet != null)
			result = mChosenQuestionSet.opponentHasAnsweredQuestions();
		return result;
	}
	public boolean userHasAnsweredQuestions() {
		boolean result = false;
		if (mChosenQuestionSet != null)
			result = mChosenQuestionSet.userHasAnsweredQuestions();
		return result;
	}

	
	/**
	 * Each server format getter returns only what the chosen set produces, appended to an empty
	 * string, or the empty string when no category is chosen.
	 */
	public String getOpponentAnswersOnServerFormat() {
		String answers = "";
		if (isCategoryChosen())
			answers +=getChosenQuestionSet().getOpponentanswersOnServerFormat();
		return answers;
	}
	public String getMyAnswersOnServerFormat() {
		String answers = "";
		if (isCategoryChosen())
			answers +=getChosenQuestionSet().getMyanswersOnServerFormat();
		return answers;		
	}
	public String getQuestionTypesOnServerFormat() {
		String answers = "";
		if (isCategoryChosen())
			answers +=getChosenQuestionSet().getMyQuestionTypesOnServerFormat();
		return answers;
	}
	public String getOpponentQuestionTypesOnServerFormat() {
		String answers = "";
		if (isCategoryChosen())
			answers +=getChosenQuestionSet().getOpponentQuestionTypesOnServerFormat();
		return answers;
	}
	/**
	 * When a set is chosen, this returns the list from the chosen set rather than the empty one
	 * made here.
	 */
	public ArrayList<Integer> getMyQuestionTypesOnGAEFormat() {
		ArrayList<Integer> questionTypes = new ArrayList<Integer>();
		if (isCategoryChosen())
			questionTypes = getChosenQuestionSet().getMyQuestionTypesOnGAEFormat();
		return questionTypes;
	}
	public ArrayList<Integer> getMyAnswersOnGAEFormat() {
		ArrayList<Integer> roundAnswers = new ArrayList<Integer>();
		if (isCategoryChosen())
			roundAnswers = getChosenQuestionSet().getMyanswersOnGAEFormat();
		return roundAnswers;
	}


	/**
	 * The choice is sent as the chosen set's server index in decimal text; for example, index 2
	 * gives "2".
	 */
	public String getCategoryChoiceOnServerFormat() {
		String choice = "";
		if (isCategoryChosen())
			choice += "" + getChosenQuestionSet().getServerIndex();
		return choice;
	}



	/**
	 * Prints every offered set, not only the chosen one.
	 */
	public String toString() {
		return "questions: " + mQuestionSets.toString();
	}



}
