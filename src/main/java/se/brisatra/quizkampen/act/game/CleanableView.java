package se.brisatra.quizkampen.act.game;

/**
 * A game-screen view that lets go of what it holds when the activity replaces it.
 */
public interface CleanableView {
    void cleanView();
}
