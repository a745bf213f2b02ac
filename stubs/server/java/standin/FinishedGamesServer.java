// A stand-in for the game's server, as StandInServer (which it is), for trying the statistics
// with the device launcher: each game started against the bot is at once played to its end.
package standin;

import java.io.IOException;

/**
 * The stand-in server whose games against the bot are finished as soon as they start, so that a
 * finished game, its result and its statistics can be seen without playing six rounds. Choose it
 * with {@code -Ddevice.server=standin.FinishedGamesServer}.
 */
public class FinishedGamesServer extends StandInServer {

    private FinishedGamesServer(int port, String hmacSecret) throws IOException {
        super(port, hmacSecret);
    }

    public static FinishedGamesServer start(int port, String hmacSecret) throws IOException {
        return listen(new FinishedGamesServer(port, hmacSecret));
    }

    @Override
    public synchronized long startGame(long userId, long opponentId, int mode, boolean accepted) {
        long gameId = super.startGame(userId, opponentId, mode, accepted);
        if (opponentId == botId()) {
            finishGame(gameId);
        }
        return gameId;
    }
}
