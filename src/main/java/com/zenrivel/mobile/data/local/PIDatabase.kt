/*
 * Room database at schema version 17 with fifteen entity tables, storing their JsonObject and
 * JsonArray fields through JsonConverter. Room generates the DAO behind each abstract getter. The
 * return type, not the getter's name, decides which DAO a caller gets; for example, getCatchUpDao
 * returns LiveDataDao.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [SagePower::class,
        Saboteur::class, CatchUp::class, Challenge::class, Day::class, CatchUpData::class,
        Focus::class, Reflection::class, Element::class, ScheduledDay::class, PQRecord::class,
        PowerPointsRecord::class, Gym::class, SyncData::class, PauseDay::class],
    version = 17,
)
@TypeConverters(JsonConverter::class)
abstract class PIDatabase : RoomDatabase() {

    abstract fun getSagePowerListDao(): SagePowerDao
    abstract fun getSagePowerDao(): PqLogDao
    abstract fun getSaboteurListDao(): SaboteurDao
    abstract fun getSaboteurDao(): GymDao
    abstract fun getCatchUpDao(): LiveDataDao
    abstract fun getChallengeDao(): SyncDao
    abstract fun getDayDao(): ScheduledDayDao
    abstract fun getCatchUpDataDao(): com.zenrivel.mobile.data.local.CatchUpDao
    abstract fun getScheduledDaySaboteurDao(): PowerPointsLogDao
}
