package com.zenrivel.mobile.data.local;

import android.database.Cursor;

/**
 * Reads and writes the catch_ups, pause_day and catch_up_data tables.
 */
public final class CatchUpDao_Impl implements CatchUpDao {
    private final androidx.room.b_2<CatchUp> catchUpInsertionAdapter;
    private final androidx.room.b_2<CatchUpData> catchUpDataInsertionAdapter;
    private final JsonConverter converters = new JsonConverter();
    private final androidx.room.p deleteDirtyStatement;
    private final androidx.room.i_2 database;
    private final androidx.room.b_2<PauseDay> pauseDayInsertionAdapter;

    public CatchUpDao_Impl(androidx.room.i_2 database) {
        this.database = database;
        this.catchUpInsertionAdapter = new androidx.room.b_2<CatchUp>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, CatchUp catchUp) {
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
                // SQLite has no boolean type, so dirty is stored as 1 or 0 and read back with
                // getInt(...) != 0.
                supportSQLiteStatement.bindLong(4, catchUp.isDirty() ? 1 : 0);
            }

            @Override
            public String d() {
                // With INSERT OR REPLACE, a row that conflicts on a unique key is replaced instead
                // of failing the insert.
                return "INSERT OR REPLACE INTO `catch_ups` (`date`,`target`,`caught_up_at`,`dirty`) VALUES (?,?,?,?)";
            }
        };
        this.pauseDayInsertionAdapter = new androidx.room.b_2<PauseDay>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, PauseDay pauseDay) {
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
            public String d() {
                return "INSERT OR REPLACE INTO `pause_day` (`date`,`next_day`) VALUES (?,?)";
            }
        };
        this.catchUpDataInsertionAdapter = new androidx.room.b_2<CatchUpData>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, CatchUpData catchUpData) {
                if (catchUpData.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, catchUpData.getId());
                }
                String json = converters.toJson(catchUpData.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `catch_up_data` (`_id`,`value`) VALUES (?,?)";
            }
        };
        this.deleteDirtyStatement = new androidx.room.p(database) {
            @Override
            public String d() {
                return "DELETE FROM catch_ups WHERE dirty=?";
            }
        };
    }

    @Override
    public PauseDay findByName(String str) {
        // Looks up pause_day by date, not by name. A null date binds NULL, never matches, and
        // returns null.
        androidx.room.l query = androidx.room.l.n("SELECT * from pause_day WHERE date=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.b();
        PauseDay pauseDay = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int dateIndex = androidx.room.s.b_2.b(cursor, "date");
            int nextDayIndex = androidx.room.s.b_2.b(cursor, "next_day");
            if (cursor.moveToFirst()) {
                pauseDay = new PauseDay(cursor.getString(dateIndex), cursor.getString(nextDayIndex));
            }
            return pauseDay;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public CatchUp findCatchUp(String str, String str2) {
        // Both date and target must match exactly. A null for either binds NULL, which matches no
        // row.
        androidx.room.l query = androidx.room.l.n("SELECT * from catch_ups WHERE date=? AND target=?", 2);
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
        this.database.b();
        CatchUp catchUp = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int dateIndex = androidx.room.s.b_2.b(cursor, "date");
            int targetIndex = androidx.room.s.b_2.b(cursor, "target");
            int caughtUpAtIndex = androidx.room.s.b_2.b(cursor, "caught_up_at");
            int dirtyIndex = androidx.room.s.b_2.b(cursor, "dirty");
            if (cursor.moveToFirst()) {
                // caught_up_at is read as a long, and dirty is converted back from its 1/0 form.
                catchUp = new CatchUp(cursor.getString(dateIndex), cursor.getString(targetIndex), cursor.getLong(caughtUpAtIndex), cursor.getInt(dirtyIndex) != 0);
            }
            return catchUp;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public CatchUpData getCatchUpData() {
        // Treats catch_up_data as holding one row. With several rows, LIMIT 1 without ORDER BY
        // picks none in particular, and an empty table returns null.
        androidx.room.l query = androidx.room.l.n("SELECT * from catch_up_data LIMIT 1 ", 0);
        this.database.b();
        CatchUpData catchUpData = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int idIndex = androidx.room.s.b_2.b(cursor, "_id");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            if (cursor.moveToFirst()) {
                catchUpData = new CatchUpData(cursor.getString(idIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return catchUpData;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public CatchUp[] getDirtyCatchUp(boolean z) {
        androidx.room.l query = androidx.room.l.n("SELECT * from catch_ups WHERE dirty=?", 1);
        // Uses the same 1/0 encoding the insert adapter writes, so true selects the dirty rows.
        query.bindLong(1, z ? 1 : 0);
        this.database.b();
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int dateIndex = androidx.room.s.b_2.b(cursor, "date");
            int targetIndex = androidx.room.s.b_2.b(cursor, "target");
            int caughtUpAtIndex = androidx.room.s.b_2.b(cursor, "caught_up_at");
            int dirtyIndex = androidx.room.s.b_2.b(cursor, "dirty");
            // Zero matching rows give an empty array, not null.
            CatchUp catchUp[] = new CatchUp[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                catchUp[i] = new CatchUp(cursor.getString(dateIndex), cursor.getString(targetIndex), cursor.getLong(caughtUpAtIndex), cursor.getInt(dirtyIndex) != 0);
                i++;
            }
            return catchUp;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public void insert(CatchUpData catchUpData) {
        this.database.b();
        this.database.c();
        try {
            // u() follows only a write that did not throw; h() runs in the finally either way.
            this.catchUpDataInsertionAdapter.h(catchUpData);
            this.database.u();
        } finally {
            this.database.h();
        }
    }

    @Override
    public void insertCatchUp(CatchUp catchUp) {
        this.database.b();
        this.database.c();
        try {
            this.catchUpInsertionAdapter.h(catchUp);
            this.database.u();
        } finally {
            this.database.h();
        }
    }

    @Override
    public void removeNotDirtyCatchUp(boolean z) {
        this.database.b();
        // The statement is bound before c(), and f(statement) runs in the finally after h(), so it
        // runs even if the delete throws.
        b.q.a.f_2 statement = this.deleteDirtyStatement.a();
        // Deletes the rows whose dirty flag equals z: false removes the clean rows and true
        // removes the dirty ones.
        statement.bindLong(1, z ? 1 : 0);
        this.database.c();
        try {
            statement.executeUpdateDelete();
            this.database.u();
        } finally {
            this.database.h();
            this.deleteDirtyStatement.f(statement);
        }
    }

    @Override
    public void updateCatchUp(PauseDay pauseDay) {
        this.database.b();
        this.database.c();
        try {
            // Writes a PauseDay and replaces any conflicting pause_day row; catch_ups is not
            // touched.
            this.pauseDayInsertionAdapter.h(pauseDay);
            this.database.u();
        } finally {
            this.database.h();
        }
    }
}
