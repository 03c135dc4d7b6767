/*
 * Persists saboteur records, each a name with a JSON-encoded value object, in the saboteurs table.
 * insertAll writes a whole list in one transaction through an INSERT OR REPLACE adapter and
 * returns the row ids. findByName and getAll read the records back through the same converter with
 * parseObject, and each read releases its cursor and pooled query in finally.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SaboteurDao_Impl extends SaboteurDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<Saboteur> saboteurInsertionAdapter;

    public SaboteurDao_Impl(RoomDatabase database) {
        this.database = database;
        this.saboteurInsertionAdapter = new EntityInsertionAdapter<Saboteur>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Saboteur saboteur) {
                // Column 1 is the name and column 2 the JSON value; a null name or a null JSON
                // result binds SQL NULL.
                if (saboteur.getName() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, saboteur.getName());
                }
                String json = converters.objectToJson(saboteur.getValue());
                if (json == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, json);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `saboteurs` (`name`,`value`) VALUES (?,?)";
            }
        };
    }

    /**
     * Exact name match: a null argument or an unknown name gives a null result.
     */
    @Override
    public Saboteur findByName(String str) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM saboteurs WHERE name=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        this.database.assertNotSuspendingTransaction();
        Saboteur saboteur = null;
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            if (cursor.moveToFirst()) {
                // moveToFirst maps only the first matching row.
                saboteur = new Saboteur(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
            }
            return saboteur;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Saboteur[] getAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM saboteurs", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            // The array length comes from getCount, so no rows yields a zero-length array, never
            // null.
            Saboteur saboteur[] = new Saboteur[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                saboteur[i] = new Saboteur(cursor.getString(nameIndex), this.converters.parseObject(cursor.getString(valueIndex)));
                i++;
            }
            return saboteur;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * All entries are written in one transaction. If any insert throws, setTransactionSuccessful
     * is never reached and endTransaction rolls back the whole list, so no partial batch remains.
     */
    @Override
    public List<Long> insertAll(ArrayList<Saboteur> arrayList) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The ids come back in the list's iteration order, one per entry; for example, three
            // saboteurs give three ids.
            List<Long> ids = this.saboteurInsertionAdapter.insertAndReturnIdsList(arrayList);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }
}
