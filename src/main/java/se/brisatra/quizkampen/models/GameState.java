package se.brisatra.quizkampen.models;

/**
 * Where a game stands for the current user.
 */
public enum GameState {
    INVITE,
    WAITING_ACCEPT,
    DECLINED,
    MY_TURN,
    OPPONENT_TURN,
    FINISHED
}
