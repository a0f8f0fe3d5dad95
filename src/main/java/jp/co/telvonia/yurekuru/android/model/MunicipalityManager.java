/*
 * Looks up municipality IDs by exact name in the Municipality table of a caller-supplied SQLite
 * database. closeDB closes that handle for every user of it.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MunicipalityManager {
    private SQLiteDatabase mDb;

    public MunicipalityManager(SQLiteDatabase sqLiteDatabase){
        mDb = sqLiteDatabase;
    }

    public void closeDB(){
        mDb.close();
    }

    public String getIdFromJpName(String japaneseName) {
        Cursor cs = mDb.rawQuery(" select MunicipalityID from   Municipality where  MunicipalityName = ?;" ,
                new String[]{String.valueOf(japaneseName)});
        int id;
        // If no row matches, the result is "-1"; if several match, the first row returned wins.
        if(cs.moveToFirst()){
            id = cs.getInt(0);
        }else{
            id = -1;
        }
        cs.close();
        return String.valueOf(id);
    }

}
