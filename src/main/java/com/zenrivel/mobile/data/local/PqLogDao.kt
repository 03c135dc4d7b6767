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

    @Query("Select * from pq where dirty==:dirty")
    abstract fun getDirtyPqLog(dirty: Boolean = true): Array<PQRecord>

    /**
     * The reps logged on that date, summed over its logs.
     */
    @Query("Select IFNULL(SUM(pq_reps_diff), 0) from pq WHERE date==:date")
    abstract fun countReps(date: String): Int

    @Query("Select COUNT(*) from pq")
    abstract fun countPqLogs(): Int

    /**
     * The log with the latest time, or null when the table is empty.
     */
    @Query("Select * from pq Order By date_ms DESC LIMIT 1")
    abstract fun getLatestPqLog(): PQRecord?

    /**
     * One sum per date, like getPqRepsAndDates.
     */
    @Query("select SUM(pq_reps_diff) from pq GROUP BY date")
    abstract fun getPqRepValues(): MutableList<Int>

    /**
     * The reps of each date summed over its logs, oldest date first.
     */
    @Query("select SUM(pq_reps_diff) AS pq_reps_diff, date from pq GROUP BY date ORDER BY date")
    abstract fun getPqRepsAndDates(): MutableList<PQRepsAndDate>

    /**
     * Removes every log on that date.
     */
    @Query("DELETE  from pq where date==:date")
    abstract fun deletePqLogs(date:String)

    @Query("DELETE from pq where _id==:uuid")
    abstract fun deleteRepLog(uuid: String)

}
