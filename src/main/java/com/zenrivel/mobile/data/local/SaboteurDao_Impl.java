package com.zenrivel.mobile.data.local;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class SaboteurDao_Impl extends SaboteurDao {
    private final JsonConverter converters = new JsonConverter();
    private final androidx.room.i_2 database;
    private final androidx.room.b_2<Saboteur> saboteurInsertionAdapter;

    public SaboteurDao_Impl(androidx.room.i_2 database) {
        this.database = database;
        this.saboteurInsertionAdapter = new androidx.room.b_2<Saboteur>(database) {
            @Override
            public void g(b.q.a.f_2 supportSQLiteStatement, Saboteur saboteur) {
                if (saboteur.getName() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, saboteur.getName());
                }
                String json = converters.toJson(saboteur.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `saboteurs` (`name`,`value`) VALUES (?,?)";
            }
        };
    }

    @Override
    public Saboteur findByName(String str) {
        // A null argument binds NULL, and name=NULL is never true, so findByName(null) returns
        // null.
        androidx.room.l query = androidx.room.l.n("SELECT * FROM saboteurs WHERE name=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.b();
        Saboteur saboteur = null;
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            // Indices are looked up by column name because SELECT * gives no fixed column order.
            int nameIndex = androidx.room.s.b_2.b(cursor, "name");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            // Only the first matching row is read; no match yields null.
            if (cursor.moveToFirst()) {
                saboteur = new Saboteur(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return saboteur;
        } finally {
            // Runs on both success and exception, so the cursor is closed and w() runs even when
            // building a row throws.
            cursor.close();
            query.w();
        }
    }

    @Override
    public Saboteur[] getAll() {
        androidx.room.l query = androidx.room.l.n("SELECT * FROM saboteurs", 0);
        this.database.b();
        Cursor cursor = androidx.room.s.c_2.b(this.database, query, false, null);
        try {
            int nameIndex = androidx.room.s.b_2.b(cursor, "name");
            int valueIndex = androidx.room.s.b_2.b(cursor, "value");
            // Sized from the row count, so an empty table yields a zero-length array, not null.
            Saboteur saboteur[] = new Saboteur[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                saboteur[i] = new Saboteur(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
                i++;
            }
            return saboteur;
        } finally {
            cursor.close();
            query.w();
        }
    }

    @Override
    public List<Long> insertAll(ArrayList<Saboteur> arrayList) {
        this.database.b();
        this.database.c();
        try {
            // u() is reached only if the whole list was written without throwing; h() runs either
            // way.
            List<Long> ids = this.saboteurInsertionAdapter.j(arrayList);
            this.database.u();
            return ids;
        } finally {
            this.database.h();
        }
    }
}
