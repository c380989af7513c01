/*
 * Declares Room access to user_profiles: a replace-on-conflict insert, a LiveData and a blocking
 * read of one row chosen by LIMIT 1 with no ordering, and a delete of all rows.
 */
package com.example.frontend.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.frontend.data.entity.UserProfileEntity;

@Dao
public interface UserProfileDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(UserProfileEntity profile);

    @Query("SELECT * FROM user_profiles LIMIT 1")
    LiveData<UserProfileEntity> getMyProfile();

    @Query("SELECT * FROM user_profiles LIMIT 1")
    UserProfileEntity getMyProfileSync();

    @Query("DELETE FROM user_profiles")
    void deleteAll();
}
