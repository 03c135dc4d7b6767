/*
 * Sets up and manages the app's local SQLite database, with fifteen tables. It creates, checks,
 * clears and drops those tables and hands out one DAO per accessor, built on first use.
 * createOpenHelper connects a RoomOpenHelper delegate whose callbacks do four things: create the
 * tables for a new file, drop them on a destructive migration, enable foreign keys and start the
 * invalidation tracker on open, and compare the schema on disk with the expected TableInfo
 * descriptions. The same fifteen table names are repeated in clearAllTables,
 * createInvalidationTracker, createAllTables, dropAllTables and onValidateSchema, so adding or
 * renaming a table means editing all five. The DAO accessors all lock on this instance and cache
 * each DAO in a volatile field.
 */
package com.zenrivel.mobile.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete subclass whose DAO accessors build each DAO with this database as its argument, so all
 * DAOs share one open helper and one invalidation tracker.
 */
public final class PIDatabase_Impl extends PIDatabase {
  /**
   * Cache for the DAO returned by getDayDao. It is volatile so a thread reading it outside the
   * lock only sees the reference after the constructor has finished.
   */
  private volatile ScheduledDayDao reflectionDao;

  /**
   * Cache for getChallengeDao. It stays null until the first call, which stores a ProgressDaoImpl
   * here.
   */
  private volatile SyncDao dayDao;

  /**
   * Cache for getCatchUpDao. It holds the ChallengeDao_Impl built on the first call.
   */
  private volatile LiveDataDao focusDao;

  /**
   * Cache for getSagePowerDao. It is filled with a PqDao on the first call.
   */
  private volatile PqLogDao challengeDao;

  private volatile GymDao elementDao;

  /**
   * Cache for getScheduledDaySaboteurDao, which holds a PowerPointDao once built.
   */
  private volatile PowerPointsLogDao pqDao;

  private volatile SaboteurDao gymDao;

  private volatile SagePowerDao saboteurDao;

  /**
   * Cache for getCatchUpDataDao. It is the only DAO field whose name matches its declared type.
   */
  private volatile CatchUpDao catchUpDao;

  @Override
  public ScheduledDayDao getDayDao() {
    // Fast path with no lock: once the field is set, every later call returns the same instance
    // without synchronizing.
    if (reflectionDao != null) {
      return reflectionDao;
    } else {
      synchronized(this) {
        // Second null check inside the lock. If two threads both saw null above, the one that
        // enters second finds the instance the first one built and returns it, so the database
        // never holds two DAOs of this kind.
        if(reflectionDao == null) {
          // The DAO gets this database, so its queries run through this database's open helper and
          // transaction methods.
          reflectionDao = new SyncDao_Impl(this);
        }
        return reflectionDao;
      }
    }
  }

  @Override
  public SyncDao getChallengeDao() {
    // Same double-checked pattern as getDayDao, on the same monitor, so this getter and the others
    // briefly block each other only during first construction.
    if (dayDao != null) {
      return dayDao;
    } else {
      synchronized(this) {
        if(dayDao == null) {
          dayDao = new ProgressDaoImpl(this);
        }
        return dayDao;
      }
    }
  }

  @Override
  public LiveDataDao getCatchUpDao() {
    // Double-checked lazy creation. The first caller builds a ChallengeDao_Impl and later callers
    // read the volatile field without locking.
    if (focusDao != null) {
      return focusDao;
    } else {
      synchronized(this) {
        if(focusDao == null) {
          focusDao = new ChallengeDao_Impl(this);
        }
        return focusDao;
      }
    }
  }

  @Override
  public PqLogDao getSagePowerDao() {
    // Double-checked lazy creation of the PqDao returned as the PqLogDao type.
    if (challengeDao != null) {
      return challengeDao;
    } else {
      synchronized(this) {
        if(challengeDao == null) {
          challengeDao = new PqDao(this);
        }
        return challengeDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, the checkpoint and the VACUUM
    // below all block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Foreign-key checks are deferred where supported, otherwise switched off while clearing.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys only lasts for the current transaction, so it is set after
        // beginTransaction. Violations are then checked only at commit, when every table is
        // already empty.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Child tables are deleted before their parents. focus and challenge reference day, and
      // element references reflection. For example, element is emptied at this step, before
      // reflection, and reflection before day.
      _db.execSQL("DELETE FROM `focus`");
      _db.execSQL("DELETE FROM `challenge`");
      _db.execSQL("DELETE FROM `element`");
      _db.execSQL("DELETE FROM `reflection`");
      _db.execSQL("DELETE FROM `day`");
      _db.execSQL("DELETE FROM `schedule`");
      _db.execSQL("DELETE FROM `pq`");
      _db.execSQL("DELETE FROM `power_points`");
      _db.execSQL("DELETE FROM `saboteurs`");
      _db.execSQL("DELETE FROM `powers`");
      _db.execSQL("DELETE FROM `gym`");
      _db.execSQL("DELETE FROM `sync`");
      _db.execSQL("DELETE FROM `catch_ups`");
      _db.execSQL("DELETE FROM `pause_day`");
      _db.execSQL("DELETE FROM `catch_up_data`");
      // Without this mark, endTransaction in the finally block would roll back every DELETE above.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws. In that case the transaction ends without the success mark
      // and none of the tables are cleared.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The checkpoint is run through query, so the returned cursor is closed at once. It writes
      // the write-ahead log back into the main file before VACUUM rebuilds that file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If a caller still has an outer transaction
      // open, the file is left uncompacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or database views exist, so both maps are created empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified only about changes to tables listed here. A table added to
    // createAllTables but left out of this list would change without telling observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "day","focus","challenge","reflection","element","schedule","pq","power_points","saboteurs","powers","gym","sync","catch_ups","pause_day","catch_up_data");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 17 is the schema version. RoomOpenHelper compares it with the version stored in the file to
    // decide whether to create, migrate or just open the database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(17) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // day has a composite key (_id, date). focus, challenge and reflection reference this
        // pair.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `day` (`_id` TEXT NOT NULL, `date` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`_id`, `date`))");
        // focus uses (day_id, date) as both primary key and foreign key, so each day row has at
        // most one focus row. reflection is built the same way.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `focus` (`day_id` TEXT NOT NULL, `date` TEXT NOT NULL, `started_at` INTEGER NOT NULL, `completed_at` INTEGER NOT NULL, `value` TEXT, `dirty` INTEGER NOT NULL, PRIMARY KEY(`day_id`, `date`), FOREIGN KEY(`day_id`, `date`) REFERENCES `day`(`_id`, `date`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // challenge rows have their own key (_id, date) and reference a day, so one day can have
        // many challenges. The index below speeds up lookups by (day_id, date).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `challenge` (`_id` TEXT NOT NULL, `date` TEXT NOT NULL, `day_id` TEXT NOT NULL, `position` INTEGER NOT NULL, `started_at` INTEGER NOT NULL, `completed_at` INTEGER NOT NULL, `value` TEXT, `dirty` INTEGER NOT NULL, PRIMARY KEY(`_id`, `date`), FOREIGN KEY(`day_id`, `date`) REFERENCES `day`(`_id`, `date`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_challenge_day_id_date` ON `challenge` (`day_id`, `date`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `reflection` (`day_id` TEXT NOT NULL, `date` TEXT NOT NULL, `completed_at` INTEGER NOT NULL, `value` TEXT, `dirty` INTEGER NOT NULL, PRIMARY KEY(`day_id`, `date`), FOREIGN KEY(`day_id`, `date`) REFERENCES `day`(`_id`, `date`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // element references reflection rather than day. A reflection row with the same (day_id,
        // date) must therefore exist before an element can be inserted while foreign keys are
        // enforced.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `element` (`_id` TEXT NOT NULL, `date` TEXT NOT NULL, `day_id` TEXT NOT NULL, `step_id` TEXT NOT NULL, `value` TEXT, `user_value` TEXT, `type` TEXT NOT NULL, `dirty` INTEGER NOT NULL, `survey` INTEGER NOT NULL, PRIMARY KEY(`_id`, `date`), FOREIGN KEY(`day_id`, `date`) REFERENCES `reflection`(`day_id`, `date`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_element_day_id_date` ON `element` (`day_id`, `date`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `schedule` (`date` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`date`))");
        // pq is the only table here whose date column may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pq` (`_id` TEXT NOT NULL, `value` TEXT, `date` TEXT, `pq_reps_diff` INTEGER NOT NULL, `date_ms` INTEGER NOT NULL, `pq_charge` REAL NOT NULL, `pq_muscle` REAL NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `power_points` (`_id` TEXT NOT NULL, `value` TEXT, `dirty` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `saboteurs` (`name` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `powers` (`name` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gym` (`_id` INTEGER NOT NULL, `value` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sync` (`_id` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `catch_ups` (`date` TEXT NOT NULL, `target` TEXT NOT NULL, `caught_up_at` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`date`, `target`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pause_day` (`date` TEXT NOT NULL, `next_day` TEXT, PRIMARY KEY(`date`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `catch_up_data` (`_id` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        // room_master_table stores one identity-hash row. On open, RoomOpenHelper compares it with
        // the hash passed to its constructor below, to detect a schema change made without a
        // version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c670b841bac81c320e3d9f4a7c9a511f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the same fifteen tables that createAllTables creates, so a destructive migration
        // can rebuild from scratch.
        _db.execSQL("DROP TABLE IF EXISTS `day`");
        _db.execSQL("DROP TABLE IF EXISTS `focus`");
        _db.execSQL("DROP TABLE IF EXISTS `challenge`");
        _db.execSQL("DROP TABLE IF EXISTS `reflection`");
        _db.execSQL("DROP TABLE IF EXISTS `element`");
        _db.execSQL("DROP TABLE IF EXISTS `schedule`");
        _db.execSQL("DROP TABLE IF EXISTS `pq`");
        _db.execSQL("DROP TABLE IF EXISTS `power_points`");
        _db.execSQL("DROP TABLE IF EXISTS `saboteurs`");
        _db.execSQL("DROP TABLE IF EXISTS `powers`");
        _db.execSQL("DROP TABLE IF EXISTS `gym`");
        _db.execSQL("DROP TABLE IF EXISTS `sync`");
        _db.execSQL("DROP TABLE IF EXISTS `catch_ups`");
        _db.execSQL("DROP TABLE IF EXISTS `pause_day`");
        _db.execSQL("DROP TABLE IF EXISTS `catch_up_data`");
        // mCallbacks is null when no callbacks were registered, so it is checked before the loop.
        // Each callback is told about the destructive migration only after every table is gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a newly created file, passing the same handle to each
        // registered callback in order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open handle in the base class before the tracker and the callbacks use it.
        mDatabase = _db;
        // SQLite turns foreign-key enforcement off by default for each connection, so it is
        // enabled on every open. Without it, the REFERENCES clauses in createAllTables would not
        // be enforced.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker's bookkeeping on this connection, so writes to the tables listed in
        // createInvalidationTracker start notifying observers.
        PIDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step, so migrations work on tables without these triggers
        // attached.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Validation builds an expected TableInfo for each table, in the order of createAllTables,
        // and compares it with what is actually in the file.
        final HashMap<String, TableInfo.Column> _columnsDay = new HashMap<String, TableInfo.Column>(3);
        // The Column arguments are name, type, not-null flag and position in the primary key,
        // where 0 means the column is not part of the key. Here _id is 1 and date is 2, matching
        // PRIMARY KEY(`_id`, `date`), and value is 0 and nullable.
        _columnsDay.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsDay.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
        _columnsDay.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDay = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDay = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDay = new TableInfo("day", _columnsDay, _foreignKeysDay, _indicesDay);
        // TableInfo.read gets the real columns, foreign keys and indices of the table from the
        // open file. equals requires all three to match.
        final TableInfo _existingDay = TableInfo.read(_db, "day");
        // The first mismatch ends validation. The message names the table and its entity class,
        // then prints Expected and Found, so an incorrect column type or key position shows up
        // there.
        if (! _infoDay.equals(_existingDay)) {
          return new RoomOpenHelper.ValidationResult(false, "day(com.zenrivel.mobile.data.local.Day).\n"
                  + " Expected:\n" + _infoDay + "\n"
                  + " Found:\n" + _existingDay);
        }
        final HashMap<String, TableInfo.Column> _columnsFocus = new HashMap<String, TableInfo.Column>(6);
        _columnsFocus.put("day_id", new TableInfo.Column("day_id", "TEXT", true, 1, null, 1));
        _columnsFocus.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
        _columnsFocus.put("started_at", new TableInfo.Column("started_at", "INTEGER", true, 0, null, 1));
        _columnsFocus.put("completed_at", new TableInfo.Column("completed_at", "INTEGER", true, 0, null, 1));
        _columnsFocus.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsFocus.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFocus = new HashSet<TableInfo.ForeignKey>(1);
        // Mirrors the REFERENCES clause: parent table day, both actions NO ACTION, and child
        // columns (day_id, date) mapped in order to parent columns (_id, date).
        _foreignKeysFocus.add(new TableInfo.ForeignKey("day", "NO ACTION", "NO ACTION", Arrays.asList("day_id", "date"), Arrays.asList("_id", "date")));
        final HashSet<TableInfo.Index> _indicesFocus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFocus = new TableInfo("focus", _columnsFocus, _foreignKeysFocus, _indicesFocus);
        final TableInfo _existingFocus = TableInfo.read(_db, "focus");
        if (! _infoFocus.equals(_existingFocus)) {
          return new RoomOpenHelper.ValidationResult(false, "focus(com.zenrivel.mobile.data.local.Focus).\n"
                  + " Expected:\n" + _infoFocus + "\n"
                  + " Found:\n" + _existingFocus);
        }
        final HashMap<String, TableInfo.Column> _columnsChallenge = new HashMap<String, TableInfo.Column>(8);
        _columnsChallenge.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsChallenge.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
        _columnsChallenge.put("day_id", new TableInfo.Column("day_id", "TEXT", true, 0, null, 1));
        _columnsChallenge.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        _columnsChallenge.put("started_at", new TableInfo.Column("started_at", "INTEGER", true, 0, null, 1));
        _columnsChallenge.put("completed_at", new TableInfo.Column("completed_at", "INTEGER", true, 0, null, 1));
        _columnsChallenge.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsChallenge.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChallenge = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChallenge.add(new TableInfo.ForeignKey("day", "NO ACTION", "NO ACTION", Arrays.asList("day_id", "date"), Arrays.asList("_id", "date")));
        final HashSet<TableInfo.Index> _indicesChallenge = new HashSet<TableInfo.Index>(1);
        // A non-unique index on (day_id, date), named exactly as in createAllTables. A differently
        // named index would not match.
        _indicesChallenge.add(new TableInfo.Index("index_challenge_day_id_date", false, Arrays.asList("day_id", "date")));
        final TableInfo _infoChallenge = new TableInfo("challenge", _columnsChallenge, _foreignKeysChallenge, _indicesChallenge);
        final TableInfo _existingChallenge = TableInfo.read(_db, "challenge");
        if (! _infoChallenge.equals(_existingChallenge)) {
          return new RoomOpenHelper.ValidationResult(false, "challenge(com.zenrivel.mobile.data.local.Challenge).\n"
                  + " Expected:\n" + _infoChallenge + "\n"
                  + " Found:\n" + _existingChallenge);
        }
        final HashMap<String, TableInfo.Column> _columnsReflection = new HashMap<String, TableInfo.Column>(5);
        _columnsReflection.put("day_id", new TableInfo.Column("day_id", "TEXT", true, 1, null, 1));
        _columnsReflection.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
        _columnsReflection.put("completed_at", new TableInfo.Column("completed_at", "INTEGER", true, 0, null, 1));
        _columnsReflection.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsReflection.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReflection = new HashSet<TableInfo.ForeignKey>(1);
        // reflection's single foreign key points at day using the same pair of columns as focus.
        _foreignKeysReflection.add(new TableInfo.ForeignKey("day", "NO ACTION", "NO ACTION", Arrays.asList("day_id", "date"), Arrays.asList("_id", "date")));
        final HashSet<TableInfo.Index> _indicesReflection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReflection = new TableInfo("reflection", _columnsReflection, _foreignKeysReflection, _indicesReflection);
        final TableInfo _existingReflection = TableInfo.read(_db, "reflection");
        if (! _infoReflection.equals(_existingReflection)) {
          return new RoomOpenHelper.ValidationResult(false, "reflection(com.zenrivel.mobile.data.local.Reflection).\n"
                  + " Expected:\n" + _infoReflection + "\n"
                  + " Found:\n" + _existingReflection);
        }
        final HashMap<String, TableInfo.Column> _columnsElement = new HashMap<String, TableInfo.Column>(9);
        _columnsElement.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsElement.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
        _columnsElement.put("day_id", new TableInfo.Column("day_id", "TEXT", true, 0, null, 1));
        _columnsElement.put("step_id", new TableInfo.Column("step_id", "TEXT", true, 0, null, 1));
        _columnsElement.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsElement.put("user_value", new TableInfo.Column("user_value", "TEXT", false, 0, null, 1));
        _columnsElement.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsElement.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        _columnsElement.put("survey", new TableInfo.Column("survey", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysElement = new HashSet<TableInfo.ForeignKey>(1);
        // element's foreign key targets reflection(day_id, date), matching the CREATE statement,
        // and not day.
        _foreignKeysElement.add(new TableInfo.ForeignKey("reflection", "NO ACTION", "NO ACTION", Arrays.asList("day_id", "date"), Arrays.asList("day_id", "date")));
        final HashSet<TableInfo.Index> _indicesElement = new HashSet<TableInfo.Index>(1);
        // Like challenge, element expects exactly one non-unique index on (day_id, date).
        _indicesElement.add(new TableInfo.Index("index_element_day_id_date", false, Arrays.asList("day_id", "date")));
        final TableInfo _infoElement = new TableInfo("element", _columnsElement, _foreignKeysElement, _indicesElement);
        final TableInfo _existingElement = TableInfo.read(_db, "element");
        if (! _infoElement.equals(_existingElement)) {
          return new RoomOpenHelper.ValidationResult(false, "element(com.zenrivel.mobile.data.local.Element).\n"
                  + " Expected:\n" + _infoElement + "\n"
                  + " Found:\n" + _existingElement);
        }
        final HashMap<String, TableInfo.Column> _columnsSchedule = new HashMap<String, TableInfo.Column>(2);
        // schedule has a single-column key, so date is position 1 and type is 0.
        _columnsSchedule.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
        _columnsSchedule.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSchedule = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSchedule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSchedule = new TableInfo("schedule", _columnsSchedule, _foreignKeysSchedule, _indicesSchedule);
        final TableInfo _existingSchedule = TableInfo.read(_db, "schedule");
        if (! _infoSchedule.equals(_existingSchedule)) {
          return new RoomOpenHelper.ValidationResult(false, "schedule(com.zenrivel.mobile.data.local.ScheduledDay).\n"
                  + " Expected:\n" + _infoSchedule + "\n"
                  + " Found:\n" + _existingSchedule);
        }
        final HashMap<String, TableInfo.Column> _columnsPq = new HashMap<String, TableInfo.Column>(8);
        _columnsPq.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsPq.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        // The not-null flag here is false, to match the nullable date column in the pq CREATE
        // statement.
        _columnsPq.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsPq.put("pq_reps_diff", new TableInfo.Column("pq_reps_diff", "INTEGER", true, 0, null, 1));
        _columnsPq.put("date_ms", new TableInfo.Column("date_ms", "INTEGER", true, 0, null, 1));
        // The REAL affinity must match the CREATE statement exactly, or validation fails for pq.
        _columnsPq.put("pq_charge", new TableInfo.Column("pq_charge", "REAL", true, 0, null, 1));
        _columnsPq.put("pq_muscle", new TableInfo.Column("pq_muscle", "REAL", true, 0, null, 1));
        _columnsPq.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPq = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPq = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPq = new TableInfo("pq", _columnsPq, _foreignKeysPq, _indicesPq);
        final TableInfo _existingPq = TableInfo.read(_db, "pq");
        if (! _infoPq.equals(_existingPq)) {
          return new RoomOpenHelper.ValidationResult(false, "pq(com.zenrivel.mobile.data.local.PQRecord).\n"
                  + " Expected:\n" + _infoPq + "\n"
                  + " Found:\n" + _existingPq);
        }
        final HashMap<String, TableInfo.Column> _columnsPowerPoints = new HashMap<String, TableInfo.Column>(3);
        _columnsPowerPoints.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsPowerPoints.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsPowerPoints.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPowerPoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPowerPoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPowerPoints = new TableInfo("power_points", _columnsPowerPoints, _foreignKeysPowerPoints, _indicesPowerPoints);
        final TableInfo _existingPowerPoints = TableInfo.read(_db, "power_points");
        if (! _infoPowerPoints.equals(_existingPowerPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "power_points(com.zenrivel.mobile.data.local.PowerPointsRecord).\n"
                  + " Expected:\n" + _infoPowerPoints + "\n"
                  + " Found:\n" + _existingPowerPoints);
        }
        final HashMap<String, TableInfo.Column> _columnsSaboteurs = new HashMap<String, TableInfo.Column>(2);
        // saboteurs and powers are keyed by name, not _id, with a nullable value column.
        _columnsSaboteurs.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
        _columnsSaboteurs.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSaboteurs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSaboteurs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSaboteurs = new TableInfo("saboteurs", _columnsSaboteurs, _foreignKeysSaboteurs, _indicesSaboteurs);
        final TableInfo _existingSaboteurs = TableInfo.read(_db, "saboteurs");
        if (! _infoSaboteurs.equals(_existingSaboteurs)) {
          return new RoomOpenHelper.ValidationResult(false, "saboteurs(com.zenrivel.mobile.data.local.Saboteur).\n"
                  + " Expected:\n" + _infoSaboteurs + "\n"
                  + " Found:\n" + _existingSaboteurs);
        }
        final HashMap<String, TableInfo.Column> _columnsPowers = new HashMap<String, TableInfo.Column>(2);
        _columnsPowers.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
        _columnsPowers.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPowers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPowers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPowers = new TableInfo("powers", _columnsPowers, _foreignKeysPowers, _indicesPowers);
        final TableInfo _existingPowers = TableInfo.read(_db, "powers");
        if (! _infoPowers.equals(_existingPowers)) {
          return new RoomOpenHelper.ValidationResult(false, "powers(com.zenrivel.mobile.data.local.SagePower).\n"
                  + " Expected:\n" + _infoPowers + "\n"
                  + " Found:\n" + _existingPowers);
        }
        final HashMap<String, TableInfo.Column> _columnsGym = new HashMap<String, TableInfo.Column>(2);
        // gym is the only table whose key column has INTEGER affinity.
        _columnsGym.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsGym.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGym = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGym = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGym = new TableInfo("gym", _columnsGym, _foreignKeysGym, _indicesGym);
        final TableInfo _existingGym = TableInfo.read(_db, "gym");
        if (! _infoGym.equals(_existingGym)) {
          return new RoomOpenHelper.ValidationResult(false, "gym(com.zenrivel.mobile.data.local.Gym).\n"
                  + " Expected:\n" + _infoGym + "\n"
                  + " Found:\n" + _existingGym);
        }
        final HashMap<String, TableInfo.Column> _columnsSync = new HashMap<String, TableInfo.Column>(2);
        _columnsSync.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        // sync and catch_up_data are the only tables besides day-linked rows whose value column is
        // not nullable, so this flag is true.
        _columnsSync.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSync = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSync = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSync = new TableInfo("sync", _columnsSync, _foreignKeysSync, _indicesSync);
        final TableInfo _existingSync = TableInfo.read(_db, "sync");
        if (! _infoSync.equals(_existingSync)) {
          return new RoomOpenHelper.ValidationResult(false, "sync(com.zenrivel.mobile.data.local.SyncData).\n"
                  + " Expected:\n" + _infoSync + "\n"
                  + " Found:\n" + _existingSync);
        }
        final HashMap<String, TableInfo.Column> _columnsCatchUps = new HashMap<String, TableInfo.Column>(4);
        _columnsCatchUps.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
        // catch_ups has a composite key, with date at position 1 and target at position 2,
        // matching PRIMARY KEY(`date`, `target`).
        _columnsCatchUps.put("target", new TableInfo.Column("target", "TEXT", true, 2, null, 1));
        _columnsCatchUps.put("caught_up_at", new TableInfo.Column("caught_up_at", "INTEGER", true, 0, null, 1));
        _columnsCatchUps.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatchUps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCatchUps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatchUps = new TableInfo("catch_ups", _columnsCatchUps, _foreignKeysCatchUps, _indicesCatchUps);
        final TableInfo _existingCatchUps = TableInfo.read(_db, "catch_ups");
        if (! _infoCatchUps.equals(_existingCatchUps)) {
          return new RoomOpenHelper.ValidationResult(false, "catch_ups(com.zenrivel.mobile.data.local.CatchUp).\n"
                  + " Expected:\n" + _infoCatchUps + "\n"
                  + " Found:\n" + _existingCatchUps);
        }
        final HashMap<String, TableInfo.Column> _columnsPauseDay = new HashMap<String, TableInfo.Column>(2);
        _columnsPauseDay.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
        // next_day is nullable, so a pause_day row can exist without a following day.
        _columnsPauseDay.put("next_day", new TableInfo.Column("next_day", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPauseDay = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPauseDay = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPauseDay = new TableInfo("pause_day", _columnsPauseDay, _foreignKeysPauseDay, _indicesPauseDay);
        final TableInfo _existingPauseDay = TableInfo.read(_db, "pause_day");
        if (! _infoPauseDay.equals(_existingPauseDay)) {
          return new RoomOpenHelper.ValidationResult(false, "pause_day(com.zenrivel.mobile.data.local.PauseDay).\n"
                  + " Expected:\n" + _infoPauseDay + "\n"
                  + " Found:\n" + _existingPauseDay);
        }
        final HashMap<String, TableInfo.Column> _columnsCatchUpData = new HashMap<String, TableInfo.Column>(2);
        _columnsCatchUpData.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsCatchUpData.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatchUpData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCatchUpData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatchUpData = new TableInfo("catch_up_data", _columnsCatchUpData, _foreignKeysCatchUpData, _indicesCatchUpData);
        final TableInfo _existingCatchUpData = TableInfo.read(_db, "catch_up_data");
        if (! _infoCatchUpData.equals(_existingCatchUpData)) {
          return new RoomOpenHelper.ValidationResult(false, "catch_up_data(com.zenrivel.mobile.data.local.CatchUpData).\n"
                  + " Expected:\n" + _infoCatchUpData + "\n"
                  + " Found:\n" + _existingCatchUpData);
        }
        // Reached only when all fifteen tables matched, and it reports success with no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c670b841bac81c320e3d9f4a7c9a511f", "1564514940c5795f7f539c1cda0237a6");
    // The builder takes the Android context from the Room configuration, then the file name and
    // the RoomOpenHelper callback above.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name)
        .callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory from the configuration builds the helper. The file is opened only when
    // getWritableDatabase or getReadableDatabase is first called, and that call triggers the
    // create, migrate and open callbacks.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public CatchUpDao getCatchUpDataDao() {
    // Double-checked lazy creation of CatchUpDao_Impl, using the same lock as the other accessors.
    if (catchUpDao != null) {
      return catchUpDao;
    } else {
      synchronized(this) {
        if(catchUpDao == null) {
          catchUpDao = new CatchUpDao_Impl(this);
        }
        return catchUpDao;
      }
    }
  }

  @Override
  public GymDao getSaboteurDao() {
    // Double-checked lazy creation of GymDao_Impl, cached in elementDao.
    if (elementDao != null) {
      return elementDao;
    } else {
      synchronized(this) {
        if(elementDao == null) {
          elementDao = new GymDao_Impl(this);
        }
        return elementDao;
      }
    }
  }

  @Override
  public PowerPointsLogDao getScheduledDaySaboteurDao() {
    // Double-checked lazy creation of the PowerPointDao, returned as its PowerPointsLogDao type.
    if (pqDao != null) {
      return pqDao;
    } else {
      synchronized(this) {
        if(pqDao == null) {
          pqDao = new PowerPointDao(this);
        }
        return pqDao;
      }
    }
  }

  @Override
  public SaboteurDao getSaboteurListDao() {
    // Double-checked lazy creation of SaboteurDao_Impl, cached in gymDao.
    if (gymDao != null) {
      return gymDao;
    } else {
      synchronized(this) {
        if(gymDao == null) {
          gymDao = new SaboteurDao_Impl(this);
        }
        return gymDao;
      }
    }
  }

  @Override
  public SagePowerDao getSagePowerListDao() {
    // Double-checked lazy creation of PowerDao_Impl, cached in saboteurDao and returned as
    // SagePowerDao.
    if (saboteurDao != null) {
      return saboteurDao;
    } else {
      synchronized(this) {
        if(saboteurDao == null) {
          saboteurDao = new PowerDao_Impl(this);
        }
        return saboteurDao;
      }
    }
  }
}
