/*
 * Keeps skin rows in table market of the SQLite file skins.db, created by the helper on first
 * open. open() must run before the insert, delete or row-id calls, because db stays null until
 * then; close() closes the helper's database.
 */
package dev.fenbebex.csgoskins.classes;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLFunctions {
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public SQLFunctions(Context context) {
        helper = new SQLiteOpenHelper(context, "skins.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE market (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, color TEXT, image TEXT, "
                        + "price TEXT, date TEXT, link TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public void insertMarketItem(String name, String color, String image, String price, String date, String link) {
        // A name already stored is skipped without error, because name is UNIQUE and the statement
        // uses OR IGNORE; passing NULL for _id lets SQLite assign the row id.
        db.execSQL("INSERT OR IGNORE INTO market VALUES (NULL, ?, ?, ?, ?, ?, ?)",
                new Object[]{name, color, image, price, date, link});
    }

    public void deleteMarketItem(String name) {
        db.delete("market", "name = ?", new String[]{name});
    }

    public long getLastRowId() {
        // Gives the highest _id, or 0 on an empty table; with rows 1, 2 and 4 it returns 4.
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM market", null);
    }
}
