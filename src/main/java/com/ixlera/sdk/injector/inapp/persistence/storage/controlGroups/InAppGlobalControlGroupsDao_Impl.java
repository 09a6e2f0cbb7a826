/*
 * Implements the control-group storage operations on a Room database with one table,
 * global_control_groups. The constructor prepares one insert adapter and two reusable delete
 * statements. Each write method returns a Completable that, once subscribed, opens a transaction,
 * runs its statement and ends the transaction. The search builds its SQL with one placeholder per
 * requested group and binds the arguments at call time. It reads rows into InAppGCGStorageInfo
 * objects only when the returned Single is subscribed.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixlera.sdk.injector.inapp.persistence.storage.TimeStampConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.Single;

import androidx.room.RxRoom;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InAppGlobalControlGroupsDao_Impl implements InAppGlobalControlGroupsDao {
  // Database that owns the table; every write goes through its beginTransaction/endTransaction
  // pair.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<InAppGCGStorageInfo> __insertionAdapterOfInAppGCGStorageInfo;

  private final SharedSQLiteStatement __preparedStmtOfClearExpiredGCG;

  private final SharedSQLiteStatement __preparedStmtOfClearGCGForUuid;

  public InAppGlobalControlGroupsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInAppGCGStorageInfo = new EntityInsertionAdapter<InAppGCGStorageInfo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a save an upsert: the table's primary key is (clientUuid,
        // controlGroupUuid), so saving a pair that already exists overwrites its flag and
        // expiration.
        return "INSERT OR REPLACE INTO `global_control_groups` (`clientUuid`,`controlGroupUuid`,`isInGCG`,`expiration`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InAppGCGStorageInfo value) {
        // Parameter positions follow the column list above: 1 client, 2 group, 3 flag, 4
        // expiration. A null uuid binds NULL, which the NOT NULL key columns reject when the
        // insert runs.
        if (value.getClientUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getClientUuid());
        }
        if (value.getControlGroupUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getControlGroupUuid());
        }
        // Boolean is stored as 1/0, null stays null
        final Integer _tmp;
        if (value.isInGCG() == null) {
          _tmp = null;
        } else {
          _tmp = value.isInGCG() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        // The Date goes through TimeStampConverter, and a null result binds NULL, so a record
        // without an expiration is stored with a NULL expiration.
        final Long _tmp_1 = TimeStampConverter.toTimestamp(value.getExpiration());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfClearExpiredGCG = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM global_control_groups WHERE expiration < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearGCGForUuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM global_control_groups WHERE clientUuid = ?";
        return _query;
      }
    };
  }

  @Override
  public Completable saveInAppGCGInfo(final InAppGCGStorageInfo info) {
    // Nothing is written until the Completable is subscribed. If insert throws,
    // setTransactionSuccessful is skipped, so endTransaction rolls the insert back and the
    // Completable errors.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfInAppGCGStorageInfo.insert(info);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable saveInAppGCGInfos(final List<InAppGCGStorageInfo> info) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is inserted in one transaction, so if one row fails, none of the list
          // is saved.
          __insertionAdapterOfInAppGCGStorageInfo.insert(info);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable clearExpiredGCG(final Long expiration) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // acquire hands out the shared prepared statement. The release in the finally block
        // returns it even when the delete fails, so later calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearExpiredGCG.acquire();
        int _argIndex = 1;
        // Rows with an expiration below the cutoff are deleted: with a cutoff of 1000, a row at
        // 999 goes and a row at 1000 stays. A row with a NULL expiration never matches. A null
        // cutoff makes the comparison NULL for every row, so nothing is deleted.
        if (expiration == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, expiration);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfClearExpiredGCG.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable clearGCGForUuid(final String clientUuid) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearGCGForUuid.acquire();
        int _argIndex = 1;
        // Removes all of one client's records across every control group. A null uuid matches no
        // row, because a comparison with NULL is never true.
        if (clientUuid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientUuid);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfClearGCGForUuid.release(_stmt);
        }
      }
    });
  }

  @Override
  public Single<List<InAppGCGStorageInfo>> searchForInAppGCG(final List<String> controlGroupUuid,
      final String clientUuid) {
    // The SQL is built and its arguments bound now, while the query itself runs on subscription. A
    // null list throws here at size(). For two groups, the text gets two placeholders inside
    // IN(...) and three arguments in all.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM global_control_groups WHERE controlGroupUuid IN(");
    final int _inputSize = controlGroupUuid.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND clientUuid = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // one placeholder per list item plus one for the client uuid
    final int _argCount = _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : controlGroupUuid) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The client uuid always takes the last slot: with two groups it binds at index 3.
    _argIndex = 1 + _inputSize;
    if (clientUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientUuid);
    }
    return RxRoom.createSingle(new Callable<List<InAppGCGStorageInfo>>() {
      @Override
      public List<InAppGCGStorageInfo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A missing column throws here, before any row is read, so no partially filled records
          // are returned.
          final int _cursorIndexOfClientUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "clientUuid");
          final int _cursorIndexOfControlGroupUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "controlGroupUuid");
          final int _cursorIndexOfInGCG = CursorUtil.getColumnIndexOrThrow(_cursor, "isInGCG");
          final int _cursorIndexOfExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration");
          final List<InAppGCGStorageInfo> _result = new ArrayList<InAppGCGStorageInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final InAppGCGStorageInfo _item_1;
            final String _tmpClientUuid;
            if (_cursor.isNull(_cursorIndexOfClientUuid)) {
              _tmpClientUuid = null;
            } else {
              _tmpClientUuid = _cursor.getString(_cursorIndexOfClientUuid);
            }
            final String _tmpControlGroupUuid;
            if (_cursor.isNull(_cursorIndexOfControlGroupUuid)) {
              _tmpControlGroupUuid = null;
            } else {
              _tmpControlGroupUuid = _cursor.getString(_cursorIndexOfControlGroupUuid);
            }
            final Boolean _tmpInGCG;
            final Integer _tmp;
            // The flag maps back as NULL to null, 0 to false and any other integer to true, so a
            // stored 2 reads as true.
            if (_cursor.isNull(_cursorIndexOfInGCG)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfInGCG);
            }
            if (_tmp == null) {
              _tmpInGCG = null;
            } else {
              _tmpInGCG = _tmp != 0;
            }
            final Date _tmpExpiration;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfExpiration)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfExpiration);
            }
            // The expiration goes back through TimeStampConverter, the reverse of the conversion
            // used when saving.
            _tmpExpiration = TimeStampConverter.fromTimestamp(_tmp_1);
            _item_1 = new InAppGCGStorageInfo(_tmpClientUuid,_tmpControlGroupUuid,_tmpInGCG,_tmpExpiration);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or row read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the bound query object to Room's pool once the callable is garbage collected.
        _statement.release();
      }
    });
  }

  // Reports that this DAO needs no converter instances from the database; TimeStampConverter is
  // called statically.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
