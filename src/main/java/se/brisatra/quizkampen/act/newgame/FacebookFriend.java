package se.brisatra.quizkampen.act.newgame;

/**
 * A Facebook friend of the user.
 */
public class FacebookFriend {
}
