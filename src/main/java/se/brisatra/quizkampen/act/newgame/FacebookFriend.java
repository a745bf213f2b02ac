package se.brisatra.quizkampen.act.newgame;

/**
 * A Facebook friend of the user: the friend's Facebook id and name.
 */
public class FacebookFriend {

    private final String mId;
    private final String mName;

    public FacebookFriend(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
