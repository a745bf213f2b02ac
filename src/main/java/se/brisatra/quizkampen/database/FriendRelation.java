package se.brisatra.quizkampen.database;

/**
 * A friend of the current user.
 */
public class FriendRelation {

    public final long currentUserId;
    public final long friendId;

    public FriendRelation(long currentUserId, long friendId) {
        this.currentUserId = currentUserId;
        this.friendId = friendId;
    }
}
