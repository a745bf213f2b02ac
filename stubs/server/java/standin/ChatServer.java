// A stand-in for the game's server, as StandInServer (which it is), for trying the chat with the
// device launcher: every game starts accepted, so bob and alice have a game to chat in, and in a
// game between two players the invited one has written first.
package standin;

import org.json.JSONException;

import java.io.IOException;

/**
 * The stand-in server whose games start accepted, so that bob's game with alice can be opened by
 * both and its chat tried; in a game between two players the invited one greets the other, so
 * the chat badge shows. Choose it with {@code -Ddevice.server=standin.ChatServer}.
 */
public class ChatServer extends StandInServer {

    private ChatServer(int port, String hmacSecret) throws IOException {
        super(port, hmacSecret);
    }

    public static ChatServer start(int port, String hmacSecret) throws IOException {
        return listen(new ChatServer(port, hmacSecret));
    }

    @Override
    public synchronized long startGame(long userId, long opponentId, int mode, boolean accepted) {
        long gameId = super.startGame(userId, opponentId, mode, true);
        if (opponentId != botId()) {
            try {
                addMessage(gameId, opponentId, "Hi! Ready to lose?");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return gameId;
    }
}
