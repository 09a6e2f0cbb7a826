package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import x3.i_2;
import x3.j_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InAppDisplayDatabase_Impl extends InAppDisplayDatabase {
  private volatile InAppDisplayDao daoInstance;

  @Override
  protected j_2 createOpenHelper(DatabaseConfiguration config) {
    // Version 3 must match the target of migration2To3, which runs first when an older file is
    // opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(i_2 db) {
        // AUTOINCREMENT never reuses deleted ids, so ordering by id follows insertion order, which
        // the trim by limit relies on.
        db.z("CREATE TABLE IF NOT EXISTS `display` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `campaignHash` TEXT, `clientUuid` TEXT, `clientId` TEXT, `displayTime` INTEGER)");
        db.z("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // When the file is opened, this stored hash is checked against the identity hash passed to
        // RoomOpenHelper.
        db.z("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '740515590e0dd40b293421960d592718')");
      }

      @Override
      public void dropAllTables(i_2 db) {
        db.z("DROP TABLE IF EXISTS `display`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(db);
          }
        }
      }

      @Override
      public void onCreate(i_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(db);
          }
        }
      }

      @Override
      public void onOpen(i_2 db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(db);
          }
        }
      }

      @Override
      public void onPreMigrate(i_2 db) {
        v3.b_2.a(db);
      }

      @Override
      public void onPostMigrate(i_2 db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(i_2 db) {
        final HashMap<String, v3.e_2.a_2> _columnsDisplay = new HashMap<String, v3.e_2.a_2>(5);
        // Each column must match both the table created above and the table produced by the
        // migration. Any mismatch makes opening fail with the Expected/Found message.
        _columnsDisplay.put("id", new v3.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsDisplay.put("campaignHash", new v3.e_2.a_2("campaignHash", "TEXT", false, 0, null, 1));
        _columnsDisplay.put("clientUuid", new v3.e_2.a_2("clientUuid", "TEXT", false, 0, null, 1));
        _columnsDisplay.put("clientId", new v3.e_2.a_2("clientId", "TEXT", false, 0, null, 1));
        _columnsDisplay.put("displayTime", new v3.e_2.a_2("displayTime", "INTEGER", false, 0, null, 1));
        final HashSet<v3.e_2.c_2> _foreignKeysDisplay = new HashSet<v3.e_2.c_2>(0);
        final HashSet<v3.e_2.e_3> _indicesDisplay = new HashSet<v3.e_2.e_3>(0);
        final v3.e_2 _infoDisplay = new v3.e_2("display", _columnsDisplay, _foreignKeysDisplay, _indicesDisplay);
        final v3.e_2 _existingDisplay = v3.e_2.a(db, "display");
        // A file migrated from version 2 passes only if the ALTER added clientId as nullable TEXT.
        if (! _infoDisplay.equals(_existingDisplay)) {
          return new RoomOpenHelper.ValidationResult(false, "display(com.ixlera.sdk.injector.inapp.persistence.storage.display.InAppDisplay).\n"
                  + " Expected:\n" + _infoDisplay + "\n"
                  + " Found:\n" + _existingDisplay);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "740515590e0dd40b293421960d592718", "507be0b6f589efff470e82bf1e742820");
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(config.a)
        .d(config.b)
        .c(_openCallback)
        .b();
    final j_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the display table is watched for change notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "display");
  }

  @Override
  public void clearAllTables() {
    // The delete blocks, so calls from the main thread are refused.
    super.assertNotMainThread();
    final i_2 _db = super.getOpenHelper().o0();
    try {
      super.beginTransaction();
      _db.z("DELETE FROM `display`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs after the transaction has ended, because VACUUM cannot run inside an open
      // transaction.
      _db.q0("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.I0()) {
        _db.z("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(InAppDisplayDao.class, InAppDisplayDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends t3.a_2>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends t3.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends t3.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<t3.b_2> getAutoMigrations(
      Map<Class<? extends t3.a_2>, t3.a_2> autoMigrationSpecs) {
    final List<t3.b_2> _autoMigrations = Arrays.asList(new t3.b_2[0]);
    return _autoMigrations;
  }

  @Override
  public InAppDisplayDao displayDao() {
    // Double-checked locking. The volatile field makes a DAO built in one thread fully visible to
    // other threads.
    if (daoInstance != null) {
      return daoInstance;
    } else {
      synchronized(this) {
        if(daoInstance == null) {
          daoInstance = new InAppDisplayDao_Impl(this);
        }
        return daoInstance;
      }
    }
  }
}
