package se.brisatra.quizkampen.act.settings;

/**
 * A user that the current user has blocked.
 */
public class BlockedRelation {

    public final long currentUserId;
    public final long blockedUserId;

    public BlockedRelation(long currentUserId, long blockedUserId) {
        this.currentUserId = currentUserId;
        this.blockedUserId = blockedUserId;
    }
}
