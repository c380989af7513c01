/*
 * Searches users by a typed query combined with filters chosen in a bottom sheet and shows the
 * matches in a list. Each edit is debounced on a main-thread handler before performSearch copies
 * activeFilters, adds an optional "q" entry and sends them through ApiService; the callback then
 * picks one of four display states. Filter options are fetched once at creation and handed to the
 * sheet, and applying or removing a filter rebuilds the chips and runs the search again.
 * activeFilters, searchCall and searchRunnable are shared by these paths, and initViews must bind
 * the views before any search or state change runs.
 */
package com.example.frontend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.models.FilterOptions;
import com.example.frontend.models.SearchResponse;
import com.example.frontend.models.SearchResult;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.google.android.material.chip.Chip;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements FilterBottomSheetFragment.FilterListener {
    /**
     * Pause after the last edit before searching; each edit restarts it, so five keystrokes 100 ms
     * apart cause one search 300 ms after the fifth.
     */
    private static final long DEBOUNCE_DELAY_MS = 300;
    private static final String TAG = "SearchActivity";
    private SearchResultAdapter adapter;
    private ApiService apiService;
    private LinearLayout emptyStateInitial;
    private LinearLayout emptyStateNoResults;
    private EditText etSearch;
    private LinearLayout filterChips;
    private HorizontalScrollView filterChipsContainer;
    /**
     * Stays null until loadFilterOptions succeeds; until then the sheet opens without option
     * lists.
     */
    private FilterOptions filterOptions;
    private ImageView ivClear;
    private ProgressBar progressSearch;
    private RecyclerView rvResults;
    private Runnable searchRunnable;
    /** The latest search request; a newer search cancels it so its late answer is dropped. */
    private Call<SearchResponse> searchCall;
    /**
     * Bound to the main looper, so posted searches run on the UI thread and may touch views
     * directly.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Filter key to chosen value; onFiltersApplied replaces the whole map, and each chip's close
     * icon removes one key from it.
     */
    private Map<String, String> activeFilters = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.apiService = ApiClient.getClient().create(ApiService.class);
        // Must run before setupSearch, which attaches its watcher to the etSearch field bound
        // here.
        initViews();
        setupSearch();
        loadFilterOptions();
    }

    private void initViews() {
        this.etSearch = findViewById(R.id.et_search);
        this.ivClear = findViewById(R.id.iv_clear);
        this.rvResults = findViewById(R.id.rv_results);
        this.progressSearch = findViewById(R.id.progress_search);
        this.emptyStateInitial = findViewById(R.id.empty_state_initial);
        this.emptyStateNoResults = findViewById(R.id.empty_state_no_results);
        this.filterChipsContainer = findViewById(R.id.filter_chips_container);
        this.filterChips = findViewById(R.id.filter_chips);
        this.adapter = new SearchResultAdapter(this);
        this.rvResults.setLayoutManager(new LinearLayoutManager(this));
        this.rvResults.setAdapter(this.adapter);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
        });
        this.ivClear.setOnClickListener(v -> {
            this.etSearch.setText("");
            this.etSearch.requestFocus();
        });
        findViewById(R.id.btn_filter).setOnClickListener(v -> {
            showFilterSheet();
        });
        this.etSearch.requestFocus();
        // Starts with only the initial empty state visible, before any text is typed.
        showState(State.INITIAL);
    }

    private void setupSearch() {
        this.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field holds text.
                ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Debounce: only search once typing has paused
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                // Reads the field when the delay ends, trimmed, so "  ali " searches "ali"; a
                // blank query with no filters clears the list and sends no request.
                searchRunnable = () -> {
                    String query = s.toString().trim();
                    if (!query.isEmpty() || !activeFilters.isEmpty()) {
                        performSearch(query);
                    } else {
                        showState(State.INITIAL);
                        adapter.setResults(Collections.emptyList());
                    }
                };
                searchHandler.postDelayed(searchRunnable, DEBOUNCE_DELAY_MS);
            }
        });
    }

    private void performSearch(String query) {
        showState(State.LOADING);
        // Copied so that adding "q" never leaks into activeFilters; one filter entry plus the
        // query "ali" sends that entry and q=ali.
        Map<String, String> params = new HashMap<>(this.activeFilters);
        if (!query.isEmpty()) {
            params.put("q", query);
        }
        // Only one search is in flight; the older one is cancelled before the new call is stored.
        if (this.searchCall != null) {
            this.searchCall.cancel();
        }
        this.searchCall = this.apiService.searchUsers(params);
        this.searchCall.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                // A non-empty list shows RESULTS; a null or empty list clears the adapter and
                // shows NO_RESULTS.
                if (response.isSuccessful() && response.body() != null) {
                    List<SearchResult> results = response.body().getResults();
                    if (results != null && !results.isEmpty()) {
                        adapter.setResults(results);
                        showState(State.RESULTS);
                        return;
                    } else {
                        adapter.setResults(Collections.emptyList());
                        showState(State.NO_RESULTS);
                        return;
                    }
                }
                // An expired session closes the screen instead of showing a state.
                if (response.code() == 401) {
                    Toast.makeText(SearchActivity.this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Other error codes show NO_RESULTS without clearing the adapter, whose rows stay
                // hidden while the list is gone.
                Log.e(TAG, "Search failed: " + response.code());
                showState(State.NO_RESULTS);
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                // A search replaced by a newer one ends here; the newer one updates the screen.
                if (call.isCanceled()) {
                    return;
                }
                Log.e(TAG, "Search network error", t);
                Toast.makeText(SearchActivity.this, "Network error. Check your connection.", Toast.LENGTH_SHORT).show();
                // A network failure returns to the initial view rather than the no-results view.
                showState(State.INITIAL);
            }
        });
    }

    private void loadFilterOptions() {
        this.apiService.getFilterOptions().enqueue(new Callback<FilterOptions>() {
            @Override
            public void onResponse(Call<FilterOptions> call, Response<FilterOptions> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Kept only for the next showFilterSheet call; sheets already open are not
                    // updated.
                    filterOptions = response.body();
                }
            }

            @Override
            public void onFailure(Call<FilterOptions> call, Throwable t) {
                Log.e(TAG, "Failed to load filter options", t);
            }
        });
    }

    private void showFilterSheet() {
        // A new sheet is built each time and seeded with the current filters so it opens showing
        // what is already applied.
        FilterBottomSheetFragment sheet = new FilterBottomSheetFragment();
        sheet.setFilterListener(this);
        sheet.setCurrentFilters(this.activeFilters);
        if (this.filterOptions != null) {
            // The four option lists are passed together only when the options call has succeeded.
            sheet.setFilterOptions(this.filterOptions.getBranches(), this.filterOptions.getYears(), this.filterOptions.getStates(), this.filterOptions.getCities());
        }
        sheet.show(getSupportFragmentManager(), "FilterBottomSheet");
    }

    @Override
    public void onFiltersApplied(Map<String, String> filters) {
        // Stores the sheet's map itself, so later chip removals change that same map.
        this.activeFilters = filters;
        updateFilterChips();
        String query = this.etSearch.getText().toString().trim();
        // When query and filters are both empty no search is made and the screen keeps its current
        // state.
        if (!query.isEmpty() || !this.activeFilters.isEmpty()) {
            performSearch(query);
        }
    }

    private void updateFilterChips() {
        // Chips are rebuilt from scratch on every change so they always mirror activeFilters; with
        // no filters the whole strip is hidden.
        this.filterChips.removeAllViews();
        if (this.activeFilters.isEmpty()) {
            this.filterChipsContainer.setVisibility(View.GONE);
            return;
        }
        this.filterChipsContainer.setVisibility(View.VISIBLE);
        for (final Map.Entry<String, String> entry : this.activeFilters.entrySet()) {
            Chip chip = new Chip(this);
            // Each chip shows "key: value" for one entry of activeFilters.
            chip.setText(entry.getKey() + ": " + entry.getValue());
            chip.setCloseIconVisible(true);
            chip.setOnCloseIconClickListener(v -> {
                // Removing a filter rebuilds the chips, then either searches with what is left or,
                // if nothing is left, resets to the initial view with an empty list.
                this.activeFilters.remove(entry.getKey());
                updateFilterChips();
                String query = this.etSearch.getText().toString().trim();
                if (!query.isEmpty() || !this.activeFilters.isEmpty()) {
                    performSearch(query);
                } else {
                    showState(State.INITIAL);
                    this.adapter.setResults(Collections.emptyList());
                }
            });
            this.filterChips.addView(chip);
        }
    }

    /**
     * The four display modes that showState maps onto the initial view, spinner, result list and
     * no-results view.
     */
    private enum State {
        INITIAL,
        LOADING,
        RESULTS,
        NO_RESULTS
    }

    private void showState(State state) {
        // Exactly one of the four views is visible for any state.
        this.emptyStateInitial.setVisibility(state == State.INITIAL ? View.VISIBLE : View.GONE);
        this.emptyStateNoResults.setVisibility(state == State.NO_RESULTS ? View.VISIBLE : View.GONE);
        this.progressSearch.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        this.rvResults.setVisibility(state == State.RESULTS ? View.VISIBLE : View.GONE);
    }
}
