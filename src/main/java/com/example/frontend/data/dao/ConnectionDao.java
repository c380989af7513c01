package com.example.frontend.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.frontend.data.entity.ConnectionEntity;

import java.util.List;

@Dao
public interface ConnectionDao {

    /**
     * On a key conflict the whole stored row is replaced by the new entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ConnectionEntity> connections);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ConnectionEntity connection);

    // Sorted: rooms with recent activity first; rooms with no messages at the bottom
    @Query("SELECT * FROM connections ORDER BY " +
           "COALESCE(lastMessageTimestamp, 0) DESC")
    LiveData<List<ConnectionEntity>> getAllConnections();

    @Query("DELETE FROM connections")
    void deleteAll();

    /**
     * On an empty table MAX is NULL, not a timestamp.
     */
    @Query("SELECT MAX(lastSyncedAt) FROM connections")
    long getLastSyncTimestamp();

    /** Records a new message in the room: updates its timestamp and bumps the unread count. */
    @Query("UPDATE connections SET " +
           "lastMessageTimestamp = :timestampMillis, " +
           "unreadCount = unreadCount + 1 " +
           "WHERE firebaseRoomId = :roomId")
    void onNewMessage(String roomId, long timestampMillis);

    /**
     * If no connection has this roomId, no row changes and no error is raised.
     */
    @Query("UPDATE connections SET unreadCount = 0 WHERE firebaseRoomId = :roomId")
    void clearUnreadCount(String roomId);

    /** Updates the timestamp only; never touches unreadCount. */
    @Query("UPDATE connections SET lastMessageTimestamp = :timestampMillis " +
           "WHERE firebaseRoomId = :roomId")
    void updateLastMessageTimestamp(String roomId, long timestampMillis);
}
