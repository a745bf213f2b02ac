package se.brisatra.quizkampen.act.gametable;

import android.text.TextUtils;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

/**
 * One row of the game table: a game, the one row that gathers every challenge still waiting
 * for an answer, or the spacer that holds the play button.
 */
public class GameTableCell {

	private final QkGame mGame;
	private final int mnWaitingGames;
	private final ArrayList<User> mWaitingUsers;
	private final boolean mIsWaitingCell;

	/**
	 * A row for one game; its type follows the game's state.
	 */
	public GameTableCell(QkGame game) {
		mGame = game;
		mnWaitingGames = 0;
		mWaitingUsers = new ArrayList<>();
		mIsWaitingCell = false;
	}

	/**
	 * The row of the nWaiting challenges that the players in waitingUsers have not answered yet.
	 */
	public GameTableCell(int nWaiting, ArrayList<User> waitingUsers) {
		mGame = null;
		mnWaitingGames = nWaiting;
		mWaitingUsers = waitingUsers;
		mIsWaitingCell = true;
	}

	/**
	 * The spacer row where the play button sits.
	 */
	public GameTableCell() {
		this(null);
	}

	/**
	 * An invitation counts as your turn (you answer it) and a declined game as finished.
	 */
	public GameTableCellType getGameTableCellType() {
		if (mIsWaitingCell) {
			return GameTableCellType.WAITING_ACCEPT;
		}
		if (mGame == null) {
			return GameTableCellType.PLAY_BUTTON;
		}
		switch (mGame.getGameState()) {
			case OPPONENT_TURN:
				return GameTableCellType.OPPONENT_TURN;
			case WAITING_ACCEPT:
				return GameTableCellType.WAITING_ACCEPT;
			case FINISHED:
			case DECLINED:
				return GameTableCellType.FINISHED;
			default:
				return GameTableCellType.MY_TURN;
		}
	}

	/**
	 * @return the row's game, or null for the play-button spacer and the waiting row.
	 */
	public QkGame getQkGame() {
		return mGame;
	}

	/**
	 * @return the names of the players being waited on, comma-separated, e.g. "Anna, Bo".
	 */
	public String getWaitingPlayersString() {
		ArrayList<String> names = new ArrayList<>();
		for (User user : mWaitingUsers) {
			if (user != null) {
				names.add(user.getName());
			}
		}
		return TextUtils.join(", ", names);
	}

	public int getnWaitingGames() {
		return mnWaitingGames;
	}
}
