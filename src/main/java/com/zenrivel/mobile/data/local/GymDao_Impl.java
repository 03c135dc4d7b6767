package com.zenrivel.mobile.data.local;

import android.database.Cursor;

public final class GymDao_Impl implements GymDao {
    private final JsonConverter converters = new JsonConverter();
    private final androidx.room.i_2 database;
    private final androidx.room.b_2<GymRecord> gymInsertionAdapter;

    public GymDao_Impl(androidx.room.i_2 database) {
        this.database = database;
        this.gymInsertionAdapter = new androidx.room.b_2<GymRecord>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, GymRecord gymRecord) {
                // The id binds directly as a long, with no null branch.
                supportSQLiteStatement.bindLong(1, gymRecord.getGymId());
                // Written with arrayToJson and read back in getGym with parseArray, so the two
                // must stay paired.
                String json = converters.arrayToJson(gymRecord.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `gym` (`_id`,`value`) VALUES (?,?)";
            }
        };
    }

    @Override
    public GymRecord getGym() {
        // This is a single-row read, and an empty table gives null.
        androidx.room.l query = androidx.room.l.n("SELECT * from gym LIMIT 1", 0);
        this.database.b();
        GymRecord gymRecord = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int idIndex = androidx.room.s.b_2.b(cursor, "_id");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            if (cursor.moveToFirst()) {
                gymRecord = new GymRecord(cursor.getLong(idIndex), this.converters.parseArray(cursor.getString(valueIndex)));
            }
            return gymRecord;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public long insertGym(GymRecord gymRecord) {
        this.database.b();
        this.database.c();
        try {
            // u() runs only if the write did not throw; h() runs in every case.
            long id = this.gymInsertionAdapter.i(gymRecord);
            this.database.u();
            return id;
        } finally {
            this.database.h();
        }
    }
}
