/*
 * Maps PowerPointsRecord objects to and from power_points rows, storing each record's value as
 * JSON through JsonConverter.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the power_points table (power-point logs).
 */
public final class PowerPointDao extends PowerPointsLogDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;

    public PowerPointDao(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Static so that ProgressDaoImpl can write this table with the same SQL. The whole list goes
     * in one transaction, and a row that conflicts on a unique key is replaced.
     */
    static List<Long> insert(RoomDatabase database, JsonConverter converters, List<PowerPointsRecord> records) {
        List<Object[]> rows = new ArrayList<>();
        for (PowerPointsRecord record : records) {
            rows.add(new Object[]{record.getUuid(), converters.objectToJson(record.getValue()), record.getDirty()});
        }
        return DaoQueries.execute(database, "INSERT OR REPLACE INTO `power_points` (`_id`,`value`,`dirty`) VALUES (?,?,?)", true, rows);
    }

    @Override
    public List<Long> insertPowerPoints(ArrayList<PowerPointsRecord> powerpoints) {
        return insert(database, converters, powerpoints);
    }

    @Override
    public PowerPointsRecord[] getDirtyPowerPointsLog(boolean dirty) {
        // The flag is bound as 1 or 0; when no row matches, the result is an empty array.
        return DaoQueries.query(database, "SELECT * FROM power_points WHERE dirty=?", cursor -> DaoQueries.list(cursor, this::record).toArray(new PowerPointsRecord[0]), dirty);
    }

    private PowerPointsRecord record(Cursor cursor) {
        // The column names must match what SELECT * returns for power_points.
        return new PowerPointsRecord(DaoQueries.string(cursor, "_id"), converters.parseObject(DaoQueries.string(cursor, "value")), DaoQueries.flag(cursor, "dirty"));
    }

    @Override
    public void deletePowerPoints(String uuid) {
        // An id with no row deletes nothing and raises no error.
        DaoQueries.update(database, "DELETE FROM power_points WHERE _id=?", uuid);
    }
}
