/*
 * Static access to one SQLite database shared by the whole process. openDataBase must succeed
 * first: it needs the agent's context, and the other methods use sDataBase without checking it.
 * Every method synchronizes on the class, so calls from different threads run one at a time.
 */
package com.cocos.sdkhub.analytics.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.utils.CALog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The one analytics database: the records waiting for upload (table userEvent) and saved values
 * such as playTime (table info).
 */
public class SQLiteUtil {

  private static final String DB_NAME = "cocos_analytics.db";
  private static final String RECORD_TABLE = "userEvent";
  private static final String INFO_TABLE = "info";
  /**
   * Null until openDataBase succeeds, and set back to null when opening fails.
   */
  private static SQLiteDatabase sDataBase = null;

  public static synchronized void openDataBase() {
    if (isDataBaseOpen()) {
      return;
    }
    Context context = CAAgent.sharedInstance().getContext();
    // Before CAAgent.init there is no context, so the database stays closed and isDataBaseOpen
    // stays false.
    if (context == null) {
      CALog.e("openDataBase, the agent is not inited!");
      return;
    }
    try {
      sDataBase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
      // AUTOINCREMENT makes each new id larger than any used before, so id order is insertion
      // order.
      sDataBase.execSQL("CREATE TABLE IF NOT EXISTS " + RECORD_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
      sDataBase.execSQL("CREATE TABLE IF NOT EXISTS " + INFO_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    } catch (SQLiteException e) {
      CALog.e(e);
      sDataBase = null;
    }
  }

  public static synchronized boolean isDataBaseOpen() {
    return sDataBase != null && sDataBase.isOpen();
  }

  public static synchronized void insertOneRecordToTable(String table, byte[] data) {
    ContentValues values = new ContentValues();
    values.put("data", data);
    sDataBase.insert(table, null, values);
  }

  public static synchronized long queryRecordsCount() {
    return DatabaseUtils.queryNumEntries(sDataBase, RECORD_TABLE);
  }

  /**
   * The count records of lowest id, as id to record text.
   */
  public static synchronized HashMap<Integer, String> queryRecordsByCount(int count) {
    HashMap<Integer, String> records = new HashMap<>();
    // Ascending order with the limit gives the lowest ids, but the HashMap drops that order, so
    // callers sort the keys themselves; blobs are read as UTF-8 text.
    try (Cursor cursor = sDataBase.query(RECORD_TABLE, new String[] {"id", "data"}, null, null, null, null,
        "id ASC", String.valueOf(count))) {
      while (cursor.moveToNext()) {
        records.put(cursor.getInt(0), new String(cursor.getBlob(1), StandardCharsets.UTF_8));
      }
    }
    return records;
  }

  public static synchronized void delRecordsByCount(int id) {
    // Removes only the row with this id; an unknown id deletes nothing.
    sDataBase.delete(RECORD_TABLE, "id = ?", new String[] {String.valueOf(id)});
  }

  /**
   * Keeps the newest max records and deletes the rest.
   */
  public static synchronized void delRecordsByMax(int max) {
    // Example: ids 1 to 105 with max 100 keep 6 to 105; max 0 leaves the subquery empty and
    // deletes every row.
    sDataBase.delete(RECORD_TABLE, "id NOT IN (SELECT id FROM " + RECORD_TABLE + " ORDER BY id DESC LIMIT ?)",
        new String[] {String.valueOf(max)});
  }

  public static synchronized String queryInfoFromTable(String key) {
    try (Cursor cursor = sDataBase.query(INFO_TABLE, new String[] {"value"}, "key = ?", new String[] {key}, null,
        null, null)) {
      // The key is the primary key, so there is at most one row; an absent key gives null.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  public static synchronized void updateInfoToTable(String key, String value) {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);
    // REPLACE on the primary key makes this an upsert: a second write of a key overwrites its
    // value.
    sDataBase.insertWithOnConflict(INFO_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
