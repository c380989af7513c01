/*
 * Exposes the user's own profile and partner profiles to the UI through ProfileRepository, which
 * is created once per view model. myProfile is taken from the repository in the constructor and
 * stays the same LiveData instance. Each refresh method has two overloads: one forwards a
 * callback, and the other passes null for callers that only observe LiveData. Partner profiles are
 * looked up and refreshed by connection id.
 */
package com.example.frontend.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.example.frontend.data.entity.PartnerProfileEntity;
import com.example.frontend.data.entity.UserProfileEntity;
import com.example.frontend.repository.ProfileRepository;

public class ProfileViewModel extends AndroidViewModel {

    private final ProfileRepository repository;

    public final LiveData<UserProfileEntity> myProfile;

    public ProfileViewModel(@NonNull Application application) {
        super(application);
        repository = new ProfileRepository(application);
        myProfile  = repository.getMyProfile();
    }

    public void refreshMyProfile(ProfileRepository.ProfileRefreshCallback callback) {
        repository.refreshMyProfile(callback);
    }

    public void refreshMyProfile() {
        repository.refreshMyProfile(null);
    }

    public void updateProfile(String anonymousName, String branch, String state,
                              String city, Uri photoUri,
                              ProfileRepository.ProfileUpdateCallback callback) {
        // Photo and text fields go to updateMyProfile in one call, in the same order as this
        // method's parameters.
        repository.updateMyProfile(anonymousName, branch, state, city, photoUri, callback);
    }

    /**
     * Keyed by connection id, not by the partner's user id.
     */
    public LiveData<PartnerProfileEntity> getPartnerProfile(String connectionId) {
        return repository.getPartnerProfile(connectionId);
    }

    public void refreshPartnerProfile(String connectionId, ProfileRepository.PartnerProfileCallback callback) {
        repository.refreshPartnerProfile(connectionId, callback);
    }

    public void refreshPartnerProfile(String connectionId) {
        repository.refreshPartnerProfile(connectionId, null);
    }
}
