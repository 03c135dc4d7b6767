/*
 * Exposes one challenge row and one focus row as LiveData that Room re-queries whenever the
 * challenge or focus table changes. Each method binds its arguments into a pooled query once and
 * hands it to a Callable. The tracker runs call() on every refresh, so call() closes only its
 * cursor, and the query is kept for reuse until the Callable is finalized. Stored JSON values are
 * parsed by the shared converter, and dirty is read as getInt != 0.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.lifecycle.LiveData;

import java.util.concurrent.Callable;

public final class ChallengeDao_Impl implements LiveDataDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;

    public ChallengeDao_Impl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public LiveData<Challenge> getChallengeLive(String str, String str2, int i) {
        // date and day_id are compared with LIKE, so % or _ in an argument act as wildcards.
        // position must match exactly, and a null string argument matches no row.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from challenge WHERE date LIKE ? AND day_id LIKE ? AND position = ? LIMIT 1", 3);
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
        query.bindLong(3, (long) i);
        // The false argument means the query is not run inside a transaction, and only changes to
        // the challenge table trigger a refresh.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"challenge"}, false, new Callable<Challenge>() {
            @Override
            protected void finalize() {
                // Released here rather than after call(), because call() may run again on every
                // invalidation and needs the bound query each time.
                query.release();
            }

            @Override
            public Challenge call() {
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int dayIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day_id");
                    int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
                    int startedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "started_at");
                    int completedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "completed_at");
                    int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
                    int dirtyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dirty");
                    Challenge challengeRecord = null;
                    // When no row matches, challengeRecord stays null and the LiveData emits null.
                    if (cursor.moveToFirst()) {
                        challengeRecord = new Challenge(cursor.getString(idIndex), cursor.getString(dateIndex), cursor.getString(dayIdIndex), cursor.getInt(positionIndex), cursor.getLong(startedAtIndex), cursor.getLong(completedAtIndex), converters.parseObject(cursor.getString(valueIndex)), cursor.getInt(dirtyIndex) != 0);
                    }
                    return challengeRecord;
                } finally {
                    // Only the cursor is closed; the query stays bound for the next refresh.
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<Focus> getFocusLive(String str, String str2) {
        // Same lookup as getChallengeLive without the position filter, and refreshed only by
        // changes to the focus table.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from focus WHERE date LIKE ? AND day_id LIKE ? LIMIT 1", 2);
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
        return this.database.getInvalidationTracker().createLiveData(new String[]{"focus"}, false, new Callable<Focus>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public Focus call() {
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    int dayIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "day_id");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int startedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "started_at");
                    int completedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "completed_at");
                    int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
                    int dirtyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dirty");
                    Focus focusRecord = null;
                    if (cursor.moveToFirst()) {
                        // Focus takes day_id before date, the reverse of Challenge's argument
                        // order.
                        focusRecord = new Focus(cursor.getString(dayIdIndex), cursor.getString(dateIndex), cursor.getLong(startedAtIndex), cursor.getLong(completedAtIndex), converters.parseObject(cursor.getString(valueIndex)), cursor.getInt(dirtyIndex) != 0);
                    }
                    return focusRecord;
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
