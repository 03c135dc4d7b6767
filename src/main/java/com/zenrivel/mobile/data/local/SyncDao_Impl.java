package com.zenrivel.mobile.data.local;

import android.database.Cursor;

public final class SyncDao_Impl implements ScheduledDayDao {
    private final JsonConverter converters = new JsonConverter();
    private final androidx.room.i_2 database;
    private final androidx.room.b_2<SyncData> syncInsertionAdapter;

    public SyncDao_Impl(androidx.room.i_2 database) {
        this.database = database;
        this.syncInsertionAdapter = new androidx.room.b_2<SyncData>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, SyncData syncData) {
                if (syncData.getSyncId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, syncData.getSyncId());
                }
                // The value is stored as JSON text; a null conversion result binds SQL NULL.
                String json = converters.toJson(syncData.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `sync` (`_id`,`value`) VALUES (?,?)";
            }
        };
    }

    @Override
    public SyncData getAll() {
        // The sync table is read as a single row. An empty table returns null, and with several
        // rows LIMIT 1 without ORDER BY picks none in particular.
        androidx.room.l query = androidx.room.l.n("SELECT * from sync LIMIT 1", 0);
        this.database.b();
        SyncData syncData = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int idIndex = androidx.room.s.b_2.b(cursor, "_id");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            if (cursor.moveToFirst()) {
                syncData = new SyncData(cursor.getString(idIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return syncData;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public long insert(SyncData syncData) {
        this.database.b();
        this.database.c();
        try {
            // u() runs only after a write that did not throw; h() always runs.
            long id = this.syncInsertionAdapter.i(syncData);
            this.database.u();
            return id;
        } finally {
            this.database.h();
        }
    }
}
