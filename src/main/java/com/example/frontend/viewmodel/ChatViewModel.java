/*
 * Connects the chat and connection screens to two repositories, each created with the application
 * context and held for the life of the view model. Every public method passes its arguments
 * straight to ChatRepository or ConnectionRepository, and results come back through LiveData or
 * the repositories' callback interfaces. A room is watched in a set order: startListening opens it
 * and stopListening closes it. onCleared also calls stopListening, so a room left open is stopped
 * when the view model is discarded.
 */
package com.example.frontend.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.example.frontend.data.entity.ChatMessageEntity;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.repository.ChatRepository;
import com.example.frontend.repository.ConnectionRepository;

import java.util.List;

public class ChatViewModel extends AndroidViewModel {

    private final ChatRepository    chatRepository;
    private final ConnectionRepository connectionRepository;

    /**
     * Read once in the constructor and final, so observers keep this one instance;
     * refreshConnections asks the repository to reload instead of replacing the field.
     */
    public final LiveData<List<ConnectionEntity>> connections;

    public ChatViewModel(@NonNull Application application) {
        super(application);
        chatRepository       = new ChatRepository(application);
        connectionRepository = new ConnectionRepository(application);
        connections          = connectionRepository.getConnections();
    }

    public void refreshConnections() { connectionRepository.refreshFromNetwork(); }

    public void initiateConnection(String partnerId,
                                   ConnectionRepository.InitiateCallback callback) {
        connectionRepository.initiateConnection(partnerId, callback);
    }

    /**
     * Nothing is cached here per room; each call asks the repository again for the room's
     * LiveData.
     */
    public LiveData<List<ChatMessageEntity>> getMessagesForRoom(String roomId) {
        return chatRepository.getMessages(roomId);
    }

    /**
     * Call stopListening before listening to another room; this class keeps no record of which
     * room is active.
     */
    public void startListening(String roomId, String currentUserId) {
        chatRepository.startListening(roomId, currentUserId);
    }

    public void stopListening() { chatRepository.stopListening(); }

    public void sendMessage(String roomId, String text, String senderId, String connectionId,
                            ChatRepository.SendMessageCallback callback) {
        chatRepository.sendMessage(roomId, text, senderId, connectionId, callback);
    }

    public void deleteMessage(String roomId, String messageId,
                              ChatRepository.DeleteCallback callback) {
        chatRepository.deleteMessage(roomId, messageId, callback);
    }

    public void editMessage(String roomId, String messageId, String newContent,
                            ChatRepository.EditCallback callback) {
        chatRepository.editMessage(roomId, messageId, newContent, callback);
    }

    /** Removes a message from the local store only. */
    public void deleteLocalMessage(String messageId) {
        chatRepository.deleteLocalMessage(messageId);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Runs after super.onCleared so a room listener started through startListening is stopped
        // even if the screen never called stopListening.
        chatRepository.stopListening();
    }
}
