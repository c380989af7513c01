package com.example.frontend.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.repository.ExploreRepository;

import java.util.List;

/**
 * ExploreViewModel — paged explore list backed by ExploreRepository.
 */
public class ExploreViewModel extends AndroidViewModel {

    private final ExploreRepository repository;

    public final LiveData<List<ExploreUserEntity>> exploreUsers;
    public final LiveData<Boolean> hasNextPage;
    public final LiveData<Boolean> isLoading;

    /**
     * Only counted here and exposed through getCurrentPage. The repository receives a first-batch
     * flag, never this number.
     */
    private int currentPage = 0;      // 0 = not yet requested
    private boolean isLoadingMore = false;

    public ExploreViewModel(@NonNull Application application) {
        super(application);
        repository   = new ExploreRepository(application);
        exploreUsers = repository.getExploreUsers();
        hasNextPage  = repository.getHasNextPage();
        isLoading    = repository.getIsLoading();
    }

    /** Resets paging and loads the first batch. */
    public void loadFirstPage() {
        currentPage  = 1;
        // Cleared on reset so loadNextPage works again even if the previous batch never reached
        // onLoadingComplete.
        isLoadingMore = false;
        // true marks the first batch; loadNextPage passes false.
        repository.loadNextBatch(true);
    }

    /**
     * Loads the next batch.
     * Guards against double-calls while a fetch is in progress.
     */
    public void loadNextPage() {
        if (isLoadingMore) return;
        // Don't fetch if we know there's no next page
        Boolean hasMore = hasNextPage.getValue();
        // A null value means the answer is not known yet, and is treated as "more pages". This
        // lets the first loadNextPage fetch.
        if (hasMore != null && !hasMore) return;

        // Stays set until onLoadingComplete is called. If that call never comes, every later
        // loadNextPage returns early.
        isLoadingMore = true;
        currentPage++;
        repository.loadNextBatch(false);
    }

    /** Marks the current batch as finished. */
    public void onLoadingComplete() {
        isLoadingMore = false;
    }

    /** Removes the user from the explore list. */
    public void removeUser(String uid) {
        repository.removeUser(uid);
    }

    public int getCurrentPage() { return currentPage; }
}
