package se.brisatra.quizkampen.connection.common;

import java.util.List;

import se.brisatra.quizkampen.models.QkGame;

/**
 * What a saved user request gives back: the user's id and the user's games as saved.
 */
public class QkGameIdTuple {
    private final long mUid;
    private final List<QkGame> mGames;

    public QkGameIdTuple(long uid, List<QkGame> games) {
        mUid = uid;
        mGames = games;
    }

    public long getUid() {
        return mUid;
    }

    public List<QkGame> getGames() {
        return mGames;
    }
}
