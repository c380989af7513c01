/*
 * Gson model of the filter choices from getFilterOptions: four string lists bound to the keys
 * states, cities, branches and years. An absent key leaves its list null, not empty.
 */
package com.example.frontend.models;

import java.util.List;

public class FilterOptions {
    private List<String> states;
    private List<String> cities;
    private List<String> branches;
    private List<String> years;
    
    public List<String> getStates() {
        return states;
    }
    
    public List<String> getCities() {
        return cities;
    }
    
    public List<String> getBranches() {
        return branches;
    }
    
    public List<String> getYears() {
        return years;
    }
}
