/*
 * Saves and loads a single gym record whose value list is stored as JSON text in the gym table.
 * insertGym writes through an INSERT OR REPLACE adapter in its own transaction and returns the row
 * id. getGym reads at most one row and parses the list back with parseArray.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class GymDao_Impl implements GymDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<Gym> gymInsertionAdapter;

    public GymDao_Impl(RoomDatabase database) {
        this.database = database;
        this.gymInsertionAdapter = new EntityInsertionAdapter<Gym>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Gym gymRecord) {
                // The id is a primitive long, so it is bound directly with no null case.
                supportSQLiteStatement.bindLong(1, gymRecord.getId());
                // Uses arrayToJson, which matches the parseArray call in getGym; a null result is
                // stored as SQL NULL.
                String json = converters.arrayToJson(gymRecord.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `gym` (`_id`,`value`) VALUES (?,?)";
            }
        };
    }

    @Override
    public Gym getGym() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from gym LIMIT 1", 0);
        this.database.assertNotSuspendingTransaction();
        Gym gymRecord = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            // An empty table leaves the result null.
            if (cursor.moveToFirst()) {
                gymRecord = new Gym(cursor.getLong(idIndex), this.converters.parseArray(cursor.getString(valueIndex)));
            }
            return gymRecord;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public long insertGym(Gym gymRecord) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The id from the adapter is returned only after setTransactionSuccessful. If the
            // insert throws, the transaction rolls back and nothing is returned.
            long id = this.gymInsertionAdapter.insertAndReturnId(gymRecord);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }
}
