/*
 * Declares the Room access methods for cached chat messages: inserts that replace on conflict, an
 * observable query for one room, and deletes by room, by document id or of every row.
 */
package com.example.frontend.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.frontend.data.entity.ChatMessageEntity;

import java.util.List;

@Dao
public interface ChatMessageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(ChatMessageEntity message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<ChatMessageEntity> messages);

    /**
     * Sorted oldest first; a null roomId matches no rows, and the LiveData emits again whenever
     * the chat_messages table changes.
     */
    @Query("SELECT * FROM chat_messages WHERE roomId = :roomId ORDER BY timestampMillis ASC")
    LiveData<List<ChatMessageEntity>> getMessagesForRoom(String roomId);

    @Query("DELETE FROM chat_messages WHERE roomId = :roomId")
    void deleteForRoom(String roomId);

    @Query("DELETE FROM chat_messages")
    void deleteAll();

    @Query("DELETE FROM chat_messages WHERE firestoreDocId = :docId")
    void deleteByDocId(String docId);
}
