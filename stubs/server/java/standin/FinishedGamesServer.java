// A stand-in for the game's server, as StandInServer (which it runs), for trying the statistics
// with the device launcher: each game started against the bot is at once played to its end.
package standin;

import java.io.IOException;

/**
 * The stand-in server whose games against the bot are finished as soon as they start, so that a
 * finished game, its result and its statistics can be seen without playing six rounds. Choose it
 * with {@code -Ddevice.server=standin.FinishedGamesServer}.
 */
public class FinishedGamesServer {

    private final StandInServer mServer;

    private FinishedGamesServer(StandInServer server) {
        mServer = server;
    }

    public static FinishedGamesServer start(int port, String hmacSecret) throws IOException {
        return new FinishedGamesServer(StandInServer.start(port, hmacSecret));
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

    public long startGame(long userId, long opponentId, int mode, boolean accepted) {
        long gameId = mServer.startGame(userId, opponentId, mode, accepted);
        if (opponentId == mServer.botId()) {
            mServer.finishGame(gameId);
        }
        return gameId;
    }
}
