/*
 * Stores one row per created image in a single SQLite table, holding the created file path, a
 * cache path, a master path and an integer contrast. Every public method opens its own database
 * handle and closes it before returning. The read path also cleans up: select drops any row whose
 * files are gone from disk, and the private delete removes the cache file together with the row.
 * insert relies on select and delete so that a created file path has at most one row.
 */
package jp.jalrovel.puriphoto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import jp.jalrovel.puriphoto.free.R;

/**
 * 作成済み画像情報データベースヘルパー
 *
 * 作成済み画像情報を操作するためのユーティリティクラスです。
 *
 */
public class CreatePhotoDBOpenHelper extends SQLiteOpenHelper {
	
	// DBバージョン
	private static final int DB_VERSION = 1;
	
	// テーブル名
	private static final String TABLE_NAME = "PHOTO"; 
	
	// カラム一覧
	private static final String COLUMN_ID = "ID";
	private static final String COLUMN_CREATE_FILE = "CREATE_FILE";
	private static final String COLUMN_CREATE_CASH = "CREATE_CASH";
	private static final String COLUMN_MASTER = "MASTER";
	private static final String COLUMN_CONTRAST = "CONTRAST";
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public CreatePhotoDBOpenHelper(final Context context) {
		super(context, context.getString(R.string.other_db_name), null, DB_VERSION);
	}
	
	/**
	 * テーブルの生成
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// The create statement runs in a transaction; if execSQL throws, setTransactionSuccessful
		// is skipped, so endTransaction rolls back and the error is only printed.
		db.beginTransaction();
		try {
			final StringBuilder sql = new StringBuilder();
			sql.append("create table ");
			sql.append(TABLE_NAME);
			sql.append(" (");
			// Column order matters: select reads rows by index after select *, so ID is 0,
			// CREATE_FILE 1, CREATE_CASH 2, MASTER 3 and CONTRAST 4.
			sql.append(COLUMN_ID).append(" integer primary key autoincrement not null,");
			sql.append(COLUMN_CREATE_FILE).append(" text,");
			sql.append(COLUMN_CREATE_CASH).append(" text,");
			sql.append(COLUMN_MASTER).append(" text,");
			sql.append(COLUMN_CONTRAST).append(" integer");
			sql.append(")");
			db.execSQL(sql.toString());
			
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}
	
	/**
	 * DBアップグレード時実行メソッド
	 * (DBバージョンアップ時)
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int old_version, final int new_version) {
		
	}
	
	/**
	 * 作成済み画像情報の保存
	 * 
	 * @param create_file
	 * @param create_cash
	 * @param master
	 * @param contrast
	 */
	public void insert(final String create_file, final String create_cash,
			final String master, final int contrast) {
		// Any existing row for the same created file is removed first, which also deletes that
		// row's cache file from disk, so the table keeps one row per create_file.
		final DataSet rec = select(create_file);
		if (null != rec) {
			delete(rec);
		}
		
		final SQLiteDatabase db = getWritableDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put(COLUMN_CREATE_FILE, create_file);
			values.put(COLUMN_CREATE_CASH, create_cash);
			values.put(COLUMN_MASTER, master);
			values.put(COLUMN_CONTRAST, contrast);
			db.insert(TABLE_NAME, null, values);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Holds one row's values without its ID; as an inner class it can only be created through an
	 * instance of the helper.
	 */
	public class DataSet {
		public String createFile;
		public String createCash;
		public String master;
		public int contrast;
		
		public DataSet(String file, String cash, String master, int contrast) {
			this.createFile = file;
			this.createCash = cash;
			this.master = master;
			this.contrast = contrast;
		}
	}
	
	/**
	 * 作成済み画像情報の検索
	 * 
	 * @param create_file
	 * @return
	 */
	public DataSet select(final String create_file) {
		DataSet rec = null;
		final SQLiteDatabase db = getReadableDatabase();
		try {
			final String sql = "select * from " + TABLE_NAME + " where " +
					COLUMN_CREATE_FILE + " = ?;";
			// String.valueOf turns a null argument into the text "null", so the query still runs
			// and matches only a row stored with that text.
			final Cursor c = db.rawQuery(sql,
					new String[] { String.valueOf(create_file) });
			// moveToFirst and the count check together yield at most one record; if several rows
			// share the path, the first returned row wins.
			c.moveToFirst();
			if (c.getCount() > 0) {
				rec = new DataSet(c.getString(1), c.getString(2),
						c.getString(3), c.getInt(4));
			}
			c.close();
			
			// A record counts only while all three files exist; otherwise the row and its cache
			// file are deleted here and null is returned, so callers see a stale entry the same as
			// no entry.
			if (null != rec) {
				final File fCreate = new File(rec.createFile);
				final File fCash = new File(rec.createCash);
				final File fMaster = new File(rec.master);
				if (!fCreate.exists() || !fCash.exists() || !fMaster.exists()) {
					delete(rec);
					rec = null;
				}
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.close();
		}
		
		return rec;
	}
	
	/**
	 * 作成済み画像情報削除
	 * 
	 * @param create_file
	 */
	public void delete(final String create_file) {
		// Going through select means a row whose files are already missing is removed inside
		// select, and the second delete here is skipped.
		final DataSet rec = select(create_file);
		if (null != rec) {
			delete(rec);
		}
	}
	
	private void delete(final DataSet rec) {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			// Only the cache file is removed from disk; the created and master files stay. Every
			// row whose CREATE_FILE equals createFile is then deleted.
			final File f = new File(rec.createCash);
			if (f.exists()) {
				f.delete();
			}
			db.delete(TABLE_NAME, COLUMN_CREATE_FILE + " = ?",
					new String[] { rec.createFile });
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * 作成済み画像情報を全て削除
	 */
	public void deleteAll() {
		final SQLiteDatabase db = getWritableDatabase();
		try {
			// A null where clause deletes every row; no files on disk are touched.
			db.delete(TABLE_NAME, null, null);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.close();
		}
	}
	
}
