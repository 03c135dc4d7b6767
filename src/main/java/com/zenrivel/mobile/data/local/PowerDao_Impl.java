/*
 * Persists named power records, each a name with a JSON-encoded value object, in the powers table.
 * Inserts use INSERT OR REPLACE inside a transaction and return the row id. findByName reads the
 * first row with an exact name match, and getAll maps every row into an array. Every read borrows
 * a pooled query and releases it with the cursor in a finally block; the value column is converted
 * with objectToJson on write and parseObject on read.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PowerDao_Impl extends SagePowerDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<SagePower> powerInsertionAdapter;

    public PowerDao_Impl(RoomDatabase database) {
        this.database = database;
        this.powerInsertionAdapter = new EntityInsertionAdapter<SagePower>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, SagePower sagePower) {
                // The name binds to column 1 and the value to column 2, matching createQuery;
                // nulls bind as SQL NULL.
                if (sagePower.getName() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, sagePower.getName());
                }
                String json = converters.objectToJson(sagePower.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `powers` (`name`,`value`) VALUES (?,?)";
            }
        };
    }

    /**
     * Exact match on name: a null argument matches no row, so it gives null, as does an unknown
     * name.
     */
    @Override
    public SagePower findByName(String str) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from powers WHERE name=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.assertNotSuspendingTransaction();
        SagePower sagePower = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            if (cursor.moveToFirst()) {
                sagePower = new SagePower(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return sagePower;
        } finally {
            // Runs whether or not the mapping throws, and returns the query to Room's pool.
            cursor.close();
            query.release();
        }
    }

    @Override
    public SagePower[] getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from powers", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            // Sized from getCount before iterating, so an empty table yields a zero-length array;
            // rows fill the slots from index 0 in cursor order.
            SagePower sagePower[] = new SagePower[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                sagePower[i] = new SagePower(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
                i++;
            }
            return sagePower;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public long insert(SagePower sagePower) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the adapter's row id. If the insert throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back.
            long id = this.powerInsertionAdapter.insertAndReturnId(sagePower);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }
}
