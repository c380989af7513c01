/*
 * Room access to the cached Explore list, which is read back in its stored displayOrder and
 * written in bulk.
 */
package com.example.frontend.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.frontend.data.entity.ExploreUserEntity;

import java.util.List;

@Dao
public interface ExploreUserDao {

    /**
     * The LiveData emits again whenever the explore_users table changes.
     */
    @Query("SELECT * FROM explore_users ORDER BY displayOrder ASC")
    LiveData<List<ExploreUserEntity>> getAllExploreUsers();

    /**
     * REPLACE overwrites a row whose key already exists instead of failing the whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ExploreUserEntity> users);

    @Query("DELETE FROM explore_users")
    void deleteAll();

    @Query("DELETE FROM explore_users WHERE id = :userId")
    void deleteById(String userId);
}
