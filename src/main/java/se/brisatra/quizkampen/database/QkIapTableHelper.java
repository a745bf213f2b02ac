/*
 * Keeps Play Store purchases in a local table until they are cleared. The user's own purchases
 * carry gift_user_id 0, and premium gifts carry the receiving user's id. Own purchases go through
 * insertPurchase, getPurchases, getAllCoinPurchases, hasAnyPurchase and clearPurchase, all
 * narrowed by OWN. Gifts go through insertGift, getGift, hasGift and clearGift, matched by user
 * id. Both sides write through insert and read through query, which turns rows into Purchase
 * objects.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;

import se.brisatra.quizkampen.helpers.billing.Purchase;

/**
 * Purchases from the Play Store that the server has not taken yet: the user's own coin purchases,
 * and premium bought as a gift for another user (gift_user_id, 0 for the user's own).
 */
public class QkIapTableHelper {

    private static final String TABLE = "purchases";

    private static final String KEY_ID = "id";
    private static final String KEY_ITEM_TYPE = "item_type";
    private static final String KEY_JSON = "json";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_GIFT_USER = "gift_user_id";

    /**
     * This selection is joined into every own-purchase query and delete, so gift rows are not
     * mixed into them.
     */
    private static final String OWN = KEY_GIFT_USER + " = 0";

    public void createTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from handing a deleted row's id to a new row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ITEM_TYPE + " TEXT, " + KEY_JSON + " TEXT, " + KEY_SIGNATURE + " TEXT, "
                + KEY_GIFT_USER + " INTEGER DEFAULT 0)");
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * The table once held gift premium alone; since coins came, each row has its item type.
     */
    public void updateTableFromGiftPremium(SQLiteDatabase db) {
        // Rows kept from before this column have a NULL item type, and "= ?" in getPurchases does
        // not match NULL.
        QkTableColumns.addColumn(db, TABLE, KEY_ITEM_TYPE, "TEXT");
    }

    public boolean hasAnyPurchase(SQLiteOpenHelper h) {
        return !query(h, OWN, null).isEmpty();
    }

    public ArrayList<Purchase> getPurchases(SQLiteOpenHelper h, String type) {
        return query(h, OWN + " AND " + KEY_ITEM_TYPE + " = ?", new String[]{type});
    }

    public ArrayList<Purchase> getAllCoinPurchases(SQLiteOpenHelper h) {
        return query(h, OWN, null);
    }

    public void clearPurchase(Purchase p, SQLiteOpenHelper h) {
        // The match uses the purchase's original JSON among own rows only. Every own row with that
        // JSON is removed, and a gift row with the same JSON stays.
        QkTableColumns.delete(h, TABLE, OWN + " AND " + KEY_JSON + " = ?", new String[]{p.getOriginalJson()});
    }

    public void insertPurchase(Purchase p, SQLiteOpenHelper h) {
        insert(0, p, h);
    }

    public boolean hasGift(long userId, SQLiteOpenHelper h) {
        return getGift(userId, h) != null;
    }

    public Purchase getGift(long userId, SQLiteOpenHelper h) {
        // If a user has several gift rows, the first one the query returns is given back.
        // clearGift below removes them all.
        ArrayList<Purchase> gifts = query(h, KEY_GIFT_USER + " = ?", QkTableColumns.args(userId));
        return gifts.isEmpty() ? null : gifts.get(0);
    }

    public void clearGift(long userId, SQLiteOpenHelper h) {
        QkTableColumns.delete(h, TABLE, KEY_GIFT_USER + " = ?", QkTableColumns.args(userId));
    }

    public void insertGift(long userId, Purchase p, SQLiteOpenHelper h) {
        insert(userId, p, h);
    }

    /**
     * A giftUserId of 0 marks the user's own purchase. This is a plain insert, so saving the same
     * purchase twice gives two rows.
     */
    private void insert(long giftUserId, Purchase p, SQLiteOpenHelper h) {
        ContentValues values = new ContentValues();
        values.put(KEY_ITEM_TYPE, p.getItemType());
        values.put(KEY_JSON, p.getOriginalJson());
        values.put(KEY_SIGNATURE, p.getSignature());
        values.put(KEY_GIFT_USER, giftUserId);
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase(DatabaseHandler.SCOPE_WRITE, h);
        try {
            pair.second.insert(TABLE, null, values);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * args may be null when the selection has no placeholders, as OWN alone has none.
     */
    private ArrayList<Purchase> query(SQLiteOpenHelper h, String selection, String[] args) {
        ArrayList<Purchase> purchases = new ArrayList<>();
        for (ContentValues row : QkTableColumns.query(h, TABLE, selection, args, KEY_ID)) {
            purchases.add(new Purchase(row.getAsString(KEY_ITEM_TYPE), row.getAsString(KEY_JSON), row.getAsString(KEY_SIGNATURE)));
        }
        return purchases;
    }
}
