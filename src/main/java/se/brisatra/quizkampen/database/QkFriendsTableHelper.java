/*
 * Binds the shared user-relation helper to the "friends" table and turns a FriendRelation's two
 * ids into the (current user, friend) pair that the inherited save, remove and getUsers calls
 * take.
 */
package se.brisatra.quizkampen.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.User;

/**
 * The current user's friends.
 */
public class QkFriendsTableHelper extends QkUserRelationTableHelper {

    public QkFriendsTableHelper() {
        super("friends");
    }

    public void saveRow(FriendRelation relation, SQLiteOpenHelper h) {
        save(relation.currentUserId, relation.friendId, h);
    }

    public void removeRow(FriendRelation relation, SQLiteOpenHelper h) {
        remove(relation.currentUserId, relation.friendId, h);
    }

    public ArrayList<User> getFriends(long currentUserId, SQLiteOpenHelper h) {
        return getUsers(currentUserId, h);
    }
}
