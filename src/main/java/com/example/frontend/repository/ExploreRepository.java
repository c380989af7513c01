/*
 * Loads explore users in pages of PAGE_LIMIT, each from a random page offset not yet used, and
 * stores them in Room with a running display order. loadNextBatch derives the available offsets
 * from the total count of the previous response and records the chosen one in usedOffsets. The
 * response callback updates hasNextPage and isLoading and queues the database write. A refresh
 * resets the offset bookkeeping at once, and when its response arrives it also clears the table
 * and the order counter.
 */
package com.example.frontend.repository;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.EntityMapper;
import com.example.frontend.data.dao.ExploreUserDao;
import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.models.SearchResponse;
import com.example.frontend.models.SearchResult;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExploreRepository {

    private static final String TAG = "ExploreRepository";
    private static final int PAGE_LIMIT = 10;

    private final ExploreUserDao exploreUserDao;
    private final ApiService apiService;
    private final ExecutorService executor;

    /**
     * -1 means no response has supplied a total yet, which makes the next request use offset 0.
     */
    private int totalUsersCount = -1;
    /**
     * Start offsets already requested in this cycle; an offset is added before its request is
     * sent, so a failed request still uses it up.
     */
    private final Set<Integer> usedOffsets = new HashSet<>();
    private final MutableLiveData<Boolean> hasNextPage = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);

    /** Running counter for assigning stable display_order to newly loaded users. */
    private int nextDisplayOrder = 0;

    public ExploreRepository(Application application) {
        exploreUserDao = AppDatabase.getInstance(application).exploreUserDao();
        apiService = ApiClient.getClient().create(ApiService.class);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns all explore users from local DB.
     * UI observes this LiveData.
     */
    public LiveData<List<ExploreUserEntity>> getExploreUsers() {
        return exploreUserDao.getAllExploreUsers();
    }

    public LiveData<Boolean> getHasNextPage() {
        return hasNextPage;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    /**
     * Loads the next batch of explore users from a randomly chosen unused page offset.
     * On refresh, clears existing data and starts fresh.
     * Results are persisted to local Room DB.
     */
    public void loadNextBatch(boolean isRefresh) {
        isLoading.postValue(true);
        if (isRefresh) {
            totalUsersCount = -1;
            usedOffsets.clear();
        }

        Map<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(PAGE_LIMIT));

        if (totalUsersCount != -1) {
            // Worked example: a count of 35 gives ceil(3.5) = 4 pages at offsets 0, 10, 20 and 30,
            // minus any already in usedOffsets.
            int totalPages = (int) Math.ceil((double) totalUsersCount / PAGE_LIMIT);
            List<Integer> availableOffsets = new ArrayList<>();
            for (int i = 0; i < totalPages; i++) {
                int offset = i * PAGE_LIMIT;
                if (!usedOffsets.contains(offset)) {
                    availableOffsets.add(offset);
                }
            }
            // Every page has been requested, so paging stops without a network call.
            if (availableOffsets.isEmpty()) {
                hasNextPage.postValue(false);
                isLoading.postValue(false);
                return;
            }
            // Picks uniformly among the offsets still available.
            int randomOffset = availableOffsets.get(new Random().nextInt(availableOffsets.size()));
            usedOffsets.add(randomOffset);
            params.put("offset", String.valueOf(randomOffset));
        } else {
            // First request
            usedOffsets.add(0);
            params.put("offset", "0");
        }

        apiService.getExploreUsers(params).enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                isLoading.postValue(false);

                if (response.isSuccessful() && response.body() != null) {
                    SearchResponse body = response.body();
                    // The total is refreshed from every successful response, so the page count
                    // follows the server's current count.
                    totalUsersCount = body.getCount();

                    List<SearchResult> results = body.getResults();
                    int totalPages = (int) Math.ceil((double) totalUsersCount / PAGE_LIMIT);
                    // With 4 pages and offsets 0 and 20 used, 2 < 4 keeps hasNextPage true; once
                    // all four are used it becomes false.
                    hasNextPage.postValue(usedOffsets.size() < totalPages);

                    if (results != null && !results.isEmpty()) {
                        // Shuffling also mixes the order of users within a page.
                        Collections.shuffle(results);
                        executor.execute(() -> {
                            if (isRefresh) {
                                exploreUserDao.deleteAll();
                                // nextDisplayOrder is only touched on the executor, so this reset
                                // is ordered with the writes of earlier batches.
                                nextDisplayOrder = 0;
                            }
                            List<ExploreUserEntity> entities =
                                    EntityMapper.toExploreEntities(results, nextDisplayOrder);
                            // Advances by the batch size, for example from 0 to 10 after a full
                            // page, so the next batch's orders start after this one.
                            nextDisplayOrder += entities.size();
                            exploreUserDao.insertAll(entities);
                        });
                    } else if (isRefresh) {
                        // A refresh that returns no users still clears the previous list.
                        executor.execute(exploreUserDao::deleteAll);
                    }
                } else {
                    // On an error response, hasNextPage and the used offsets stay as they were.
                    Log.e(TAG, "Failed to fetch explore users: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                isLoading.postValue(false);
                Log.e(TAG, "Network error fetching explore users", t);
            }
        });
    }

    /**
     * Removes a single explore user from local DB by their userId.
     */
    public void removeUser(String userId) {
        // Removes only the local row; the offset bookkeeping is not changed.
        executor.execute(() -> exploreUserDao.deleteById(userId));
    }
}
