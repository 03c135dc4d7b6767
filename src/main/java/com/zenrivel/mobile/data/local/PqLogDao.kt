package com.zenrivel.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class PqLogDao {
    /**
     * Logs with an existing uuid are replaced, not duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPqLogs(logs: ArrayList<PQRecord>): List<Long>

    @Query("Select * from pq_log where dirty==:dirty")
    abstract fun getDirtyPqLog(dirty: Boolean = true): Array<PQRecord>

    @Query("Select COUNT(*) from pq_log WHERE date==:date")
    abstract fun countPqLogsOnDate(date: String): Int

    @Query("Select COUNT(*) from pq_log")
    abstract fun countPqLogs(): Int

    /**
     * Ascending order with LIMIT 1 yields the smallest date string, and null when the table is
     * empty.
     */
    @Query("Select * from pq_log Order By date LIMIT 1")
    abstract fun getLatestPqLog(): PQRecord?

    @Query("select pq_reps_count_diff from pq_log")
    abstract fun getPqRepValues(): MutableList<Int>

    @Query("select pq_reps_count_diff, date from pq_log")
    abstract fun getPqRepsAndDates(): MutableList<PQRepsAndDate>

    /**
     * Removes every log on that date.
     */
    @Query("DELETE  from pq_log where date==:date")
    abstract fun deletePqLogs(date:String)

}
