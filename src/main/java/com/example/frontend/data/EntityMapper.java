/*
 * Turns model objects from the network and chat layers into local database entity objects. Each
 * toEntity overload builds a fresh entity and copies fields across unchanged, and each list helper
 * maps elements in order. Three mappers add a value of their own: connections, user profiles and
 * partner profiles get lastSyncedAt from the device clock, chat messages get epoch-millisecond
 * timestamps, and explore users take a position from the caller. Nothing is kept between calls.
 */
package com.example.frontend.data;

import com.example.frontend.data.entity.ChatMessageEntity;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.data.entity.PartnerProfileEntity;
import com.example.frontend.data.entity.UserProfileEntity;
import com.example.frontend.models.ChatMessage;
import com.example.frontend.models.ChatPartnerProfileResponse;
import com.example.frontend.models.Connection;
import com.example.frontend.models.SearchResult;
import com.example.frontend.models.UserProfileResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods; the private constructor below stops instances from being created.
 */
public final class EntityMapper {

    private EntityMapper() {
    }

    // ConnectionEntity Mappers
    public static ConnectionEntity toEntity(Connection model) {
        // Copies each field one to one, so null fields stay null; a null model throws
        // NullPointerException at the first getter.
        ConnectionEntity entity = new ConnectionEntity();
        entity.id = model.getId();
        entity.firebaseRoomId = model.getFirebaseRoomId();
        entity.status = model.getStatus();
        entity.createdAt = model.getCreatedAt();
        entity.otherUserName = model.getOtherUserName();
        entity.otherUserId = model.getOtherUserId();
        entity.otherUserProfilePicUrl = model.getOtherUserProfilePicUrl();
        entity.isChatDisabled = model.isChatDisabled();
        // This is device time at the moment of mapping, not a server value;
        // ConnectionDao.getLastSyncTimestamp reads the largest of these, so the most recently
        // mapped connection sets the reported sync time.
        entity.lastSyncedAt = System.currentTimeMillis();
        return entity;
    }

    public static List<ConnectionEntity> toConnectionEntities(List<Connection> models) {
        // Sized to the input and filled in the same order; an empty list gives an empty list and a
        // null list throws.
        List<ConnectionEntity> entities = new ArrayList<>(models.size());
        for (Connection model : models) {
            entities.add(toEntity(model));
        }
        return entities;
    }

    // ChatMessageEntity Mappers
    public static ChatMessageEntity toEntity(ChatMessage msg, String firestoreDocId, String roomId) {
        ChatMessageEntity entity = new ChatMessageEntity();
        // The document id and room id come from the caller, not from the message;
        // ChatMessageDao.deleteByDocId and getMessagesForRoom find rows by these two columns.
        entity.firestoreDocId = firestoreDocId;
        entity.roomId = roomId;
        entity.senderId = msg.getSenderId();
        entity.text = msg.getText();
        entity.status = msg.getStatus();
        entity.isDeleted = msg.isDeleted();
        entity.isEdited = msg.isEdited();

        // toDate() turns the timestamp into epoch milliseconds, the value getMessagesForRoom sorts
        // by; without a timestamp the device time is used, so the message sorts as if it were sent
        // when it was mapped.
        if (msg.getTimestamp() != null) {
            entity.timestampMillis = msg.getTimestamp().toDate().getTime();
        } else {
            // Fallback when the message has no timestamp yet
            entity.timestampMillis = System.currentTimeMillis();
        }
        return entity;
    }

    // UserProfileEntity Mappers
    public static UserProfileEntity toEntity(UserProfileResponse model) {
        UserProfileEntity entity = new UserProfileEntity();
        entity.id = model.getId();
        entity.email = model.getEmail();
        entity.regNo = model.getRegNo();
        entity.fullName = model.getFullName();
        entity.anonymousName = model.getAnonymousName();
        entity.gender = model.getGender();
        entity.branch = model.getBranch();
        entity.state = model.getState();
        entity.city = model.getCity();
        entity.isVerified = model.isVerified();
        entity.isBanned = model.isBanned();
        entity.idCardUrl = model.getIdCardUrl();
        entity.profilePicUrl = model.getProfilePicUrl();
        entity.createdAt = model.getCreatedAt();
        entity.lastSyncedAt = System.currentTimeMillis();
        return entity;
    }

    // PartnerProfileEntity Mappers
    public static PartnerProfileEntity toEntity(ChatPartnerProfileResponse model) {
        PartnerProfileEntity entity = new PartnerProfileEntity();
        entity.connectionId = model.getConnectionId();
        entity.connectionStatus = model.getConnectionStatus();
        entity.createdAt = model.getCreatedAt();
        entity.isInitiator = model.isInitiator();
        entity.otherUserId = model.getOtherUserId();
        entity.fullName = model.getFullName();
        entity.regNo = model.getRegNo();
        entity.gender = model.getGender();
        entity.branch = model.getBranch();
        entity.location = model.getLocation();
        entity.profilePicUrl = model.getProfilePicUrl();
        entity.isBlockedByMe = model.isBlockedByMe();
        // The reveal and cooldown flags are stored exactly as the response gives them; nothing
        // here works them out again.
        entity.canRequestReveal = model.canRequestReveal();
        entity.canAcceptReveal = model.canAcceptReveal();
        entity.revealRequestedByMe = model.isRevealRequestedByMe();
        entity.canDeclineReveal = model.canDeclineReveal();
        entity.isInCooldown = model.isInCooldown();
        entity.cooldownHoursRemaining = model.getCooldownHoursRemaining();
        entity.lastSyncedAt = System.currentTimeMillis();
        return entity;
    }

    // ExploreUserEntity Mappers
    public static ExploreUserEntity toEntity(SearchResult model, int displayOrder) {
        // Unlike the other single-entity mappers, this one sets no sync time; the entity's
        // position comes only from displayOrder.
        ExploreUserEntity entity = new ExploreUserEntity();
        entity.id = model.getId();
        entity.fullName = model.getFullName();
        entity.regNo = model.getRegNo();
        entity.gender = model.getGender();
        entity.branch = model.getBranch();
        entity.state = model.getState();
        entity.city = model.getCity();
        entity.profilePicUrl = model.getProfilePicUrl();
        entity.connectionStatus = model.getConnectionStatus();
        entity.displayOrder = displayOrder;
        return entity;
    }

    public static List<ExploreUserEntity> toExploreEntities(List<SearchResult> models, int startOrder) {
        List<ExploreUserEntity> entities = new ArrayList<>(models.size());
        // Positions count up from startOrder: with startOrder 20 and three results the entities
        // get 20, 21 and 22, so passing the count already stored lets a later page carry on the
        // sequence.
        for (int i = 0; i < models.size(); i++) {
            entities.add(toEntity(models.get(i), startOrder + i));
        }
        return entities;
    }
}
