/*
 * Implements VariantDao with Room over the table "variants", whose key is campaignHash. The
 * constructor prepares an insert-or-replace adapter, a delete-by-key adapter, an update-by-key
 * adapter and one shared DELETE statement for expired rows. Each write wraps a single adapter or
 * statement call in a transaction inside Completable.fromCallable, so the database is touched only
 * when the Completable is subscribed. Reads bind their arguments into a RoomSQLiteQuery and run it
 * through RxRoom.createSingle. Each cursor row becomes a VariantContainer, and the expiration
 * column is converted between Long and Date through TimeStampConverter.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.variant;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.ixlera.sdk.injector.inapp.persistence.storage.TimeStampConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Single;

import androidx.room.RxRoom;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VariantDao_Impl implements VariantDao {
  // Every adapter and statement is bound to this database, and each write opens its transaction on
  // it.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so storing a container whose campaignHash already exists overwrites
  // that row instead of failing; both saveVariant and insertVariants go through it.
  private final EntityInsertionAdapter<VariantContainer> __insertionAdapterOfVariantContainer;

  private final EntityDeletionOrUpdateAdapter<VariantContainer> __deletionAdapterOfVariantContainer;

  private final EntityDeletionOrUpdateAdapter<VariantContainer> __updateAdapterOfVariantContainer;

  // One compiled statement that is acquired and released around each clearExpiredVariants run, so
  // calls reuse it.
  private final SharedSQLiteStatement __preparedStmtOfClearExpiredVariants;

  public VariantDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVariantContainer = new EntityInsertionAdapter<VariantContainer>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below: 1 is campaignHash, 2 clientUuid, 3
        // variantId and 4 expiration.
        return "INSERT OR REPLACE INTO `variants` (`campaignHash`,`clientUuid`,`variantId`,`expiration`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VariantContainer value) {
        // Null fields are bound as SQL NULL. The table declares campaignHash NOT NULL, though, so
        // a container without a hash cannot be stored.
        if (value.getCampaignHash() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCampaignHash());
        }
        if (value.getClientUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getClientUuid());
        }
        if (value.getVariantId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVariantId());
        }
        // The Date is turned into a Long by TimeStampConverter; a null result is stored as NULL.
        final Long _tmp = TimeStampConverter.toTimestamp(value.getExpiration());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__deletionAdapterOfVariantContainer = new EntityDeletionOrUpdateAdapter<VariantContainer>(__db) {
      @Override
      public String createQuery() {
        // Matches only on the primary key, so the other fields of the passed container have no
        // effect on which row is deleted.
        return "DELETE FROM `variants` WHERE `campaignHash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VariantContainer value) {
        if (value.getCampaignHash() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCampaignHash());
        }
      }
    };
    this.__updateAdapterOfVariantContainer = new EntityDeletionOrUpdateAdapter<VariantContainer>(__db) {
      @Override
      public String createQuery() {
        // Five placeholders: four for SET and a fifth for the WHERE key. Both hash bindings read
        // the same getter, so the key itself never changes. A container whose hash matches no row
        // updates nothing. A constraint violation aborts the statement.
        return "UPDATE OR ABORT `variants` SET `campaignHash` = ?,`clientUuid` = ?,`variantId` = ?,`expiration` = ? WHERE `campaignHash` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VariantContainer value) {
        if (value.getCampaignHash() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCampaignHash());
        }
        if (value.getClientUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getClientUuid());
        }
        if (value.getVariantId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVariantId());
        }
        final Long _tmp = TimeStampConverter.toTimestamp(value.getExpiration());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // Index 5 is the WHERE clause, bound from the same campaignHash as index 1.
        if (value.getCampaignHash() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCampaignHash());
        }
      }
    };
    this.__preparedStmtOfClearExpiredVariants = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict and NULL never compares true, so rows with no expiration are
        // never cleared. For example, with 1000 bound, a row with expiration 999 is deleted and
        // one with 1000 is kept.
        final String _query = "DELETE FROM VARIANTS WHERE expiration < ?";
        return _query;
      }
    };
  }

  @Override
  public Completable clearExpiredVariants(Long expirationTime) {
    return Completable.fromCallable(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearExpiredVariants.acquire();
        int _argIndex = 1;
        // A null time binds NULL, and "expiration < NULL" matches no row, so nothing is deleted.
        if (expirationTime == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, expirationTime);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
          // Releasing in finally returns the statement even when the delete throws, so later calls
          // can acquire it again.
          __preparedStmtOfClearExpiredVariants.release(_stmt);
        }
        return null;
      }
    });
  }

  @Override
  public Completable deleteVariantContainer(VariantContainer variant) {
    return Completable.fromCallable(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfVariantContainer.handle(variant);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Single<List<VariantContainer>> getAllVariants() {
    final String _sql = "SELECT * FROM VARIANTS";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<VariantContainer>>() {
          @Override
          public List<VariantContainer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A missing column throws here, which fails the Single rather than yielding partial
          // rows.
          final int _cursorIndexOfCampaignHash = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignHash");
          final int _cursorIndexOfClientUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "clientUuid");
          final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
          final int _cursorIndexOfExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration");
          // Sized from the cursor's row count so the list does not grow while rows are added.
          final List<VariantContainer> _result = new ArrayList<VariantContainer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpCampaignHash;
            if (_cursor.isNull(_cursorIndexOfCampaignHash)) {
              _tmpCampaignHash = null;
            } else {
              _tmpCampaignHash = _cursor.getString(_cursorIndexOfCampaignHash);
            }
            final String _tmpClientUuid;
            if (_cursor.isNull(_cursorIndexOfClientUuid)) {
              _tmpClientUuid = null;
            } else {
              _tmpClientUuid = _cursor.getString(_cursorIndexOfClientUuid);
            }
            final String _tmpVariantId;
            if (_cursor.isNull(_cursorIndexOfVariantId)) {
              _tmpVariantId = null;
            } else {
              _tmpVariantId = _cursor.getString(_cursorIndexOfVariantId);
            }
            // A NULL expiration column reaches TimeStampConverter.fromTimestamp as a null Long.
            final Date _tmpExpiration;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfExpiration)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfExpiration);
            }
            _tmpExpiration = TimeStampConverter.fromTimestamp(_tmp);
            _result.add(new VariantContainer(_tmpCampaignHash,_tmpClientUuid,_tmpVariantId,_tmpExpiration));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object goes back to Room only when this callable is finalized, not after each
      // run, so the same Single can be subscribed more than once.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Completable insertVariants(List<VariantContainer> containers) {
    return Completable.fromCallable(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfVariantContainer.insert(containers);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Completable saveVariant(VariantContainer variant) {
    return Completable.fromCallable(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfVariantContainer.insert(variant);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return null;
      }
    });
  }

  @Override
  public Single<List<VariantContainer>> searchForVariant(String clientUuid,
      String campaignHash) {
    final String _sql = "SELECT * FROM VARIANTS WHERE clientUuid = ? AND campaignHash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (clientUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientUuid);
    }
    _argIndex = 2;
    if (campaignHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, campaignHash);
    }
    return RxRoom.createSingle(new Callable<List<VariantContainer>>() {
          @Override
          public List<VariantContainer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCampaignHash = CursorUtil.getColumnIndexOrThrow(_cursor, "campaignHash");
          final int _cursorIndexOfClientUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "clientUuid");
          final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
          final int _cursorIndexOfExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration");
          final List<VariantContainer> _result = new ArrayList<VariantContainer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpCampaignHash;
            if (_cursor.isNull(_cursorIndexOfCampaignHash)) {
              _tmpCampaignHash = null;
            } else {
              _tmpCampaignHash = _cursor.getString(_cursorIndexOfCampaignHash);
            }
            final String _tmpClientUuid;
            if (_cursor.isNull(_cursorIndexOfClientUuid)) {
              _tmpClientUuid = null;
            } else {
              _tmpClientUuid = _cursor.getString(_cursorIndexOfClientUuid);
            }
            final String _tmpVariantId;
            if (_cursor.isNull(_cursorIndexOfVariantId)) {
              _tmpVariantId = null;
            } else {
              _tmpVariantId = _cursor.getString(_cursorIndexOfVariantId);
            }
            final Date _tmpExpiration;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfExpiration)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfExpiration);
            }
            _tmpExpiration = TimeStampConverter.fromTimestamp(_tmp);
            _result.add(new VariantContainer(_tmpCampaignHash,_tmpClientUuid,_tmpVariantId,_tmpExpiration));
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
  public Completable updateVariantContainer(VariantContainer variant) {
    return Completable.fromCallable(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfVariantContainer.handle(variant);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        return null;
      }
    });
  }

  // Returns an empty list, so the database has to supply no converter instances for this DAO;
  // TimeStampConverter is called statically.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
