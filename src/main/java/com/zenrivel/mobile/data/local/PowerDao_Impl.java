package com.zenrivel.mobile.data.local;

import android.database.Cursor;

public final class PowerDao_Impl extends SagePowerDao {
    private final JsonConverter converters = new JsonConverter();
    private final androidx.room.i_2 database;
    private final androidx.room.b_2<SagePower> powerInsertionAdapter;

    public PowerDao_Impl(androidx.room.i_2 database) {
        this.database = database;
        this.powerInsertionAdapter = new androidx.room.b_2<SagePower>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, SagePower sagePower) {
                if (sagePower.getName() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, sagePower.getName());
                }
                String json = converters.toJson(sagePower.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String d() {
                // Because a conflicting row is replaced, an insert also serves as an update for a
                // row with the same key.
                return "INSERT OR REPLACE INTO `powers` (`name`,`value`) VALUES (?,?)";
            }
        };
    }

    @Override
    public SagePower findByName(String str) {
        // A null name binds NULL, and name=NULL is never true, so no row is found.
        androidx.room.l query = androidx.room.l.n("SELECT * from powers WHERE name=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.b();
        SagePower sagePower = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int nameIndex = androidx.room.s.b_2.b(cursor, "name");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            // Only the first matching row is used; no match gives null.
            if (cursor.moveToFirst()) {
                sagePower = new SagePower(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return sagePower;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public SagePower[] getAll() {
        androidx.room.l query = androidx.room.l.n("SELECT * from powers", 0);
        this.database.b();
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int nameIndex = androidx.room.s.b_2.b(cursor, "name");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            // An empty table gives a zero-length array.
            SagePower sagePower[] = new SagePower[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                sagePower[i] = new SagePower(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
                i++;
            }
            return sagePower;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public long insert(SagePower sagePower) {
        this.database.b();
        this.database.c();
        try {
            // The id is returned only after u(). If the write throws, h() still runs and nothing
            // is returned.
            long id = this.powerInsertionAdapter.i(sagePower);
            this.database.u();
            return id;
        } finally {
            this.database.h();
        }
    }
}
