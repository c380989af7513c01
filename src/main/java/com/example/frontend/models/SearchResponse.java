package com.example.frontend.models;

import java.util.List;

/**
 * Response of users/search/ and users/explore/: the total match count and one page of results.
 */
public class SearchResponse {
    private int count;
    private List<SearchResult> results;

    public int getCount() { return count; }
    public List<SearchResult> getResults() { return results; }
}
