/*
 * Builds the concrete Room database for the control-group table. createOpenHelper supplies the
 * callbacks that Room runs on open: creating the table at schema version 1, dropping it on a
 * destructive migration, checking that the table on disk matches the expected layout, and setting
 * up change tracking. The remaining overrides hand out one lazily created DAO and wipe the table.
 * They also report that there are no auto-migrations, and that the only converter entry is the
 * DAO's empty list.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InAppGlobalControlGroupsDatabase_Impl extends InAppGlobalControlGroupsDatabase {
  // volatile, so the double-checked locking in inAppGCGDao publishes a fully built DAO to other
  // threads.
  private volatile InAppGlobalControlGroupsDao _inAppGCGDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The composite primary key on (clientUuid, controlGroupUuid) is what lets the DAO's
        // INSERT OR REPLACE overwrite an existing pair. onValidateSchema below must describe the
        // same columns and key order, or validation fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `global_control_groups` (`clientUuid` TEXT NOT NULL, `controlGroupUuid` TEXT NOT NULL, `isInGCG` INTEGER, `expiration` INTEGER, PRIMARY KEY(`clientUuid`, `controlGroupUuid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room checks the hash stored here against the one passed to RoomOpenHelper below when it
        // opens the database, so the two must stay equal.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c76cacb2e751300d933101dd3634df4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs when the builder's destructive fallback drops the data; each registered callback is
        // told after the table is gone.
        db.execSQL("DROP TABLE IF EXISTS `global_control_groups`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The opened database is stored and the invalidation tracker is initialised before any
        // registered callback runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Compares the expected table layout with the one found on disk
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each column is given as name, type, NOT NULL flag and position in the primary key, where
        // 0 means not part of the key. clientUuid is key column 1 and controlGroupUuid key column
        // 2, matching PRIMARY KEY(clientUuid, controlGroupUuid).
        final HashMap<String, TableInfo.Column> _columnsGlobalControlGroups = new HashMap<String, TableInfo.Column>(4);
        _columnsGlobalControlGroups.put("clientUuid", new TableInfo.Column("clientUuid", "TEXT", true, 1, null, 1));
        _columnsGlobalControlGroups.put("controlGroupUuid", new TableInfo.Column("controlGroupUuid", "TEXT", true, 2, null, 1));
        _columnsGlobalControlGroups.put("isInGCG", new TableInfo.Column("isInGCG", "INTEGER", false, 0, null, 1));
        _columnsGlobalControlGroups.put("expiration", new TableInfo.Column("expiration", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGlobalControlGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGlobalControlGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGlobalControlGroups = new TableInfo("global_control_groups", _columnsGlobalControlGroups, _foreignKeysGlobalControlGroups, _indicesGlobalControlGroups);
        final TableInfo _existingGlobalControlGroups = TableInfo.read(db, "global_control_groups");
        // Any difference, such as a missing column or changed nullability, returns a failed result
        // carrying both layouts for the error message.
        if (! _infoGlobalControlGroups.equals(_existingGlobalControlGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "global_control_groups(com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups.InAppGCGStorageInfo).\n"
                  + " Expected:\n" + _infoGlobalControlGroups + "\n"
                  + " Found:\n" + _existingGlobalControlGroups);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7c76cacb2e751300d933101dd3634df4", "543f70bf9888bd94ad588224f72dede5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches only this table; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "global_control_groups");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete, checkpoint and VACUUM below
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `global_control_groups`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // flush the write-ahead log and reclaim space when no transaction is open
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM also needs write-ahead logging to be off; with it on, only the checkpoint above
      // takes effect.
      if (!_db.inTransaction() && !_db.isWriteAheadLoggingEnabled()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public InAppGlobalControlGroupsDao inAppGCGDao() {
    // Fast path without locking once the DAO is built; the synchronized re-check makes concurrent
    // first calls share a single DAO.
    if (_inAppGCGDao != null) {
      return _inAppGCGDao;
    } else {
      synchronized(this) {
        if(_inAppGCGDao == null) {
          _inAppGCGDao = new InAppGlobalControlGroupsDao_Impl(this);
        }
        return _inAppGCGDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations; with the builder in InAppGlobalControlGroupsDatabase, version
    // changes fall back to dropping and recreating the table.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by DAO interface; the empty list means no converter instances need registering for it.
    _typeConvertersMap.put(InAppGlobalControlGroupsDao.class, InAppGlobalControlGroupsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
