/*
 * Stores and reads partner profile rows in the partner_profiles table through Room, implementing
 * PartnerProfileDao over a single RoomDatabase. The constructor builds two reusable statements on
 * that database: an insert-or-replace adapter that upsert uses and a table-wide delete that
 * deleteAll uses. Both writes run inside a transaction that is opened and closed on __db. The two
 * reads share the same SQL and the same row mapping: getPartnerProfile wraps the query in LiveData
 * that reruns whenever partner_profiles changes, while getPartnerProfileSync runs it once on the
 * calling thread. Each read yields null when no row matches the connection id.
 */
package com.example.frontend.data.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.frontend.data.entity.PartnerProfileEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PartnerProfileDao_Impl implements PartnerProfileDao {
  // Database that every statement and query here runs against; it also supplies the transaction
  // calls and the invalidation tracker used by the LiveData read.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call, so the insert SQL text is
  // created only once per DAO instance.
  private final EntityInsertionAdapter<PartnerProfileEntity> __insertionAdapterOfPartnerProfileEntity;

  // One DELETE statement shared across deleteAll calls; each acquire must be matched by a release
  // so the compiled statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PartnerProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPartnerProfileEntity = new EntityInsertionAdapter<PartnerProfileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With INSERT OR REPLACE, a row that hits a primary-key or unique conflict replaces the
        // old row instead of throwing, which is what makes upsert overwrite. The nineteen
        // placeholders are numbered 1 to 19 in this column order, and bind below must use exactly
        // those positions.
        return "INSERT OR REPLACE INTO `partner_profiles` (`connectionId`,`connectionStatus`,`createdAt`,`isInitiator`,`otherUserId`,`fullName`,`regNo`,`gender`,`branch`,`location`,`profilePicUrl`,`isBlockedByMe`,`canRequestReveal`,`canAcceptReveal`,`revealRequestedByMe`,`canDeclineReveal`,`isInCooldown`,`cooldownHoursRemaining`,`lastSyncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PartnerProfileEntity entity) {
        // Nullable string fields take bindNull when null because bindString rejects a null value;
        // indexes follow the column list, e.g. connectionId is 1, profilePicUrl is 11 and
        // lastSyncedAt is 19.
        if (entity.connectionId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.connectionId);
        }
        if (entity.connectionStatus == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.connectionStatus);
        }
        if (entity.createdAt == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.createdAt);
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // reads turn any nonzero value back into true.
        statement.bindLong(4, entity.isInitiator ? 1 : 0);
        if (entity.otherUserId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.otherUserId);
        }
        if (entity.fullName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.fullName);
        }
        if (entity.regNo == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.regNo);
        }
        if (entity.gender == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.gender);
        }
        if (entity.branch == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.branch);
        }
        if (entity.location == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.location);
        }
        if (entity.profilePicUrl == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.profilePicUrl);
        }
        statement.bindLong(12, entity.isBlockedByMe ? 1 : 0);
        statement.bindLong(13, entity.canRequestReveal ? 1 : 0);
        statement.bindLong(14, entity.canAcceptReveal ? 1 : 0);
        statement.bindLong(15, entity.revealRequestedByMe ? 1 : 0);
        statement.bindLong(16, entity.canDeclineReveal ? 1 : 0);
        statement.bindLong(17, entity.isInCooldown ? 1 : 0);
        // These two values are bound with no null branch, so every written row holds a number in
        // both columns.
        statement.bindLong(18, entity.cooldownHoursRemaining);
        statement.bindLong(19, entity.lastSyncedAt);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every partner profile row is removed in one statement.
        return "DELETE FROM partner_profiles";
      }
    };
  }

  @Override
  public void upsert(@NonNull final PartnerProfileEntity profile) {
    // Fails fast when called from inside a suspending transaction, because this method blocks the
    // calling thread while it writes.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert did not throw; otherwise
    // endTransaction in the finally block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPartnerProfileEntity.insert(profile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in the outer finally, so
    // it goes back to the shared slot even when the delete or the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  @NonNull
  public LiveData<PartnerProfileEntity> getPartnerProfile(@NonNull final String connectionId) {
    // The connection id is bound once here, before the LiveData exists, and every later rerun of
    // call() reuses this same bound statement.
    final String _sql = "SELECT * FROM partner_profiles WHERE connectionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and because "connectionId = NULL" is never true in SQL, that query
    // matches no row and the LiveData emits null.
    if (connectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, connectionId);
    }
    // The table list tells the invalidation tracker which writes trigger a requery, so an upsert
    // or deleteAll on partner_profiles refreshes observers; false means call() runs without
    // wrapping the read in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"partner_profiles"}, false, new Callable<PartnerProfileEntity>() {
      @Override
      @Nullable
      public PartnerProfileEntity call() throws Exception {
        // A fresh cursor is opened on every rerun and closed in the finally block, so no cursor
        // outlives one call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name instead of assumed from SELECT *, so a missing
          // column throws here rather than silently reading the wrong value.
          final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionId");
          final int _cursorIndexOfConnectionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionStatus");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfIsInitiator = CursorUtil.getColumnIndexOrThrow(_cursor, "isInitiator");
          final int _cursorIndexOfOtherUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "otherUserId");
          final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
          final int _cursorIndexOfRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "regNo");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfBranch = CursorUtil.getColumnIndexOrThrow(_cursor, "branch");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfProfilePicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicUrl");
          final int _cursorIndexOfIsBlockedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlockedByMe");
          final int _cursorIndexOfCanRequestReveal = CursorUtil.getColumnIndexOrThrow(_cursor, "canRequestReveal");
          final int _cursorIndexOfCanAcceptReveal = CursorUtil.getColumnIndexOrThrow(_cursor, "canAcceptReveal");
          final int _cursorIndexOfRevealRequestedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "revealRequestedByMe");
          final int _cursorIndexOfCanDeclineReveal = CursorUtil.getColumnIndexOrThrow(_cursor, "canDeclineReveal");
          final int _cursorIndexOfIsInCooldown = CursorUtil.getColumnIndexOrThrow(_cursor, "isInCooldown");
          final int _cursorIndexOfCooldownHoursRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownHoursRemaining");
          final int _cursorIndexOfLastSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAt");
          final PartnerProfileEntity _result;
          // Only the first row is mapped; with no match moveToFirst returns false and the result
          // is null instead of an empty entity.
          if (_cursor.moveToFirst()) {
            _result = new PartnerProfileEntity();
            if (_cursor.isNull(_cursorIndexOfConnectionId)) {
              _result.connectionId = null;
            } else {
              _result.connectionId = _cursor.getString(_cursorIndexOfConnectionId);
            }
            if (_cursor.isNull(_cursorIndexOfConnectionStatus)) {
              _result.connectionStatus = null;
            } else {
              _result.connectionStatus = _cursor.getString(_cursorIndexOfConnectionStatus);
            }
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _result.createdAt = null;
            } else {
              _result.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            _result.isInitiator = _cursor.getInt(_cursorIndexOfIsInitiator) != 0;
            if (_cursor.isNull(_cursorIndexOfOtherUserId)) {
              _result.otherUserId = null;
            } else {
              _result.otherUserId = _cursor.getString(_cursorIndexOfOtherUserId);
            }
            if (_cursor.isNull(_cursorIndexOfFullName)) {
              _result.fullName = null;
            } else {
              _result.fullName = _cursor.getString(_cursorIndexOfFullName);
            }
            if (_cursor.isNull(_cursorIndexOfRegNo)) {
              _result.regNo = null;
            } else {
              _result.regNo = _cursor.getString(_cursorIndexOfRegNo);
            }
            if (_cursor.isNull(_cursorIndexOfGender)) {
              _result.gender = null;
            } else {
              _result.gender = _cursor.getString(_cursorIndexOfGender);
            }
            if (_cursor.isNull(_cursorIndexOfBranch)) {
              _result.branch = null;
            } else {
              _result.branch = _cursor.getString(_cursorIndexOfBranch);
            }
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _result.location = null;
            } else {
              _result.location = _cursor.getString(_cursorIndexOfLocation);
            }
            if (_cursor.isNull(_cursorIndexOfProfilePicUrl)) {
              _result.profilePicUrl = null;
            } else {
              _result.profilePicUrl = _cursor.getString(_cursorIndexOfProfilePicUrl);
            }
            // Flags come back as true for any nonzero integer, e.g. a stored 1 becomes true and a
            // stored 0 becomes false.
            _result.isBlockedByMe = _cursor.getInt(_cursorIndexOfIsBlockedByMe) != 0;
            _result.canRequestReveal = _cursor.getInt(_cursorIndexOfCanRequestReveal) != 0;
            _result.canAcceptReveal = _cursor.getInt(_cursorIndexOfCanAcceptReveal) != 0;
            _result.revealRequestedByMe = _cursor.getInt(_cursorIndexOfRevealRequestedByMe) != 0;
            _result.canDeclineReveal = _cursor.getInt(_cursorIndexOfCanDeclineReveal) != 0;
            _result.isInCooldown = _cursor.getInt(_cursorIndexOfIsInCooldown) != 0;
            _result.cooldownHoursRemaining = _cursor.getInt(_cursorIndexOfCooldownHoursRemaining);
            // Read with getLong so the full 64-bit value written by bindLong comes back unchanged.
            _result.lastSyncedAt = _cursor.getLong(_cursorIndexOfLastSyncedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound statement is released only when this callable is garbage-collected, because
      // call() can run many times while the LiveData is observed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  @Nullable
  public PartnerProfileEntity getPartnerProfileSync(@NonNull final String connectionId) {
    final String _sql = "SELECT * FROM partner_profiles WHERE connectionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (connectionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, connectionId);
    }
    // Checked after binding but before the query, so a call from inside a suspending transaction
    // fails before any cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionId");
      final int _cursorIndexOfConnectionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionStatus");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfIsInitiator = CursorUtil.getColumnIndexOrThrow(_cursor, "isInitiator");
      final int _cursorIndexOfOtherUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "otherUserId");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
      final int _cursorIndexOfRegNo = CursorUtil.getColumnIndexOrThrow(_cursor, "regNo");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfBranch = CursorUtil.getColumnIndexOrThrow(_cursor, "branch");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfProfilePicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicUrl");
      final int _cursorIndexOfIsBlockedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlockedByMe");
      final int _cursorIndexOfCanRequestReveal = CursorUtil.getColumnIndexOrThrow(_cursor, "canRequestReveal");
      final int _cursorIndexOfCanAcceptReveal = CursorUtil.getColumnIndexOrThrow(_cursor, "canAcceptReveal");
      final int _cursorIndexOfRevealRequestedByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "revealRequestedByMe");
      final int _cursorIndexOfCanDeclineReveal = CursorUtil.getColumnIndexOrThrow(_cursor, "canDeclineReveal");
      final int _cursorIndexOfIsInCooldown = CursorUtil.getColumnIndexOrThrow(_cursor, "isInCooldown");
      final int _cursorIndexOfCooldownHoursRemaining = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownHoursRemaining");
      final int _cursorIndexOfLastSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAt");
      final PartnerProfileEntity _result;
      // As in the LiveData path, only the first row is read and a missing row gives null.
      if (_cursor.moveToFirst()) {
        _result = new PartnerProfileEntity();
        if (_cursor.isNull(_cursorIndexOfConnectionId)) {
          _result.connectionId = null;
        } else {
          _result.connectionId = _cursor.getString(_cursorIndexOfConnectionId);
        }
        if (_cursor.isNull(_cursorIndexOfConnectionStatus)) {
          _result.connectionStatus = null;
        } else {
          _result.connectionStatus = _cursor.getString(_cursorIndexOfConnectionStatus);
        }
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _result.createdAt = null;
        } else {
          _result.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        }
        _result.isInitiator = _cursor.getInt(_cursorIndexOfIsInitiator) != 0;
        if (_cursor.isNull(_cursorIndexOfOtherUserId)) {
          _result.otherUserId = null;
        } else {
          _result.otherUserId = _cursor.getString(_cursorIndexOfOtherUserId);
        }
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _result.fullName = null;
        } else {
          _result.fullName = _cursor.getString(_cursorIndexOfFullName);
        }
        if (_cursor.isNull(_cursorIndexOfRegNo)) {
          _result.regNo = null;
        } else {
          _result.regNo = _cursor.getString(_cursorIndexOfRegNo);
        }
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _result.gender = null;
        } else {
          _result.gender = _cursor.getString(_cursorIndexOfGender);
        }
        if (_cursor.isNull(_cursorIndexOfBranch)) {
          _result.branch = null;
        } else {
          _result.branch = _cursor.getString(_cursorIndexOfBranch);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _result.location = null;
        } else {
          _result.location = _cursor.getString(_cursorIndexOfLocation);
        }
        if (_cursor.isNull(_cursorIndexOfProfilePicUrl)) {
          _result.profilePicUrl = null;
        } else {
          _result.profilePicUrl = _cursor.getString(_cursorIndexOfProfilePicUrl);
        }
        _result.isBlockedByMe = _cursor.getInt(_cursorIndexOfIsBlockedByMe) != 0;
        _result.canRequestReveal = _cursor.getInt(_cursorIndexOfCanRequestReveal) != 0;
        _result.canAcceptReveal = _cursor.getInt(_cursorIndexOfCanAcceptReveal) != 0;
        _result.revealRequestedByMe = _cursor.getInt(_cursorIndexOfRevealRequestedByMe) != 0;
        _result.canDeclineReveal = _cursor.getInt(_cursorIndexOfCanDeclineReveal) != 0;
        _result.isInCooldown = _cursor.getInt(_cursorIndexOfIsInCooldown) != 0;
        _result.cooldownHoursRemaining = _cursor.getInt(_cursorIndexOfCooldownHoursRemaining);
        _result.lastSyncedAt = _cursor.getLong(_cursorIndexOfLastSyncedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after the cursor closes, since this statement serves exactly one query,
      // unlike the LiveData path that keeps its statement alive for reruns.
      _statement.release();
    }
  }

  // An empty list means no type converters are needed: every column maps straight to a string, a
  // boolean or a number.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
