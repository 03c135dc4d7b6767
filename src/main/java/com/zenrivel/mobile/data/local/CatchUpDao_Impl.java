/*
 * Stores and reads catch-up records, pause days and a single catch-up data value in a Room
 * database. Each write runs an INSERT OR REPLACE statement from one of three insertion adapters
 * inside its own transaction, so a row that conflicts with an existing one is overwritten rather
 * than rejected. Each read borrows a pooled query, binds its arguments, maps the cursor to an
 * entity and releases both in a finally block. Boolean flags are stored as 1 or 0 and read back as
 * nonzero, and the data value passes through the shared JSON converter in both directions.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class CatchUpDao_Impl implements CatchUpDao {
    private final EntityInsertionAdapter<CatchUp> catchUpInsertionAdapter;
    private final EntityInsertionAdapter<CatchUpData> catchUpDataInsertionAdapter;
    /**
     * Both the insert binding and getCatchUpData use this one object, so writes and reads of the
     * value column go through the same converter.
     */
    private final JsonConverter converters = new JsonConverter();
    /**
     * Compiled once and reused: each removeNotDirtyCatchUp call acquires it, binds the flag and
     * releases it back.
     */
    private final SharedSQLiteStatement deleteDirtyStatement;
    private final RoomDatabase database;
    private final EntityInsertionAdapter<PauseDay> pauseDayInsertionAdapter;

    public CatchUpDao_Impl(RoomDatabase database) {
        this.database = database;
        // Binds a CatchUp to the four placeholders in createQuery's column order (date, target,
        // caught_up_at, dirty), and null strings bind as SQL NULL.
        this.catchUpInsertionAdapter = new EntityInsertionAdapter<CatchUp>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, CatchUp catchUp) {
                if (catchUp.getDate() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, catchUp.getDate());
                }
                if (catchUp.getTarget() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, catchUp.getTarget());
                }
                supportSQLiteStatement.bindLong(3, catchUp.getCaughtUpAt());
                // The boolean is stored as 1 or 0, and findCatchUp and getDirtyCatchUp turn it
                // back with getInt != 0.
                supportSQLiteStatement.bindLong(4, catchUp.getDirty() ? 1 : 0);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `catch_ups` (`date`,`target`,`caught_up_at`,`dirty`) VALUES (?,?,?,?)";
            }
        };
        this.pauseDayInsertionAdapter = new EntityInsertionAdapter<PauseDay>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, PauseDay pauseDay) {
                if (pauseDay.getDate() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, pauseDay.getDate());
                }
                if (pauseDay.getNextDay() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, pauseDay.getNextDay());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `pause_day` (`date`,`next_day`) VALUES (?,?)";
            }
        };
        this.catchUpDataInsertionAdapter = new EntityInsertionAdapter<CatchUpData>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, CatchUpData catchUpData) {
                if (catchUpData.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, catchUpData.getId());
                }
                // The value is serialized before binding, and a null JSON result is stored as SQL
                // NULL; getCatchUpData parses it back with parseObject.
                String json = converters.objectToJson(catchUpData.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `catch_up_data` (`_id`,`value`) VALUES (?,?)";
            }
        };
        // The dirty flag is the only argument and is bound on each call as 1 or 0.
        this.deleteDirtyStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM catch_ups WHERE dirty=?";
            }
        };
    }

    /**
     * Looks up a pause day by exact date and returns null when no row matches. A null argument
     * binds NULL, and date = NULL is never true in SQL, so it always gives null.
     */
    @Override
    public PauseDay findByName(String str) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from pause_day WHERE date=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        // Room's guard against running this blocking query while a suspending transaction is
        // active.
        this.database.assertNotSuspendingTransaction();
        PauseDay pauseDay = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int nextDayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "next_day");
            // moveToFirst is false on an empty result, which leaves pauseDay null; with several
            // matches, only the first row the cursor yields is mapped.
            if (cursor.moveToFirst()) {
                pauseDay = new PauseDay(cursor.getString(dateIndex), cursor.getString(nextDayIndex));
            }
            return pauseDay;
        } finally {
            // Both calls run even if a column lookup throws. Release hands the query back to
            // Room's pool, so it must not be used afterwards.
            cursor.close();
            query.release();
        }
    }

    /**
     * Both date and target must match exactly; a null for either matches nothing, because SQL
     * equality with NULL is never true.
     */
    @Override
    public CatchUp findCatchUp(String str, String str2) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from catch_ups WHERE date=? AND target=?", 2);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        if (str2 == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, str2);
        }
        this.database.assertNotSuspendingTransaction();
        CatchUp catchUp = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int targetIndex = CursorUtil.getColumnIndexOrThrow(cursor, "target");
            int caughtUpAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "caught_up_at");
            int dirtyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dirty");
            // Only the first matching row is mapped: caught_up_at is read as a long and dirty as
            // getInt != 0.
            if (cursor.moveToFirst()) {
                catchUp = new CatchUp(cursor.getString(dateIndex), cursor.getString(targetIndex), cursor.getLong(caughtUpAtIndex), cursor.getInt(dirtyIndex) != 0);
            }
            return catchUp;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public CatchUpData getCatchUpData() {
        // The table is read as a single record: LIMIT 1 returns at most one row, and no argument
        // is bound.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from catch_up_data LIMIT 1 ", 0);
        this.database.assertNotSuspendingTransaction();
        CatchUpData catchUpData = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            if (cursor.moveToFirst()) {
                // The value column is parsed by the same converter that wrote it, and an empty
                // table gives null.
                catchUpData = new CatchUpData(cursor.getString(idIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return catchUpData;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public CatchUp[] getDirtyCatchUp(boolean z) {
        // Returns every row whose dirty flag equals z, so true selects the rows stored with 1.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from catch_ups WHERE dirty=?", 1);
        query.bindLong(1, z ? 1 : 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int targetIndex = CursorUtil.getColumnIndexOrThrow(cursor, "target");
            int caughtUpAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "caught_up_at");
            int dirtyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dirty");
            // The array is sized to the row count before iterating, so an empty result gives a
            // zero-length array rather than null. moveToNext starts from before the first row and
            // fills slots 0 to count-1 in cursor order.
            CatchUp catchUp[] = new CatchUp[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                catchUp[i] = new CatchUp(cursor.getString(dateIndex), cursor.getString(targetIndex), cursor.getLong(caughtUpAtIndex), cursor.getInt(dirtyIndex) != 0);
                i++;
            }
            return catchUp;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void insertCatchUpData(CatchUpData catchUpData) {
        // The insert runs in its own transaction. If the adapter throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the write back.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.catchUpDataInsertionAdapter.insert(catchUpData);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertCatchUp(CatchUp catchUp) {
        // Same pattern as insertCatchUpData: a conflicting row is replaced, and a failure rolls
        // back.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.catchUpInsertionAdapter.insert(catchUp);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes the catch_ups rows whose dirty flag equals z; for example, z=false removes the rows
     * stored with 0.
     */
    @Override
    public void removeNotDirtyCatchUp(boolean z) {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction begins, and it is released in
        // finally after the transaction ends, so the shared statement is returned even when the
        // delete throws.
        SupportSQLiteStatement statement = this.deleteDirtyStatement.acquire();
        statement.bindLong(1, z ? 1 : 0);
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteDirtyStatement.release(statement);
        }
    }

    @Override
    public void clearData() {
        // Empties the catch_up_data table through the DaoQueries helper and leaves catch_ups and
        // pause_day untouched.
        DaoQueries.update(this.database, "DELETE FROM catch_up_data");
    }

    /**
     * Writes a PauseDay to pause_day, not catch_ups, in its own transaction; a conflicting row is
     * replaced.
     */
    @Override
    public void updateCatchUp(PauseDay pauseDay) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.pauseDayInsertionAdapter.insert(pauseDay);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
