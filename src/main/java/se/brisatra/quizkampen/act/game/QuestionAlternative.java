/*
 * One answer alternative as received from the server, where the alternative at server index 0 is
 * the correct one. Equality compares only the alternative text.
 */
package se.brisatra.quizkampen.act.game;

public class QuestionAlternative {
	private int serverIndex;
	private String alternative;
	private AlternativeStatus status;
	
	
	public QuestionAlternative(String alternative, int serverIndex) {
		this.alternative = alternative;
		this.serverIndex = serverIndex;
		// Index 0 marks the correct alternative; for example, index 2 gives WRONG.
		if (serverIndex == 0){
			status = AlternativeStatus.CORRECT;
		}else
			status = AlternativeStatus.WRONG;
	}


	public String getAlternative() {
		return alternative;
	}
	public boolean isCorrectAnswer() {
		return (status == AlternativeStatus.CORRECT);
	}


	public int getServerIndex() {
		return serverIndex;
	}
	
	
	

	/**
	 * The server index is ignored, so two alternatives with the same text are equal.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof QuestionAlternative) {
			QuestionAlternative alt2 = (QuestionAlternative) obj;
			result = this.alternative.equals(alt2.alternative);
		}
		return result;
	}


	
}
