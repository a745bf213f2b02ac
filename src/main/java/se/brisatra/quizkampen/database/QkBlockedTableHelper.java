/*
 * Binds the shared user-relation helper to the "blocked" table and turns a BlockedRelation's
 * current-user id and blocked-user id into the id pair that the inherited save, remove and
 * getUsers calls take.
 */
package se.brisatra.quizkampen.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.settings.BlockedRelation;
import se.brisatra.quizkampen.models.User;

/**
 * The users that the current user has blocked.
 */
public class QkBlockedTableHelper extends QkUserRelationTableHelper {

    public QkBlockedTableHelper() {
        super("blocked");
    }

    public void saveRow(BlockedRelation relation, SQLiteOpenHelper h) {
        save(relation.currentUserId, relation.blockedUserId, h);
    }

    public void removeRow(BlockedRelation relation, SQLiteOpenHelper h) {
        remove(relation.currentUserId, relation.blockedUserId, h);
    }

    public ArrayList<User> getBlockedUsers(long currentUserId, SQLiteOpenHelper h) {
        return getUsers(currentUserId, h);
    }
}
