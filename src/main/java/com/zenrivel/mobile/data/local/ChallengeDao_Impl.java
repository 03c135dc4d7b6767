package com.zenrivel.mobile.data.local;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.concurrent.Callable;

public final class ChallengeDao_Impl implements LiveDataDao {
    private final JsonConverter converters = new JsonConverter();
    private final androidx.room.i_2 database;

    public ChallengeDao_Impl(androidx.room.i_2 database) {
        this.database = database;
    }

    @Override
    public LiveData<ChallengeRecord> getChallengeLive(String str, String str2, int i) {
        // LIKE, not =: any % or _ in date or day_id acts as a wildcard, and SQLite's LIKE ignores
        // ASCII case by default. Position must match exactly.
        final androidx.room.l query = androidx.room.l.n("SELECT * from challenge WHERE date LIKE ? AND day_id LIKE ? AND position = ? LIMIT 1", 3);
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
        return this.database.j().d(new String[]{"challenge"}, false, new Callable<ChallengeRecord>() {
            @Override
            protected void finalize() {
                query.w();
            }

            @Override
            public ChallengeRecord call() {
                Cursor cursor = androidx.room.s.c_2.b(database, query, false, null);
                try {
                    int idIndex = androidx.room.s.b_2.b(cursor, "_id");
                    int dateIndex = androidx.room.s.b_2.b(cursor, "date");
                    int dayIdIndex = androidx.room.s.b_2.b(cursor, "day_id");
                    int positionIndex = androidx.room.s.b_2.b(cursor, "position");
                    int startedAtIndex = androidx.room.s.b_2.b(cursor, "started_at");
                    int completedAtIndex = androidx.room.s.b_2.b(cursor, "completed_at");
                    int valueIndex = androidx.room.s.b_2.b(cursor, "value");
                    int dirtyIndex = androidx.room.s.b_2.b(cursor, "dirty");
                    ChallengeRecord challengeRecord = null;
                    // No matching row makes call() return null.
                    if (cursor.moveToFirst()) {
                        challengeRecord = new ChallengeRecord(cursor.getString(idIndex), cursor.getString(dateIndex), cursor.getString(dayIdIndex), cursor.getInt(positionIndex), cursor.getLong(startedAtIndex), cursor.getLong(completedAtIndex), converters.parseObject(cursor.getString(valueIndex)), cursor.getInt(dirtyIndex) != 0);
                    }
                    return challengeRecord;
                } finally {
                    // Only the cursor is closed here; the query stays bound for later calls.
                    cursor.close();
                }
            }
        });
    }

    @Override
    public LiveData<FocusRecord> getFocusLive(String str, String str2) {
        // Uses the same LIKE matching on date and day_id as getChallengeLive, without the position
        // filter.
        final androidx.room.l query = androidx.room.l.n("SELECT * from focus WHERE date LIKE ? AND day_id LIKE ? LIMIT 1", 2);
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
        return this.database.j().d(new String[]{"focus"}, false, new Callable<FocusRecord>() {
            @Override
            protected void finalize() {
                query.w();
            }

            @Override
            public FocusRecord call() {
                Cursor cursor = androidx.room.s.c_2.b(database, query, false, null);
                try {
                    int dayIdIndex = androidx.room.s.b_2.b(cursor, "day_id");
                    int dateIndex = androidx.room.s.b_2.b(cursor, "date");
                    int startedAtIndex = androidx.room.s.b_2.b(cursor, "started_at");
                    int completedAtIndex = androidx.room.s.b_2.b(cursor, "completed_at");
                    int valueIndex = androidx.room.s.b_2.b(cursor, "value");
                    int dirtyIndex = androidx.room.s.b_2.b(cursor, "dirty");
                    FocusRecord focusRecord = null;
                    if (cursor.moveToFirst()) {
                        focusRecord = new FocusRecord(cursor.getString(dayIdIndex), cursor.getString(dateIndex), cursor.getLong(startedAtIndex), cursor.getLong(completedAtIndex), converters.parseObject(cursor.getString(valueIndex)), cursor.getInt(dirtyIndex) != 0);
                    }
                    return focusRecord;
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
