/*
 * Installs the SQLite file bundled in assets as the app database and opens it read-only. The
 * constructor lets SQLiteOpenHelper create the database file, closes it, then overwrites that file
 * with the asset copy, so every new helper replaces the stored data. openDb then opens the copied
 * file directly.
 */
package jp.co.telvonia.yurekuru.android.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final Context mContext;
	private SQLiteDatabase mDatabase;
	private final File mDatabasePath;
	private static final String sDbNameSrc = "yurekurudb.sqlite";
	private static final String sDbName = "mydb";
	private static final int sVersion = 13;


	public DatabaseHelper(Context context) {
		super(context, sDbName, null, sVersion);
		mContext = context;
		mDatabasePath = context.getDatabasePath(sDbName);
		initDb();
	}

	public SQLiteDatabase openDb() throws SQLException {
		mDatabase = SQLiteDatabase.openDatabase(mDatabasePath.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		return mDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// DB作成は初回起動時のみ呼び出される
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void initDb() {
		// assetsフォルダからDBを登録する

		getReadableDatabase();
		// Closing first keeps the helper's own connection from holding the file that the copy
		// overwrites.
		close();

		try {
			copyFromAssets();
		} catch (IOException e) {
			// A failed copy is only logged, and the helper keeps whatever file getReadableDatabase
			// left behind.
			Log.e("initDB failed", e.toString());
		}
	}

	private void copyFromAssets() throws IOException {
		InputStream is = null;
		OutputStream os = null;

		is = mContext.getAssets().open(sDbNameSrc);
		try {
			os = new FileOutputStream(mDatabasePath.getPath());

			byte[] buf = new byte[1024];
			int length;
			while ((length = is.read(buf)) > 0) {
				os.write(buf, 0, length);
			}

			os.flush();
		} finally {
			if (os != null) {
				os.close();
			}

			is.close();
		}
	}
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // O_MR1 is API 27, so write-ahead logging is turned off only on API 28 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            db.disableWriteAheadLogging();
        }
    }
	@Override
	public synchronized void close() {
		// mDatabase is set only by openDb, so this handle is separate from the one
		// SQLiteOpenHelper manages.
		if (mDatabase != null) {
			mDatabase.close();
		}
		super.close();
	}
}
