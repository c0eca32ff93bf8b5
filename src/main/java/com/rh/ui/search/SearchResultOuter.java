/*
 * Lets a fragment that hosts SearchResultFragment report its SearchType and handle back presses
 * from the result page.
 */
package com.rh.ui.search;

import androidx.activity.OnBackPressedCallback;

public interface SearchResultOuter {
    static enum SearchType {
        START,
        SEARCH
    }
    public SearchType getType();
    public void onBack(SearchResultFragment searchResultFragment, OnBackPressedCallback onBackPressedCallback);
}
