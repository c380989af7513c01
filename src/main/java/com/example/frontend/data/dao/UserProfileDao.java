package com.example.frontend.data.dao;

import androidx.lifecycle.LiveData;

import com.example.frontend.data.entity.UserProfileEntity;

/**
 * Same shape as PartnerProfileDao, but reads take no key argument.
 */
public interface UserProfileDao {

    void upsert(UserProfileEntity profile);

    LiveData<UserProfileEntity> getMyProfile();

    UserProfileEntity getMyProfileSync();

    void deleteAll();
}
