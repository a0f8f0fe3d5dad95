/*
 * Looks up translated values in SQLite through one shared instance. The first getInstance call
 * fixes the database, and later calls return that same instance without using their argument.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Translation {
    private static SQLiteDatabase sDb = null;
    private static Translation sInstance = null;

    private Translation(SQLiteDatabase db) {
        sDb = db;
    }

    public void closeDB() {
        sDb.close();
    }

    public static synchronized Translation getInstance(SQLiteDatabase db) {
        synchronized (Translation.class) {
            if (sInstance == null) {
                sInstance = new Translation(db);
            }
            return sInstance;
        }
    }

    public String get(String tableName, String colJp, String jp, String colTarget) {
        // Selects colTarget from rows where colJp equals jp and uses only the first row. With no
        // match, jp is returned unchanged.
        Cursor c = sDb.rawQuery(" select " + colTarget + " from   " + tableName + " where  " + colJp + " = ?;", new String[]{String.valueOf(jp)});
        if (c.moveToFirst()) {
            jp = c.getString(0);
        }
        c.close();
        return jp;
    }
}
