/*
 * Supplies the concrete Room database behind VariantDatabase. Its open helper creates, validates
 * and drops the single "variants" table at schema version 2. It records the schema identity in
 * room_master_table and forwards create, open and destructive-migration events to any registered
 * callbacks. The invalidation tracker watches the "variants" table. variantDao hands out one
 * lazily created VariantDao_Impl bound to this database.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.variant;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VariantDatabase_Impl extends VariantDatabase {
  // Must be volatile because variantDao reads it outside the lock; another thread then sees either
  // null or a fully built DAO.
  private volatile VariantDao _variantDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version compared with the version stored in the file. Together with the
    // destructive fallback set in VariantDatabase, a version with no migration drops and recreates
    // the table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // campaignHash is the non-null primary key; the other columns accept NULL, and expiration
        // holds an INTEGER timestamp.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `variants` (`campaignHash` TEXT NOT NULL, `clientUuid` TEXT, `variantId` TEXT, `expiration` INTEGER, PRIMARY KEY(`campaignHash`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity string in a fixed row so a later open can check that the file
        // matches this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a36b178fdb95b26350c7a0746f4b3296')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration; callbacks are told after the table is dropped.
        _db.execSQL("DROP TABLE IF EXISTS `variants`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is set before the invalidation tracker starts and before the
        // callbacks run, so both can use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected schema must mirror createAllTables exactly: campaignHash is non-null and at
        // primary key position 1, and the rest are nullable with position 0. If the table read
        // from disk differs, the result fails and carries both descriptions.
        final HashMap<String, TableInfo.Column> _columnsVariants = new HashMap<String, TableInfo.Column>(4);
        _columnsVariants.put("campaignHash", new TableInfo.Column("campaignHash", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVariants.put("clientUuid", new TableInfo.Column("clientUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVariants.put("variantId", new TableInfo.Column("variantId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVariants.put("expiration", new TableInfo.Column("expiration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVariants = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVariants = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVariants = new TableInfo("variants", _columnsVariants, _foreignKeysVariants, _indicesVariants);
        final TableInfo _existingVariants = TableInfo.read(_db, "variants");
        if (! _infoVariants.equals(_existingVariants)) {
          return new RoomOpenHelper.ValidationResult(false, "variants(com.ixlera.sdk.injector.inapp.persistence.storage.variant.VariantContainer).\n"
                  + " Expected:\n" + _infoVariants + "\n"
                  + " Found:\n" + _existingVariants);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a36b178fdb95b26350c7a0746f4b3296", "a5438bf22b5286ef828bf0d6d40d91ab");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow or view tables, so the tracker watches only "variants".
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "variants");
  }

  @Override
  public void clearAllTables() {
    // Must not be called on the main thread. Rows are deleted in a transaction, then the WAL is
    // checkpointed. VACUUM runs only when no transaction, the caller's included, is open and only
    // when write-ahead logging is off.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Rows are removed but the table and its schema remain.
      _db.execSQL("DELETE FROM `variants`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction() && !_db.isWriteAheadLoggingEnabled()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so no automatic migrations are registered; schema changes rely on the
    // destructive fallback.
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
    // Maps the DAO to its required converters, which is an empty list.
    _typeConvertersMap.put(VariantDao.class, VariantDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public VariantDao variantDao() {
    // The fast path skips the lock once the DAO exists, and the second check inside the lock stops
    // two threads from each building one.
    if (_variantDao != null) {
      return _variantDao;
    } else {
      synchronized(this) {
        if(_variantDao == null) {
          _variantDao = new VariantDao_Impl(this);
        }
        return _variantDao;
      }
    }
  }
}
