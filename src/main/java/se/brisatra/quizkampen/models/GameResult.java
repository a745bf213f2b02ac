package se.brisatra.quizkampen.models;

/**
 * The outcome of a game for the current user.
 */
public enum GameResult {
    UNFINNISHED,
    WIN,
    LOSS,
    DRAW,
    GIVE_UP,
    TIMED_OUT
}
