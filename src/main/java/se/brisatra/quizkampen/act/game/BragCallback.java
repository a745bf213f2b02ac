package se.brisatra.quizkampen.act.game;

/**
 * Asked to share a screenshot of a game, in one of BragActivity's modes (BRAG_MODE_CLASSIC or
 * BRAG_MODE_SHARE_COMPLETED_GAME).
 */
public interface BragCallback {
    void brag(int bragMode);
}
