/*
 * Holds one quiz question with its alternatives, category, both players' answers and the answer
 * type each used, and turns those answers into the strings or integers the server formats expect.
 * The main constructor takes the category object if one is given; otherwise it looks up the
 * absolute category id in the local database and falls back to a predefined category. Both answers
 * start as not answered. startQuestion marks the local answer as started, which changes what the
 * server-format getters report even before an alternative is chosen. AnswerExplanation carries
 * optional text, image links and video ids, and round-trips them through UTF-8 JSON bytes.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.DisruptedAlternative;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

public class QkQuestion extends QkModel {
	private String question;
	private ArrayList<QuestionAlternative> alternatives;

	private QkCategory category;
	private int categoryId;

	private long id;
	private String timestamp;
	private int index;

	private QkUserAnswer myAnswer, opponentAnswer;
	/**
	 * Both start as TYPE_UNKNOWN (9) and are reported to the server only once the matching answer
	 * is answered or started.
	 */
	protected int myUsedType, opponentUsedType;

	public static final int TYPE_UNKNOWN = 9;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;

	public static final float DEFAULT_ANSWER_TIME = 20.0f;

	/**
	 * statsJson holds the raw JSON; qkStats caches its parsed form and is filled on the first
	 * getStats call.
	 */
	public String statsJson;
	public QkStats qkStats;
    @Nullable
    private final AnswerExplanation mExplanation;

    @NonNull
    public AnswerExplanation getExplanation() {
        // A null explanation is replaced by a fresh all-null instance, so callers can call isEmpty
        // without a null check; each call then yields a new object.
        return mExplanation == null ? new AnswerExplanation(null, null, null) : mExplanation;
    }

    private ArrayList<QkLifeline> myLifelines;
	public float answerTime;

	public QkQuestion(@NonNull Context context, String question, ArrayList<QuestionAlternative> alternatives, String catName, int catID,
	                  long questionID, String timestamp, int index, String stats, Float answerTime, @Nullable QkCategory category, @Nullable AnswerExplanation explanation) {
		// Negative ids are folded to positive, so -7 becomes 7 for both the category lookup and
		// the stored categoryId.
		int cleanCatId = Math.abs(catID);
		this.question = question;
		this.alternatives = alternatives;
		this.timestamp = timestamp;
		if (category != null) {
			this.category = category;
		} else {
			// The looked-up category's name is then overwritten with catName, so the caller's name
			// wins over the stored one.
			this.category = categoryFromId(context, cleanCatId);
			this.category.setName(catName);
		}
		this.categoryId = cleanCatId;
		this.id = questionID;

		myAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
		opponentAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
		myUsedType = TYPE_UNKNOWN;
		opponentUsedType = TYPE_UNKNOWN;
		this.index = index;
		statsJson = stats;
		mExplanation = explanation;
		// A null answerTime falls back to DEFAULT_ANSWER_TIME (20.0).
		if (answerTime == null) {
			this.answerTime = DEFAULT_ANSWER_TIME;
		} else {
			this.answerTime = answerTime;
		}
		myLifelines = new ArrayList<QkLifeline>();
	}

	public String getTimestamp() {
		return timestamp;
	}

	/** Constructor used for testing **/
	public QkQuestion() {
		// Four empty alternatives with indexes 0 to 3 are needed because toString reads positions
		// 0 to 3; id, index, categoryId, timestamp and statsJson keep their defaults.
		ArrayList<QuestionAlternative> alternatives = new ArrayList<QuestionAlternative>();
		alternatives.add(new QuestionAlternative("", 0));
		alternatives.add(new QuestionAlternative("", 1));
		alternatives.add(new QuestionAlternative("", 2));
		alternatives.add(new QuestionAlternative("", 3));

		this.category = QkCategory.fromPredefined(null, QkCategory.PredefinedQkCategory.CARTOONS);
		this.category.setName("Test");
		this.question = "";
		this.alternatives = alternatives;
		this.myAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
		this.opponentAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
		myUsedType = TYPE_UNKNOWN;
		opponentUsedType = TYPE_UNKNOWN;
		answerTime = DEFAULT_ANSWER_TIME;
		mExplanation = null;

		myLifelines = new ArrayList<QkLifeline>();
	}

	public boolean isTestQuestion() {
		// The category test is by reference, so it matches only when fromPredefined hands back the
		// same object the test constructor stored; the null context is passed through unchanged.
		return category == QkCategory.fromPredefined(null, QkCategory.PredefinedQkCategory.CARTOONS)
				&& question.equals("")
				&& category.getName(null).equals("Test");
	}

	public QkStats getStats() {
		// If parsing yields null, the cache stays empty and the next call parses again.
		if (qkStats == null) {
			qkStats = QkGaeJsonHelper.questionStatsFromJSON(statsJson);
		}
		return qkStats;
	}

	/**
	 * Maps a server answer index to an answer: 0 to size-1 picks that alternative (with four
	 * alternatives, 2 gives the third), the timed-out and disrupted server indexes give those
	 * states, and any other value gives null.
	 */
	protected QkUserAnswer userAnswerFromIndex(int i) {
		QkUserAnswer qua = null;
		if (i >= 0 && i < alternatives.size()) {
			qua = new QkUserAnswer(alternatives.get(i));
		} else if (i == TimedOutAlternative.SERVER_INDEX) {
			qua = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
		} else if (i == DisruptedAlternative.SERVER_INDEX) {
			qua = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED);
		}
		return qua;
	}

	/**
	 * An unknown index leaves the current answer untouched rather than clearing it.
	 */
	public void setMyAnswerByIndex(int i) {
		QkUserAnswer uAns = userAnswerFromIndex(i);
		if (uAns != null) {
			setMyAnswer(uAns);
		}
	}

	public void setOpponentAnswerByIndex(int i) {
		QkUserAnswer uAns = userAnswerFromIndex(i);
		if (uAns != null) {
			setOpponentAnswer(uAns);
		}
	}

	public QkUserAnswer getMyAnswer() {
		return myAnswer;
	}

	public void setMyAnswer(QkUserAnswer ans) {
		this.myAnswer = ans;
	}

	public QkUserAnswer getOpponentAnswer() {
		return opponentAnswer;
	}

	public void setOpponentAnswer(QkUserAnswer ans) {
		this.opponentAnswer = ans;
	}

	public void setCategory(@NonNull QkCategory newCategory) {
		category = newCategory;
	}

	public QkCategory getCategory() {
		return category;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	/**
	 * Only the upper bound is checked: i at or beyond size returns null, while a negative i
	 * reaches ArrayList.get and throws.
	 */
	public QuestionAlternative getAlternativ(int i) {
		QuestionAlternative alt = null;
		if (i < alternatives.size()) {
			alt = alternatives.get(i);
		}
		return alt;
	}

	public ArrayList<QuestionAlternative> getAlternatives() {
		return alternatives;
	}

	public static QkCategory categoryFromId(@NonNull Context context, int catId) {
		// The database is asked first; the predefined category is used only when it has no match
		// for this id.
		QkCategory ret = new DatabaseHandler(context).getCategory(context, catId);
		if (ret == null) {
			ret = QkCategory.fromPredefinedWithId(context, catId);
		}
		return ret;
	}

	/**
	 * An answered question gives the chosen alternative's server index as text (server index 2
	 * gives "2"). Started but unanswered gives "9", and never started gives "".
	 */
	private String getAnswerOnServerFormat(final QkUserAnswer ans) {
		String ansString = "";
		if (ans.isAnswered()) {
			ansString += "" + ans.getAnswer().getServerIndex();
		} else if (ans.isQuestionStarted()) {
			ansString += "9";
		}
		return ansString;
	}

	public String getMyAnswerOnServerFormat() {
		return getAnswerOnServerFormat(getMyAnswer());
	}

	public String getOpponentAnswerOnServerFormat() {
		return getAnswerOnServerFormat(getOpponentAnswer());
	}

	/**
	 * Same cases as the string form, but started-but-unanswered gives
	 * TimedOutAlternative.SERVER_INDEX and never started gives null.
	 */
	public Integer getMyAnswerOnGAEFormat() {
		Integer ret = null;
		QkUserAnswer ans = getMyAnswer();
		if (ans.isAnswered()) {
			ret = ans.getAnswer().getServerIndex();
		} else if (ans.isQuestionStarted()) {
			ret = TimedOutAlternative.SERVER_INDEX;
		}
		return ret;
	}

	public String getCorrectAlternative() {
		String ans = "";
		// The whole list is scanned, so if several alternatives are marked correct the last one
		// wins; with none marked the result is "".
		for (QuestionAlternative qA : alternatives) {
			if (qA.isCorrectAnswer()) {
				ans = qA.getAlternative();
			}
		}
		return ans;
	}

	@Override
	public long getId() {
		return id;
	}

	/**
	 * Marks that the question was started by the user
	 */
	public void startQuestion() {
		myAnswer.setIsQuestionStarted();
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses id, category id, question text and alternatives compared position by
		// position. The answers, index, timestamp and category object are not compared.
		boolean ret = false;
		if (o instanceof QkQuestion) {
			QkQuestion that = (QkQuestion) o;
			ret = (that.id == this.id);
			ret = ret && (this.getCategoryId() == that.categoryId);
			ret = ret && (this.question.equals(that.question));
			if (ret) {
				// The loop runs over this question's alternatives, so the other question must have
				// at least as many or get throws.
				for (int i = 0; i < this.alternatives.size(); i++) {
					QuestionAlternative qa1 = this.alternatives.get(i);
					ret = ret && (qa1.equals(that.alternatives.get(i)));
				}
			}
		}
		return ret;
	}

	public int getIndex() {
		return index;
	}

	public int getType() {
		return QkQuestion.TYPE_TEXT;
	}

	public int getMyUsedType() {
		return myUsedType;
	}

	public int getOpponentUsedType() {
		return opponentUsedType;
	}

	public String getMyTypeOnServerFormat() {
		String ret = "";
		QkUserAnswer ans = getMyAnswer();
		// After the question is started or answered, an unset type is sent as "9"; before that the
		// result is "".
		if (ans.isAnswered() || ans.isQuestionStarted()) {
			ret += getMyUsedType();
		}
		return ret;
	}

	public String getOpponentTypeOnServerFormat() {
		String ret = "";
		QkUserAnswer ans = getOpponentAnswer();
		if (ans.isAnswered() || ans.isQuestionStarted()) {
			ret += getOpponentUsedType();
		}
		return ret;
	}

	/**
	 * Gives null until the local answer is started or answered; after that it is myUsedType, even
	 * if still TYPE_UNKNOWN.
	 */
	public Integer getMyUsedTypeOnGaeFormat() {
		Integer ret = null;
		QkUserAnswer ans = getMyAnswer();
		if (ans.isAnswered() || ans.isQuestionStarted()) {
			ret = myUsedType;
		}
		return ret;
	}

	public void setMyUsedType(int myUsedType) {
		this.myUsedType = myUsedType;
	}

	public void setOpponentUsedType(int opponentUsedType) {
		this.opponentUsedType = opponentUsedType;
	}

	public QkQuestion getMyUsedQuestion() {
		return this;
	}

	public QkQuestion getOpponentUsedQuestion() {
		return this;
	}

	@Override
	public String toString() {
		String string = "Type: %s \n Question: %s \nAlt1: %s \nAlt2: %s \nAlt3: %s \nAlt4: %s \n";
		// Reads alternatives 0 to 3 directly, so a question with fewer than four alternatives
		// throws here.
		return String.format(string, this.getType(), this.question, this.alternatives.get(0), this.alternatives.get(1),
				this.alternatives.get(2), this.alternatives.get(3));
	}

	public void addMyLifeline(QkLifeline qkLifeline) {
		myLifelines.add(qkLifeline);
	}

	public void setMyLifelines(ArrayList<QkLifeline> myLifelines) {
		this.myLifelines = myLifelines;
	}

	public ArrayList<QkLifeline> getMyLifelines() {
		return myLifelines;
	}

	public float getAnswerTime() {
		return answerTime;
	}

	/**
	 * Holds the three parts with final references; the getters return the arrays themselves, not
	 * copies.
	 */
	public static class AnswerExplanation {

		private final String mText;
		private final String[] mImageLinks;
		private final String[] mYoutubeIds;

		public String[] getYoutubeIds() {
			return mYoutubeIds;
		}

		public String[] getImageLinks() {
			return mImageLinks;
		}

		public String getText() {
			return mText;
		}

		public boolean isEmpty() {
            // Counts as empty only when all three parts are empty; text that is null, "" or the
            // literal "null" counts as no text.
            return (TextUtils.isEmpty(mText) || mText.contentEquals("null"))
                    && (mImageLinks == null || mImageLinks.length == 0)
                    && (mYoutubeIds == null || mYoutubeIds.length == 0);
		}



		public AnswerExplanation(@Nullable String text, @Nullable String[] imageLinks, @Nullable String[] youtubeIds) {
			mText = text;
			mImageLinks = imageLinks;
			mYoutubeIds = youtubeIds;
		}

		@Nullable
		@Contract("null -> null")
		public static AnswerExplanation createExplanationFromBlob(@Nullable byte[] explanationAsBlob) {
			AnswerExplanation explanation = null;
			if (explanationAsBlob != null) {
				try {
					explanation = QkGaeJsonHelper.explanationFromJson(new JSONObject(new String(explanationAsBlob, Charset.forName("UTF-8"))));
				} catch (JSONException ignored) {
					// nothing to do in this case
				}
			}
			return explanation;
		}

		@Nullable
		public byte[] getJSONBytes() {
			// Builds {"text": ..., "images": [{"url": ...}], "videos": [{"youtube_id": ...}]}, the
			// layout the blob is stored in.
			JSONObject content = new JSONObject();
			JSONArray imageLinks = new JSONArray();
			JSONArray youtubeIds = new JSONArray();
			try {
				if (mImageLinks != null) {
					for (String mImageLink : mImageLinks) {
						JSONObject thisUrl = new JSONObject();
						thisUrl.put("url", mImageLink);
						imageLinks.put(thisUrl);
					}
				}
			} catch (JSONException ignored) {

			}
			try {
				if (mYoutubeIds != null) {
					for (String youtubeId : mYoutubeIds) {
						JSONObject thisYoutubeId = new JSONObject();
						thisYoutubeId.put("youtube_id", youtubeId);
						youtubeIds.put(thisYoutubeId);
					}
				}
			} catch (JSONException ignored) {

			}
			try {
				content.put("text", mText);
				content.put("images", imageLinks);
				content.put("videos", youtubeIds);
			} catch (JSONException ignored) {
				// return null
				return null;
			}
			return content.toString().getBytes(Charset.forName("UTF-8"));
		}

		public boolean hasVideo() {
			return mYoutubeIds != null && mYoutubeIds.length != 0;
		}
	}
}
