package se.brisatra.quizkampen.act.game;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;

/**
 * The chat with a game's opponent, started with the long extras GameActivity.KEY_OPPONENT_ID,
 * DatabaseHandler.KEY_USER_ID and GameActivity.KEY_GAME_ID. For now the screen is empty; the chat
 * comes with its own step.
 */
public class ChatActivity extends QkBackgroundActivity {
}
