/*
 * Keeps a sync record, an id with a JSON-encoded value object, in the sync table. insert writes it
 * with INSERT OR REPLACE in its own transaction and returns the row id. getAll reads at most one
 * row and returns it, or null when the table is empty.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SyncDao_Impl implements ScheduledDayDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<SyncData> syncInsertionAdapter;

    public SyncDao_Impl(RoomDatabase database) {
        this.database = database;
        this.syncInsertionAdapter = new EntityInsertionAdapter<SyncData>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, SyncData syncData) {
                // A null id or a null JSON result is bound as SQL NULL.
                if (syncData.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, syncData.getId());
                }
                String json = converters.objectToJson(syncData.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `sync` (`_id`,`value`) VALUES (?,?)";
            }
        };
    }

    @Override
    public SyncData getAll() {
        // LIMIT 1 means a single SyncData comes back even if several rows exist, and with no ORDER
        // BY the first row is not fixed.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from sync LIMIT 1", 0);
        this.database.assertNotSuspendingTransaction();
        SyncData syncData = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            if (cursor.moveToFirst()) {
                // The value text is parsed with parseObject, the reverse of objectToJson in the
                // adapter.
                syncData = new SyncData(cursor.getString(idIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return syncData;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public long insert(SyncData syncData) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The row id is returned only after the transaction is marked successful; a throwing
            // insert rolls back.
            long id = this.syncInsertionAdapter.insertAndReturnId(syncData);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }
}
