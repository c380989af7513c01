package com.example.frontend.data.dao;

import androidx.lifecycle.LiveData;

import com.example.frontend.data.entity.PartnerProfileEntity;

/**
 * Cached partner profiles, one per connection; implemented by PartnerProfileDao_Impl.
 */
public interface PartnerProfileDao {

    void upsert(PartnerProfileEntity profile);

    void deleteAll();

    LiveData<PartnerProfileEntity> getPartnerProfile(String connectionId);

    PartnerProfileEntity getPartnerProfileSync(String connectionId);
}
