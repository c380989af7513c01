/*
 * Room row for one listed user, keyed by id, with indexes on fullName and displayOrder so queries
 * that filter or sort on those columns can use them; its fields match SearchResult's, plus
 * displayOrder.
 */
package com.example.frontend.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "explore_users",
        indices = {@Index(value = {"fullName"}), @Index(value = {"displayOrder"})})
public class ExploreUserEntity {
    @PrimaryKey
    @NonNull
    public String id;
    
    public String fullName;
    public String profilePicUrl;
    public String connectionStatus;
    
    public String regNo;
    public String gender;
    public String branch;
    public String state;
    public String city;
    
    public int displayOrder;
}
