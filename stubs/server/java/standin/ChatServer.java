// A stand-in for the game's server, as StandInServer (which it runs), for trying the chat with the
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
public class ChatServer {

    private final StandInServer mServer;

    private ChatServer(StandInServer server) {
        mServer = server;
    }

    public static ChatServer start(int port, String hmacSecret) throws IOException {
        return new ChatServer(StandInServer.start(port, hmacSecret));
    }

    public String url() {
        return mServer.url();
    }

    public void stop() {
        mServer.stop();
    }

    public long botId() {
        return mServer.botId();
    }

    public long addUser(String name, String email, String password, String facebookId) {
        return mServer.addUser(name, email, password, facebookId);
    }

    public long startGame(long userId, long opponentId, int mode, boolean accepted) throws JSONException {
        long gameId = mServer.startGame(userId, opponentId, mode, true);
        if (opponentId != mServer.botId()) {
            mServer.addMessage(gameId, opponentId, "Hi! Ready to lose?");
        }
        return gameId;
    }
}
