/*
 * Plain holder for one question's answer percentages: the correct answer and three wrong ones.
 */
package se.brisatra.quizkampen.models;

public class QkStats {
	public int wrong3AnswerPercent;
	public int wrong2AnswerPercent;
	public int wrong1AnswerPercent;
	public int correctAnswerPercent;
}
