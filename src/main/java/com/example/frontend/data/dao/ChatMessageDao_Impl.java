/*
 * Implements ChatMessageDao on top of a RoomDatabase. Every write runs as one transaction on the
 * calling thread, so it must not be called where blocking is forbidden. The delete methods reuse
 * shared prepared statements, which they take with acquire and return with release. The read
 * returns LiveData that runs its query again whenever the chat_messages table is invalidated,
 * reusing a single bound query object.
 */
package com.example.frontend.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.example.frontend.data.entity.ChatMessageEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class ChatMessageDao_Impl implements ChatMessageDao {
  private final RoomDatabase __db;

  // Writes one entity, or a list, through INSERT OR REPLACE, so a clashing row is replaced rather
  // than raising an error.
  private final EntityInsertionAdapter<ChatMessageEntity> __insertionAdapterOfChatMessageEntity;

  // Shared statements are compiled once and reused across calls; each call must release the
  // statement it acquired.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForRoom;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByDocId;

  public ChatMessageDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessageEntity = new EntityInsertionAdapter<ChatMessageEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the bind positions used below, from 1 for firestoreDocId to
        // 8 for isEdited; both must change together.
        return "INSERT OR REPLACE INTO `chat_messages` (`firestoreDocId`,`roomId`,`senderId`,`text`,`timestampMillis`,`status`,`isDeleted`,`isEdited`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ChatMessageEntity entity) {
        // Null strings are bound as SQL NULL because SupportSQLiteStatement.bindString does not
        // accept null.
        if (entity.firestoreDocId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.firestoreDocId);
        }
        if (entity.roomId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.roomId);
        }
        if (entity.senderId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.senderId);
        }
        if (entity.text == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.text);
        }
        statement.bindLong(5, entity.timestampMillis);
        if (entity.status == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.status);
        }
        // Booleans are stored as 1 or 0; getMessagesForRoom reads any nonzero value back as true.
        statement.bindLong(7, entity.isDeleted ? 1 : 0);
        statement.bindLong(8, entity.isEdited ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteForRoom = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM chat_messages WHERE roomId = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM chat_messages";
      }
    };
    this.__preparedStmtOfDeleteByDocId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM chat_messages WHERE firestoreDocId = ?";
      }
    };
  }

  @Override
  public void upsert(final ChatMessageEntity message) {
    // Rejects a call made from inside a suspending transaction, since this call blocks.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatMessageEntity.insert(message);
      // Marking success before endTransaction commits the write; if insert throws, endTransaction
      // runs without that mark and the write is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertAll(final List<ChatMessageEntity> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so either every message is written or none is; an
      // empty list writes nothing.
      __insertionAdapterOfChatMessageEntity.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForRoom(final String roomId) {
    __db.assertNotSuspendingTransaction();
    // The release in the outer finally hands the statement back even when binding or executing
    // fails, so later calls can acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRoom.acquire();
    int _argIndex = 1;
    // Binding NULL makes the condition roomId = NULL, which is never true in SQL, so a null roomId
    // deletes nothing; the same holds for docId below.
    if (roomId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, roomId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteForRoom.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Clears every cached message of every room in one statement.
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
  public void deleteByDocId(final String docId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDocId.acquire();
    int _argIndex = 1;
    if (docId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, docId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByDocId.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ChatMessageEntity>> getMessagesForRoom(final String roomId) {
    final String _sql = "SELECT * FROM chat_messages WHERE roomId = ? ORDER BY timestampMillis ASC";
    // Takes a pooled query with room for one argument; it is bound once here and reused by every
    // run of the callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (roomId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, roomId);
    }
    // The LiveData watches only chat_messages and runs the callable outside a transaction each
    // time it becomes active or that table changes.
    return __db.getInvalidationTracker().createLiveData(new String[] {"chat_messages"}, false, new Callable<List<ChatMessageEntity>>() {
      @Override
      public List<ChatMessageEntity> call() throws Exception {
        // The false argument asks for the cursor without copying it first, and the null leaves the
        // query with no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per run; a column missing from the table throws
          // here, before any row is read.
          final int _cursorIndexOfFirestoreDocId = CursorUtil.getColumnIndexOrThrow(_cursor, "firestoreDocId");
          final int _cursorIndexOfRoomId = CursorUtil.getColumnIndexOrThrow(_cursor, "roomId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfTimestampMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "timestampMillis");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "isEdited");
          final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChatMessageEntity _item = new ChatMessageEntity();
            if (_cursor.isNull(_cursorIndexOfFirestoreDocId)) {
              _item.firestoreDocId = null;
            } else {
              _item.firestoreDocId = _cursor.getString(_cursorIndexOfFirestoreDocId);
            }
            if (_cursor.isNull(_cursorIndexOfRoomId)) {
              _item.roomId = null;
            } else {
              _item.roomId = _cursor.getString(_cursorIndexOfRoomId);
            }
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _item.senderId = null;
            } else {
              _item.senderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            if (_cursor.isNull(_cursorIndexOfText)) {
              _item.text = null;
            } else {
              _item.text = _cursor.getString(_cursorIndexOfText);
            }
            // timestampMillis is a primitive, so it is read with no null check, unlike the string
            // columns.
            _item.timestampMillis = _cursor.getLong(_cursorIndexOfTimestampMillis);
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.status = null;
            } else {
              _item.status = _cursor.getString(_cursorIndexOfStatus);
            }
            _item.isDeleted = _cursor.getInt(_cursorIndexOfIsDeleted) != 0;
            _item.isEdited = _cursor.getInt(_cursorIndexOfIsEdited) != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if building a row throws, so a failed run does not leave it
          // open.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is finalized, because every rerun
        // of the LiveData binds and runs the same statement.
        _statement.release();
      }
    });
  }

  // These entities use no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
