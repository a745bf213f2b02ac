package se.brisatra.quizkampen.act.game;

/**
 * The side an answer button slides in from and out to.
 */
public enum AnimationDirection {
	LEFT,
	RIGHT
}
