/*
 * Maps PQRecord objects to and from pq rows, and runs aggregate queries over them: rep sums per
 * date, row counts and the newest log by date_ms.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the pq table (PQ rep logs).
 */
public final class PqDao extends PqLogDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;

    public PqDao(RoomDatabase database) {
        this.database = database;
    }

    /**
     * pq_reps_diff is narrowed to int, and the two float columns are read by index lookup directly
     * rather than through DaoQueries.
     */
    private PQRecord record(Cursor cursor) {
        return new PQRecord(DaoQueries.string(cursor, "_id"), converters.parseObject(DaoQueries.string(cursor, "value")),
                DaoQueries.string(cursor, "date"), (int) DaoQueries.number(cursor, "pq_reps_diff"), DaoQueries.number(cursor, "date_ms"),
                cursor.getFloat(cursor.getColumnIndexOrThrow("pq_charge")), cursor.getFloat(cursor.getColumnIndexOrThrow("pq_muscle")),
                DaoQueries.flag(cursor, "dirty"));
    }

    /**
     * Returns column 0 of the first row, or 0 when the query yields no row.
     */
    private int count(String sql, Object... args) {
        return DaoQueries.query(database, sql, cursor -> cursor.moveToFirst() ? cursor.getInt(0) : 0, args);
    }

    @Override
    public List<Long> insertPqLogs(ArrayList<PQRecord> logs) {
        List<Object[]> rows = new ArrayList<>();
        for (PQRecord log : logs) {
            // The value order must follow the column list of the INSERT. The whole list runs in
            // one transaction, and ids come back in list order.
            rows.add(new Object[]{log.getUuid(), converters.objectToJson(log.getValue()), log.getDate(), log.getPqRepsDiff(),
                    log.getDateMs(), log.getPqCharge(), log.getPqMuscle(), log.getDirty()});
        }
        return DaoQueries.execute(database, "INSERT OR REPLACE INTO `pq` (`_id`,`value`,`date`,`pq_reps_diff`,`date_ms`,`pq_charge`,`pq_muscle`,`dirty`) VALUES (?,?,?,?,?,?,?,?)", true, rows);
    }

    @Override
    public PQRecord[] getDirtyPqLog(boolean dirty) {
        return DaoQueries.query(database, "SELECT * FROM pq WHERE dirty=?", cursor -> DaoQueries.list(cursor, this::record).toArray(new PQRecord[0]), dirty);
    }

    @Override
    public int countReps(String date) {
        // SUM over no rows is NULL, so IFNULL makes a date without logs count as 0.
        return count("SELECT IFNULL(SUM(pq_reps_diff), 0) FROM pq WHERE date=?", date);
    }

    @Override
    public int countPqLogs() {
        return count("SELECT COUNT(*) FROM pq");
    }

    @Override
    public PQRecord getLatestPqLog() {
        // The largest date_ms wins; an empty table gives null.
        return DaoQueries.query(database, "SELECT * FROM pq ORDER BY date_ms DESC LIMIT 1", cursor -> DaoQueries.first(cursor, this::record));
    }

    @Override
    public List<Integer> getPqRepValues() {
        // Gives one sum per distinct date; with no ORDER BY, the query does not fix the order of
        // the list.
        return DaoQueries.query(database, "SELECT SUM(pq_reps_diff) FROM pq GROUP BY date", cursor -> DaoQueries.list(cursor, c -> c.getInt(0)));
    }

    @Override
    public List<PQRepsAndDate> getPqRepsAndDates() {
        // The sum is aliased pq_reps_diff so that the mapper's column-name lookup finds it; dates
        // are sorted as stored values.
        return DaoQueries.query(database, "SELECT SUM(pq_reps_diff) AS pq_reps_diff, date FROM pq GROUP BY date ORDER BY date",
                cursor -> DaoQueries.list(cursor, c -> new PQRepsAndDate((int) DaoQueries.number(c, "pq_reps_diff"), DaoQueries.string(c, "date"))));
    }

    @Override
    public void deletePqLogs(String date) {
        // Removes every log of that date at once, whereas deleteRepLog removes a single row by
        // _id.
        DaoQueries.update(database, "DELETE FROM pq WHERE date=?", date);
    }

    @Override
    public void deleteRepLog(String uuid) {
        DaoQueries.update(database, "DELETE FROM pq WHERE _id=?", uuid);
    }
}
