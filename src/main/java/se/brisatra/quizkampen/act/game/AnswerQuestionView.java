package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

/**
 * The screen where the round's questions are answered. For now an empty view with the members its
 * activity calls; the question cards, answer buttons and lifelines come with the step that makes
 * a round playable.
 */
@SuppressLint("ViewConstructor")
public class AnswerQuestionView extends FrameLayout {

	public AnswerQuestionView(GameActivity gameActivity, int width, int height, GameActivityActionListner listener,
			QkGame game, User user, DatabaseHandler dbHandler, QkSettingsHelper qkSettings, QkIapHelper qkIapHelper) {
		super(gameActivity);
	}

	public void clearView() {
	}

	/**
	 * Nothing of its own to close, so the activity handles the back key.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void queryDone() {
	}

	public void syncedPurchase() {
	}

	public void syncError() {
	}

	public void syncFailure() {
	}
}
