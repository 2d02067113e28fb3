/*
 * Keeps the download history in an SQLite table and mirrors it in an in-memory list. Each
 * synchronized mutator opens the database and changes rows. All of them except clearHistory then
 * reload the whole list in id order through readItemList before closing, so the list matches the
 * table after each call; updateItemList does only the reload. Entries are keyed by the pair of
 * restore URL and file path, and a null path counts as its own key.
 */
package com.draberel.download_manager.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryManager extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_FILE_NAME = "history.sqlite";
    private static final String ITEMS_TABLE_NAME = "items";
    private static final String FILEPATH_COLUMN = "filepath";
    private static final String MEDIA_NAME_COLUMN = "media_name";
    private static final String RESTORE_URL_COLUMN = "restore_url";
    private static final String MEDIA_URL_COLUMN = "media_url";
    private static final String TYPE_COLUMN = "type";

    private ArrayList<HistoryItem> itemList = new ArrayList<>();

    public HistoryManager(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // readItemList reads by column index and depends on this order: 1 filepath, 2 media name,
        // 3 media URL, 4 restore URL, 5 type. Adding or moving a column shifts those indexes.
        db.execSQL("CREATE TABLE " + ITEMS_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FILEPATH_COLUMN + " TEXT, "
                + MEDIA_NAME_COLUMN + " TEXT, "
                + MEDIA_URL_COLUMN + " TEXT, "
                + RESTORE_URL_COLUMN + " TEXT, "
                + TYPE_COLUMN + " INTEGER);");

        db.execSQL("CREATE INDEX index1 on " + ITEMS_TABLE_NAME + " (" + RESTORE_URL_COLUMN + ");");
        // Covers the restore URL plus file path lookups used by add and delete.
        db.execSQL("CREATE INDEX index2 on " + ITEMS_TABLE_NAME + " (" + RESTORE_URL_COLUMN + "," + FILEPATH_COLUMN + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public synchronized void addHistoryItem(HistoryItem historyItem) {
        // Items without a restore URL are skipped, because it is half of the lookup key.
        if (historyItem.getRestoreUrl() != null) {
            String where;
            String[] args;
            SQLiteDatabase db = getWritableDatabase();
            // A null path needs "is NULL", because "=?" never matches a NULL column in SQL.
            if (historyItem.getFilePath() == null) {
                where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + " is NULL";
                args = new String[] {historyItem.getRestoreUrl()};
            }
            else {
                where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + "=?";
                args = new String[] {historyItem.getRestoreUrl(), historyItem.getFilePath()};
            }
            int rowCount = recordCount(db, where, args);
            if (rowCount == 0) {
                insertHistoryItem(db, historyItem);
            }
            else {
                // An existing entry keeps its type and path; only the name and media URL are
                // refreshed, on every row matching the key.
                ContentValues cv = new ContentValues();
                cv.put(MEDIA_NAME_COLUMN, historyItem.getMediaName());
                cv.put(MEDIA_URL_COLUMN, historyItem.getMediaUrl());
                db.update(ITEMS_TABLE_NAME, cv, where, args);
            }
            readItemList(db);
            db.close();
        }
    }

    public synchronized void deleteHistoryItem(HistoryItem historyItem) {
        String where;
        String[] args;
        if (historyItem.getFilePath() == null) {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + " is NULL";
            args = new String[] {historyItem.getRestoreUrl()};
        }
        else {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + "=?";
            args = new String[] {historyItem.getRestoreUrl(), historyItem.getFilePath()};
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete(ITEMS_TABLE_NAME, where, args);
        readItemList(db);
        db.close();
    }

    /**
     * Empties the cached list directly instead of reloading it, then deletes all rows and runs
     * VACUUM to shrink the database file.
     */
    public synchronized void clearHistory() {
        itemList.clear();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + ITEMS_TABLE_NAME);
        db.execSQL("VACUUM");
        db.close();
    }

    public synchronized void updateItemList() {
        SQLiteDatabase db = getReadableDatabase();
        readItemList(db);
        db.close();
    }

    /**
     * Returns the live list, which the next mutation clears and refills in place; this getter is
     * not synchronized.
     */
    public ArrayList<HistoryItem> getHistoryItemList() {
        return itemList;
    }





    private void readItemList(SQLiteDatabase db) {
        itemList.clear();
        // ORDER BY id returns entries in insertion order, since the autoincrement id grows with
        // each insert.
        String query = "SELECT * FROM " + ITEMS_TABLE_NAME + " ORDER BY id";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(1);
                String mediaName = cursor.getString(2);
                String mediaUrl = cursor.getString(3);
                String restoreUrl = cursor.getString(4);
                int type = cursor.getInt(5);
                HistoryItem historyItem = new HistoryItem(filePath, mediaName, restoreUrl, mediaUrl, type);
                itemList.add(historyItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Writes all five fields, with the type as its int code, so readItemList can rebuild the item
     * with the int constructor.
     */
    private void insertHistoryItem(SQLiteDatabase db, HistoryItem historyItem) {
        ContentValues cv = new ContentValues();
        cv.put(FILEPATH_COLUMN, historyItem.getFilePath());
        cv.put(MEDIA_NAME_COLUMN, historyItem.getMediaName());
        cv.put(MEDIA_URL_COLUMN, historyItem.getMediaUrl());
        cv.put(RESTORE_URL_COLUMN, historyItem.getRestoreUrl());
        cv.put(TYPE_COLUMN, historyItem.getContentTypeInt());
        db.insert(ITEMS_TABLE_NAME, null, cv);
    }

    /**
     * Counts the rows matching where with the bound args. COUNT(*) returns a single row, and 0 is
     * returned if none is read.
     */
    private int recordCount(SQLiteDatabase db, String where, String[] args) {
        String sql = "SELECT COUNT(*) FROM " + ITEMS_TABLE_NAME;
        if (where != null && !where.isEmpty())
            sql += " WHERE " + where;
        Cursor cursor = db.rawQuery(sql, args);
        int rowCount = 0;
        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(0);
        }
        cursor.close();
        return rowCount;
    }



}
