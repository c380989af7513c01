/*
 * Bottom-sheet dialog where the user picks gender, branch, batch year, state and city filters from
 * dropdowns, then hands the chosen values back as a map. The caller supplies the options, the
 * current filters and the listener before the sheet is shown. onViewCreated builds the dropdown
 * adapters and then prefills them from the current filters. Apply turns the displayed labels back
 * into filter values, leaves out each "All" or blank choice, passes the map to the listener and
 * closes the sheet. Reset only puts every dropdown back to "All" and notifies no one.
 */
package com.example.frontend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Receives only the chosen filters, keyed "gender", "branch", "year", "state" and "city"; a
     * missing key means no filter, and the map is empty when everything is "All".
     */
    public interface FilterListener {
        void onFiltersApplied(Map<String, String> filters);
    }

    /**
     * May stay null, in which case Apply just closes the sheet.
     */
    private FilterListener listener;

    private AutoCompleteTextView dropdownGender, dropdownBranch, dropdownYear, dropdownState, dropdownCity;

    /**
     * These stay empty, leaving only "All" in each dropdown, unless setFilterOptions is called
     * before the view is created; later calls do not rebuild the adapters.
     */
    private List<String> branchOptions = new ArrayList<>();
    private List<String> yearOptions = new ArrayList<>();
    private List<String> stateOptions = new ArrayList<>();
    private List<String> cityOptions = new ArrayList<>();

    // Current active filters (so dropdowns are pre-filled)
    private Map<String, String> currentFilters = new HashMap<>();

    public void setFilterListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setFilterOptions(List<String> branches, List<String> years, List<String> states, List<String> cities) {
        // Null lists become empty ones; non-null lists are stored as given rather than copied.
        this.branchOptions = branches != null ? branches : new ArrayList<>();
        this.yearOptions = years != null ? years : new ArrayList<>();
        this.stateOptions = states != null ? states : new ArrayList<>();
        this.cityOptions = cities != null ? cities : new ArrayList<>();
    }

    public void setCurrentFilters(Map<String, String> filters) {
        // Copied so that edits made by the caller after this call cannot change what the sheet
        // prefills.
        this.currentFilters = filters != null ? new HashMap<>(filters) : new HashMap<>();
    }

    // Gender maps
    private static final String[] GENDER_OPTIONS = { "All", "Male", "Female", "Prefer not to say" };
    /**
     * Parallel to GENDER_OPTIONS by index: label i is sent as value i. "All" pairs with an empty
     * value, which collectFilters leaves out of the map.
     */
    private static final String[] GENDER_VALUES = { "", "male", "female", "prefer_not_to_say" };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dropdownGender = view.findViewById(R.id.dropdown_filter_gender);
        dropdownBranch = view.findViewById(R.id.dropdown_filter_branch);
        dropdownYear = view.findViewById(R.id.dropdown_filter_year);
        dropdownState = view.findViewById(R.id.dropdown_filter_state);
        dropdownCity = view.findViewById(R.id.dropdown_filter_city);
        
        MaterialButton btnApply = view.findViewById(R.id.btn_apply_filters);
        MaterialButton btnReset = view.findViewById(R.id.btn_reset);

        // Adapters and prefill are built once here from the fields already set, so options and
        // current filters must be supplied before the sheet is shown.
        setupDropdowns();
        restoreState();

        btnApply.setOnClickListener(v -> {
            Map<String, String> filters = collectFilters();
            if (listener != null) {
                listener.onFiltersApplied(filters);
            }
            // The sheet closes whether or not a listener was set.
            dismiss();
        });

        btnReset.setOnClickListener(v -> {
            // Passing false sets the text without filtering, so no suggestion list pops open.
            // Nothing is applied until the user taps Apply.
            dropdownGender.setText("All", false);
            dropdownBranch.setText("All", false);
            dropdownYear.setText("All", false);
            dropdownState.setText("All", false);
            dropdownCity.setText("All", false);
        });
    }

    private void setupDropdowns() {
        // Gender
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(requireContext(), R.layout.dropdown_item_dark,
                GENDER_OPTIONS);
        dropdownGender.setAdapter(genderAdapter);

        // Branch
        List<String> branches = new ArrayList<>();
        // "All" always comes first, ahead of the supplied options, in every dropdown.
        branches.add("All");
        branches.addAll(branchOptions);
        ArrayAdapter<String> branchAdapter = new ArrayAdapter<>(requireContext(), R.layout.dropdown_item_dark,
                branches);
        dropdownBranch.setAdapter(branchAdapter);

        // Year
        List<String> years = new ArrayList<>();
        years.add("All");
        for (String y : yearOptions) {
            // Year options are expected as two-digit suffixes: "24" is shown as "2024 Batch".
            years.add("20" + y + " Batch");
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(requireContext(), R.layout.dropdown_item_dark,
                years);
        dropdownYear.setAdapter(yearAdapter);

        // State
        List<String> states = new ArrayList<>();
        states.add("All");
        states.addAll(stateOptions);
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(requireContext(), R.layout.dropdown_item_dark,
                states);
        dropdownState.setAdapter(stateAdapter);

        // City
        List<String> cities = new ArrayList<>();
        cities.add("All");
        cities.addAll(cityOptions);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(requireContext(), R.layout.dropdown_item_dark, cities);
        dropdownCity.setAdapter(cityAdapter);
    }

    private void restoreState() {
        // Gender
        String genderVal = currentFilters.getOrDefault("gender", "");
        // A stored value that matches none of GENDER_VALUES leaves the dropdown text unchanged.
        // collectFilters then finds no label match and sends no gender filter.
        if (!genderVal.isEmpty()) {
            for (int i = 0; i < GENDER_VALUES.length; i++) {
                if (GENDER_VALUES[i].equals(genderVal)) {
                    dropdownGender.setText(GENDER_OPTIONS[i], false);
                    break;
                }
            }
        } else {
            dropdownGender.setText("All", false);
        }

        // Branch, state and city are stored as their display text, so a saved value is shown
        // directly; a missing key shows "All".
        dropdownBranch.setText(currentFilters.getOrDefault("branch", "All"), false);
        dropdownState.setText(currentFilters.getOrDefault("state", "All"), false);
        
        // City
        dropdownCity.setText(currentFilters.getOrDefault("city", "All"), false);

        String yearVal = currentFilters.getOrDefault("year", "");
        if (!yearVal.isEmpty()) {
            // Rebuilds the same label that setupDropdowns uses, so a stored "24" shows as "2024
            // Batch".
            dropdownYear.setText("20" + yearVal + " Batch", false);
        } else {
            dropdownYear.setText("All", false);
        }
    }

    private Map<String, String> collectFilters() {
        Map<String, String> filters = new HashMap<>();

        // Gender
        String gender = dropdownGender.getText().toString();
        // Matches the displayed label against GENDER_OPTIONS; text that matches no label adds no
        // gender entry.
        for (int i = 0; i < GENDER_OPTIONS.length; i++) {
            if (GENDER_OPTIONS[i].equals(gender)) {
                if (!GENDER_VALUES[i].isEmpty()) {
                    filters.put("gender", GENDER_VALUES[i]);
                }
                break;
            }
        }

        // Branch
        String branch = dropdownBranch.getText().toString();
        // Empty text, for example when nothing was ever set, is treated like "All" and adds no
        // filter.
        if (!"All".equals(branch) && !branch.isEmpty()) {
            filters.put("branch", branch);
        }

        // Year — convert "2024 Batch" → "24"
        String yearText = dropdownYear.getText().toString();
        if (!"All".equals(yearText) && !yearText.isEmpty()) {
            // The text always comes from the "20" + year + " Batch" pattern, so removing the
            // suffix and then the first two characters turns "2024 Batch" back into "24".
            String yearTrimmed = yearText.replace(" Batch", "");
            // Drop the "20" prefix: "2024" → "24"
            filters.put("year", yearTrimmed.substring(2));
        }

        // State
        String state = dropdownState.getText().toString();
        if (!"All".equals(state) && !state.isEmpty()) {
            filters.put("state", state);
        }
        
        // City
        String city = dropdownCity.getText().toString();
        if (!"All".equals(city) && !city.isEmpty()) {
            filters.put("city", city);
        }

        // Holds only the fields set to something other than "All", so applying straight after
        // Reset returns an empty map.
        return filters;
    }
}
