/*
 * Implements InAppDisplayDao over one RoomDatabase with prepared statements built once in the
 * constructor and shared by all calls. Each write method wraps its work in a Callable that opens a
 * transaction, runs one statement, marks success and always ends the transaction, so a failure
 * rolls back and reaches the subscriber as an error. The two count queries bind their arguments
 * when the method is called, but they only read the cursor when the Single runs. Trimming with
 * deleteDisplayedInAppAboveLimit and back-filling with updateClientIdInRowsWithUuid act on all
 * rows, not on one campaign.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.ixlera.sdk.injector.inapp.persistence.storage.TimeStampConverter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Completable;

import androidx.room.EmptyResultSetException;
import androidx.room.RxRoom;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InAppDisplayDao_Impl implements InAppDisplayDao {
  private final RoomDatabase database;

  // Builds the INSERT from InAppDisplay getters, with columns bound in the order id, campaignHash,
  // clientUuid, clientId, displayTime; changing the column list means changing the bind indices
  // too.
  private final EntityInsertionAdapter<InAppDisplay> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<InAppDisplay> deleteAdapter;

  private final SharedSQLiteStatement clientIdUpdateStatement;

  private final SharedSQLiteStatement deleteOldStatement;

  public InAppDisplayDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<InAppDisplay>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) maps an unset id of 0 to NULL, so AUTOINCREMENT picks a new key; a nonzero
        // id is inserted as given, and OR ABORT fails the insert if that id already exists.
        return "INSERT OR ABORT INTO `display` (`id`,`campaignHash`,`clientUuid`,`clientId`,`displayTime`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, InAppDisplay value) {
        statement.bindLong(1, value.getId());
        if (value.getCampaignHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getCampaignHash());
        }
        if (value.getClientUuid() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getClientUuid());
        }
        if (value.getClientId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getClientId());
        }
        final Long _tmp;
        // The Date goes through the same converter used elsewhere in the storage package, so count
        // queries must pass window bounds in the units it produces.
        _tmp = TimeStampConverter.toTimestamp(value.getDisplayTime());
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<InAppDisplay>(database) {
      @Override
      public String createQuery() {
        // Only the primary key is bound, so the entity passed to deleteDisplayedInApp must carry
        // the id the row was stored with; an id of 0 matches no row.
        return "DELETE FROM `display` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, InAppDisplay value) {
        statement.bindLong(1, value.getId());
      }
    };
    this.clientIdUpdateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Parameter 1 is the new clientId and parameter 2 is the uuid filter, which is the reverse
        // of the method's argument order.
        final String _query = "UPDATE DISPLAY SET clientId = ? WHERE clientUuid = ?";
        return _query;
      }
    };
    this.deleteOldStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Keeps the rows with the highest ids and deletes the rest. With limit 100 and ids 1 to
        // 130, the subquery keeps 31 to 130 and ids 1 to 30 are removed. Age is judged by id, not
        // displayTime.
        final String _query = "DELETE FROM DISPLAY where id NOT IN (SELECT id from DISPLAY ORDER BY id DESC LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public Completable deleteDisplayedInApp(final InAppDisplay displayedInApp) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // Without setTransactionSuccessful before endTransaction the delete is rolled back, and
        // any exception skips that call.
        database.beginTransaction();
        try {
          deleteAdapter.handle(displayedInApp);
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable deleteDisplayedInAppAboveLimit(final Integer limit) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The shared statement is acquired per call and released in finally after the transaction
        // ends, so later calls can reuse it.
        final SupportSQLiteStatement _stmt = deleteOldStatement.acquire();
        if (limit == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindLong(1, limit);
        }
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
          deleteOldStatement.release(_stmt);
        }
      }
    });
  }

  @Override
  public io.reactivex.Single<Integer> getDisplayCountForCampaign(String clientUuid, String clientId,
      String campaignHash, Long timeWindowStartEpoch) {
    // A row counts if either identifier matches. In SQL a NULL argument never equals anything, so
    // passing a null clientId matches by clientUuid alone. displayTime must be strictly greater:
    // with a start of 1000, a display at 1000 is excluded and one at 1001 is counted.
    final String _sql = "SELECT COUNT(*) FROM DISPLAY WHERE (clientUuid = ? OR clientId = ?) AND campaignHash = ? AND displayTime > ?";
    // Arguments are bound now, when the method is called, so later changes by the caller do not
    // affect the query, and each subscription rereads the database with the same values.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (clientUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientUuid);
    }
    _argIndex = 2;
    if (clientId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientId);
    }
    _argIndex = 3;
    if (campaignHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, campaignHash);
    }
    _argIndex = 4;
    if (timeWindowStartEpoch == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, timeWindowStartEpoch);
    }
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The cursor is closed in finally whether the read succeeds or throws.
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned only when this Callable is garbage-collected, which keeps it
      // usable for repeated subscriptions to the same Single.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public io.reactivex.Single<Integer> getDisplayLifetimeCountForCampaign(String clientUuid, String clientId,
      String campaignHash) {
    // Same matching as the windowed count but with no time bound, so rows with a NULL displayTime
    // are counted here too.
    final String _sql = "SELECT COUNT(*) FROM DISPLAY WHERE (clientUuid = ? OR clientId = ?) AND campaignHash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (clientUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientUuid);
    }
    _argIndex = 2;
    if (clientId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientId);
    }
    _argIndex = 3;
    if (campaignHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, campaignHash);
    }
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Completable insertDisplayedInApp(final InAppDisplay displayedInApp) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        database.beginTransaction();
        try {
          // An insert that fails, such as one with a duplicate nonzero id, throws here, and the
          // transaction is then ended without success.
          insertAdapter.insert(displayedInApp);
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable updateClientIdInRowsWithUuid(final String clientUuid, final String clientId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = clientIdUpdateStatement.acquire();
        int _argIndex = 1;
        if (clientId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientId);
        }
        _argIndex = 2;
        if (clientUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientUuid);
        }
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return null;
        } finally {
          database.endTransaction();
          clientIdUpdateStatement.release(_stmt);
        }
      }
    });
  }

  // This DAO needs no extra type converters at runtime, since TimeStampConverter is called
  // statically.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
