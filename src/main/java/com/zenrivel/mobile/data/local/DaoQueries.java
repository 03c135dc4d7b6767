/*
 * Lets DAO methods be written as one SQL string plus a row mapper. Reads go through query, which
 * binds arguments, hands the open cursor to a Rows callback and then closes everything; list,
 * first and the column getters are used inside that callback. Writes go through execute, and bind
 * gives reads and writes the same type mapping.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query, insert and update plumbing shared by ProgressDaoImpl, PqDao and PowerPointDao: values are
 * bound as parameters (a boolean as 1 or 0), and each write runs in one Room transaction.
 */
final class DaoQueries {
    /**
     * Maps an open cursor to a result; it runs before the cursor is closed, so it must not keep or
     * return the cursor itself.
     */
    interface Rows<T> {
        T read(Cursor cursor);
    }

    private DaoQueries() {
    }

    /**
     * Bind slots are 1-based, hence i + 1; the cursor is closed and the query released in finally
     * even when the mapper throws.
     */
    static <T> T query(RoomDatabase database, String sql, Rows<T> rows, Object... args) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            bind(query, i + 1, args[i]);
        }
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            return rows.read(cursor);
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Walks the cursor from its start to its end; a result with no rows yields an empty list,
     * never null.
     */
    static <T> List<T> list(Cursor cursor, Rows<T> row) {
        List<T> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(row.read(cursor));
        }
        return list;
    }

    /**
     * Reads only the first row; an empty result gives null.
     */
    static <T> T first(Cursor cursor, Rows<T> row) {
        return cursor.moveToFirst() ? row.read(cursor) : null;
    }

    /**
     * Throws when the result has no column of that name, so SELECT lists and aliases must use
     * these exact names.
     */
    static String string(Cursor cursor, String column) {
        return cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, column));
    }

    static long number(Cursor cursor, String column) {
        return cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, column));
    }

    /**
     * Any nonzero value counts as true, which matches bind's 1 and 0 encoding.
     */
    static boolean flag(Cursor cursor, String column) {
        return number(cursor, column) != 0;
    }

    static void update(RoomDatabase database, String sql, Object... args) {
        execute(database, sql, false, Collections.singletonList(args));
    }

    static long insert(RoomDatabase database, String sql, Object... args) {
        return execute(database, sql, true, Collections.singletonList(args)).get(0);
    }

    /**
     * Runs the statement once per row of arguments; an insert returns the new row ids in order.
     */
    static List<Long> execute(RoomDatabase database, String sql, boolean insert, List<Object[]> rows) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = database.compileStatement(sql);
        List<Long> ids = new ArrayList<>();
        database.beginTransaction();
        try {
            for (Object[] args : rows) {
                // The compiled statement is reused for every row; clearing it keeps a shorter row
                // from inheriting values bound for the previous one.
                statement.clearBindings();
                for (int i = 0; i < args.length; i++) {
                    bind(statement, i + 1, args[i]);
                }
                if (insert) {
                    ids.add(statement.executeInsert());
                } else {
                    statement.executeUpdateDelete();
                }
            }
            // Reached only if every row ran; otherwise endTransaction rolls back all rows. An
            // empty list commits nothing and returns an empty list.
            database.setTransactionSuccessful();
            return ids;
        } finally {
            database.endTransaction();
            try {
                statement.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * One binder serves reads and writes because RoomSQLiteQuery and SupportSQLiteStatement are
     * both SupportSQLiteProgram.
     */
    private static void bind(SupportSQLiteProgram program, int index, Object value) {
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof Boolean) {
            program.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            // Float and Double take this branch before the general Number case, so 2.5f binds as
            // 2.5 instead of the 2 that longValue would give.
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            program.bindLong(index, ((Number) value).longValue());
        } else {
            program.bindString(index, value.toString());
        }
    }
}
