/*
 * Callbacks PlayGameButton invokes for play, sync and rematch, plus activity access.
 */
package se.brisatra.quizkampen.act.game;

public interface PlayGameButtonListener {
    void playGamePressed();

    void synchGamePressed();

    void rematchGamePressed();

    GameActivity getGameActivity();
}
