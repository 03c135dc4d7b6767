/*
 * Maps rows of the day, focus, challenge, reflection, element and schedule tables to model objects
 * through one private reader per table. It writes them back with INSERT OR REPLACE or with
 * targeted UPDATEs. Each read goes through DaoQueries.query, using first for single lookups (null
 * when nothing matches) or list for arrays (empty when nothing matches). Each write runs in its
 * own transaction, and list inserts put the whole list in one. Power-point inserts are handed to
 * PowerPointDao.insert, so both classes share one SQL path.
 */
package com.zenrivel.mobile.data.local;

import android.database.Cursor;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a day's progress: the day, focus, challenge, reflection and element tables, the
 * schedule and power_points.
 */
public final class ProgressDaoImpl implements SyncDao {
    private final JsonConverter converters = new JsonConverter();
    private final RoomDatabase database;

    public ProgressDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Reflection and focus rows are keyed here by day_id and date; no _id column is read for them.
     */
    private Reflection reflection(Cursor cursor) {
        return new Reflection(DaoQueries.string(cursor, "day_id"), DaoQueries.string(cursor, "date"),
                DaoQueries.number(cursor, "completed_at"), converters.parseObject(DaoQueries.string(cursor, "value")), DaoQueries.flag(cursor, "dirty"));
    }

    private Focus focus(Cursor cursor) {
        return new Focus(DaoQueries.string(cursor, "day_id"), DaoQueries.string(cursor, "date"), DaoQueries.number(cursor, "started_at"),
                DaoQueries.number(cursor, "completed_at"), converters.parseObject(DaoQueries.string(cursor, "value")), DaoQueries.flag(cursor, "dirty"));
    }

    /**
     * Both dirty and survey are stored as integers and read back as booleans, with nonzero meaning
     * true.
     */
    private Element element(Cursor cursor) {
        return new Element(DaoQueries.string(cursor, "_id"), DaoQueries.string(cursor, "date"), DaoQueries.string(cursor, "day_id"),
                DaoQueries.string(cursor, "step_id"), converters.parseObject(DaoQueries.string(cursor, "value")), DaoQueries.string(cursor, "user_value"),
                DaoQueries.string(cursor, "type"), DaoQueries.flag(cursor, "dirty"), DaoQueries.flag(cursor, "survey"));
    }

    private Day day(Cursor cursor) {
        return new Day(DaoQueries.string(cursor, "_id"), DaoQueries.string(cursor, "date"), converters.parseObject(DaoQueries.string(cursor, "value")));
    }

    /**
     * position is narrowed from long to int; 0 marks the row that getChallenge returns.
     */
    private Challenge challenge(Cursor cursor) {
        return new Challenge(DaoQueries.string(cursor, "_id"), DaoQueries.string(cursor, "date"), DaoQueries.string(cursor, "day_id"),
                (int) DaoQueries.number(cursor, "position"), DaoQueries.number(cursor, "started_at"), DaoQueries.number(cursor, "completed_at"),
                converters.parseObject(DaoQueries.string(cursor, "value")), DaoQueries.flag(cursor, "dirty"));
    }

    private ScheduledDay scheduledDay(Cursor cursor) {
        return new ScheduledDay(DaoQueries.string(cursor, "date"), DaoQueries.string(cursor, "type"));
    }

    @Override
    public Reflection getReflection(String date, String dayId) {
        // The arguments follow the placeholders, dayId then date, not the parameter order; when
        // several rows match, only the first is returned.
        return DaoQueries.query(database, "SELECT * FROM reflection WHERE day_id=? AND date=?", cursor -> DaoQueries.first(cursor, this::reflection), dayId, date);
    }

    @Override
    public Reflection[] getDirtyReflections(boolean dirty) {
        // Passing false returns the rows whose dirty column is 0; if none match, the result is an
        // empty array.
        return DaoQueries.query(database, "SELECT * FROM reflection WHERE dirty=?", cursor -> DaoQueries.list(cursor, this::reflection).toArray(new Reflection[0]), dirty);
    }

    @Override
    public void clearReflectionDirtyFlag(String date, String dayId, boolean dirty) {
        // Writes whatever flag is passed, so the flag is cleared only when false is given.
        DaoQueries.update(database, "UPDATE reflection SET dirty=? WHERE day_id=? AND date=?", dirty, dayId, date);
    }

    @Override
    public void setReflectionDirty(String date, String dayId, boolean dirty) {
        DaoQueries.update(database, "UPDATE reflection SET dirty=? WHERE day_id=? AND date=?", dirty, dayId, date);
    }

    @Override
    public void setReflectionCompleted(String date, String dayId, long completedAt, boolean dirty) {
        // Only updates an existing row; when none matches, nothing is written and no error is
        // raised.
        DaoQueries.update(database, "UPDATE reflection SET completed_at=?, dirty=? WHERE date=? AND day_id=?", completedAt, dirty, date, dayId);
    }

    @Override
    public long insertReflection(Reflection reflection) {
        // A row that conflicts on a unique key is replaced rather than causing a failure; the
        // returned number is the SQLite row id.
        return DaoQueries.insert(database, "INSERT OR REPLACE INTO `reflection` (`day_id`,`date`,`completed_at`,`value`,`dirty`) VALUES (?,?,?,?,?)",
                reflection.getDayId(), reflection.getDate(), reflection.getCompletedAt(), converters.objectToJson(reflection.getValue()), reflection.getDirty());
    }

    @Override
    public Focus getFocus(String date, String dayId) {
        return DaoQueries.query(database, "SELECT * FROM focus WHERE date=? AND day_id=?", cursor -> DaoQueries.first(cursor, this::focus), date, dayId);
    }

    @Override
    public Focus[] getDirtyFocuses(boolean dirty) {
        return DaoQueries.query(database, "SELECT * FROM focus WHERE dirty=?", cursor -> DaoQueries.list(cursor, this::focus).toArray(new Focus[0]), dirty);
    }

    @Override
    public void clearFocusDirtyFlag(String date, String dayId, boolean dirty) {
        DaoQueries.update(database, "UPDATE focus SET dirty=? WHERE date=? AND day_id=?", dirty, date, dayId);
    }

    @Override
    public void setFocusStarted(String date, String dayId, long startedAt, boolean dirty) {
        // Touches only started_at and dirty, leaving completed_at and value as stored.
        DaoQueries.update(database, "UPDATE focus SET started_at=?, dirty=? WHERE date=? AND day_id=?", startedAt, dirty, date, dayId);
    }

    @Override
    public void setFocusCompleted(String date, String dayId, long completedAt, boolean dirty) {
        DaoQueries.update(database, "UPDATE focus SET completed_at=?, dirty=? WHERE date=? AND day_id=?", completedAt, dirty, date, dayId);
    }

    @Override
    public long insertFocus(Focus focus) {
        return DaoQueries.insert(database, "INSERT OR REPLACE INTO `focus` (`day_id`,`date`,`started_at`,`completed_at`,`value`,`dirty`) VALUES (?,?,?,?,?,?)",
                focus.getDayId(), focus.getDate(), focus.getStartedAt(), focus.getCompletedAt(), converters.objectToJson(focus.getValue()), focus.getDirty());
    }

    @Override
    public Element[] getElements(String date, String dayId) {
        // Ordered by _id so that elements come back in the same order on every call.
        return DaoQueries.query(database, "SELECT * FROM element WHERE date=? AND day_id=? ORDER BY _id", cursor -> DaoQueries.list(cursor, this::element).toArray(new Element[0]), date, dayId);
    }

    @Override
    public Element[] getDirtyElements(String date, boolean dirty) {
        // Unlike the other dirty queries, this one is limited to a single date.
        return DaoQueries.query(database, "SELECT * FROM element WHERE date=? AND dirty=?", cursor -> DaoQueries.list(cursor, this::element).toArray(new Element[0]), date, dirty);
    }

    @Override
    public Element[] getAnswers(String date, String stepId) {
        // Matches on step_id, so every element of that step on that date is returned, whatever its
        // day_id.
        return DaoQueries.query(database, "SELECT * FROM element WHERE date=? AND step_id=?", cursor -> DaoQueries.list(cursor, this::element).toArray(new Element[0]), date, stepId);
    }

    @Override
    public void updateElement(String date, String dayId, String value, boolean dirty) {
        // The dayId argument is matched against the _id column, so only rows with that _id on that
        // date change; the new value goes into user_value, not value.
        DaoQueries.update(database, "UPDATE element SET user_value=?, dirty=? WHERE date=? AND _id=?", value, dirty, date, dayId);
    }

    @Override
    public void clearElementsDirtyFlag(String date, String dayId, boolean dirty) {
        // Uses the same row match as updateElement: dayId is compared with _id.
        DaoQueries.update(database, "UPDATE element SET dirty=? WHERE date=? AND _id=?", dirty, date, dayId);
    }

    @Override
    public long insertElement(Element element) {
        // Nine values in the INSERT's column order; the value field is stored as JSON and
        // user_value is stored as given.
        return DaoQueries.insert(database, "INSERT OR REPLACE INTO `element` (`_id`,`date`,`day_id`,`step_id`,`value`,`user_value`,`type`,`dirty`,`survey`) VALUES (?,?,?,?,?,?,?,?,?)",
                element.getId(), element.getDate(), element.getDayId(), element.getStepId(), converters.objectToJson(element.getValue()),
                element.getUserValue(), element.getType(), element.getDirty(), element.getSurvey());
    }

    @Override
    public Day getStepById(String stepId) {
        // Looks up the day table by its _id; returns null when no row has it.
        return DaoQueries.query(database, "SELECT * FROM day WHERE _id=?", cursor -> DaoQueries.first(cursor, this::day), stepId);
    }

    @Override
    public Day getDayRecord(String date) {
        // Uses LIMIT 1 without ORDER BY, so when several day rows share a date, the query does not
        // fix which one is returned.
        return DaoQueries.query(database, "SELECT * FROM day WHERE date=? LIMIT 1", cursor -> DaoQueries.first(cursor, this::day), date);
    }

    @Override
    public Day[] getDayRecords() {
        // Sorted by the stored date values, largest first.
        return DaoQueries.query(database, "SELECT * FROM day ORDER BY date DESC", cursor -> DaoQueries.list(cursor, this::day).toArray(new Day[0]));
    }

    @Override
    public long insertStep(Day step) {
        return DaoQueries.insert(database, "INSERT OR REPLACE INTO `day` (`_id`,`date`,`value`) VALUES (?,?,?)",
                step.getId(), step.getDate(), converters.objectToJson(step.getValue()));
    }

    @Override
    public Challenge[] getDirtyChallenges(boolean dirty) {
        return DaoQueries.query(database, "SELECT * FROM challenge WHERE dirty=?", cursor -> DaoQueries.list(cursor, this::challenge).toArray(new Challenge[0]), dirty);
    }

    @Override
    public void clearChallengeDirtyFlag(String date, String dayId, boolean dirty) {
        // Updates every challenge row of that date and day, whatever its position.
        DaoQueries.update(database, "UPDATE challenge SET dirty=? WHERE date=? AND day_id=?", dirty, date, dayId);
    }

    @Override
    public Challenge getChallenge(String date, String dayId) {
        // Returns only the position-0 challenge, and null if that row is missing even when other
        // positions exist.
        return DaoQueries.query(database, "SELECT * FROM challenge WHERE date=? AND day_id=? AND position=0", cursor -> DaoQueries.first(cursor, this::challenge), date, dayId);
    }

    @Override
    public Challenge[] getChallenges(String date, String dayId) {
        // Returns all positions with no ORDER BY, so the query does not fix their order.
        return DaoQueries.query(database, "SELECT * FROM challenge WHERE date=? AND day_id=?", cursor -> DaoQueries.list(cursor, this::challenge).toArray(new Challenge[0]), date, dayId);
    }

    @Override
    public void setChallengeCompleted(String date, String dayId, long completedAt, boolean dirty) {
        // Like the other challenge updates, this applies to every position for that date and day.
        DaoQueries.update(database, "UPDATE challenge SET completed_at=?, dirty=? WHERE date=? AND day_id=?", completedAt, dirty, date, dayId);
    }

    @Override
    public void setChallengeStarted(String date, String dayId, long startedAt, boolean dirty) {
        DaoQueries.update(database, "UPDATE challenge SET started_at=?, dirty=? WHERE date=? AND day_id=?", startedAt, dirty, date, dayId);
    }

    @Override
    public long insertChallenge(Challenge challenge) {
        return DaoQueries.insert(database, "INSERT OR REPLACE INTO `challenge` (`_id`,`date`,`day_id`,`position`,`started_at`,`completed_at`,`value`,`dirty`) VALUES (?,?,?,?,?,?,?,?)",
                challenge.getId(), challenge.getDate(), challenge.getDayId(), challenge.getPosition(), challenge.getStartedAt(),
                challenge.getCompletedAt(), converters.objectToJson(challenge.getValue()), challenge.getDirty());
    }

    @Override
    public List<Long> insertChallengeLogs(ArrayList<ScheduledDay> logs) {
        // All entries go in one transaction, so a failure rolls back the whole list and ids come
        // back in list order; a conflicting row is replaced.
        List<Object[]> rows = new ArrayList<>();
        for (ScheduledDay log : logs) {
            rows.add(new Object[]{log.getDate(), log.getType()});
        }
        return DaoQueries.execute(database, "INSERT OR REPLACE INTO `schedule` (`date`,`type`) VALUES (?,?)", true, rows);
    }

    @Override
    public ScheduledDay[] getChallengeLogs() {
        // Reads the whole schedule table; an empty table gives an empty array.
        return DaoQueries.query(database, "SELECT * FROM schedule", cursor -> DaoQueries.list(cursor, this::scheduledDay).toArray(new ScheduledDay[0]));
    }

    @Override
    public ScheduledDay getChallengeLog(String date) {
        // Returns the first row for that date, or null.
        return DaoQueries.query(database, "SELECT * FROM schedule WHERE date=?", cursor -> DaoQueries.first(cursor, this::scheduledDay), date);
    }

    @Override
    public List<Long> insertPowerPoints(ArrayList<PowerPointsRecord> powerPoints) {
        // Delegates so that power_points rows written here and by PowerPointDao use the same SQL
        // and JSON conversion.
        return PowerPointDao.insert(database, converters, powerPoints);
    }
}
