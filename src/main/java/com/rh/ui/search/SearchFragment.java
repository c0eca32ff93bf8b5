/*
 * Hosts a two-page search pager: page 0 holds a SearchConfigFragment and page 1 a
 * SearchResultFragment linked back to this fragment. The tab strip stays hidden and swiping stays
 * off until a "showResult" fragment result arrives on the activity's fragment manager; that result
 * reveals them and jumps to the result page. A saved "initPageSearch" preference can open the
 * result page directly, and onStart then reveals the tabs. As the result page's SearchResultOuter,
 * it also decides what back does there.
 */
package com.rh.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.databinding.FragmentSearchBinding;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

public class SearchFragment extends Fragment implements SearchResultOuter {

    private FragmentSearchBinding binding;

    private TabLayout tabLayout;
    private ViewPager2 pager;
    private DemoCollectionAdapter demoCollectionAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Logger.info("SearchFragment", "onCreateView()");
        SearchViewModel searchViewModel =
                new ViewModelProvider(this).get(SearchViewModel.class);

        binding = FragmentSearchBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();

        tabLayout = binding.tabLayout;
        pager = binding.pager;
        demoCollectionAdapter = new DemoCollectionAdapter(this);
        pager.setAdapter(demoCollectionAdapter);

        // tabs stay hidden and swiping disabled until a result is shown
        tabLayout.setVisibility(View.GONE);
        pager.setUserInputEnabled(false);

        // The listener sits on the activity's fragment manager but is tied to this fragment's
        // lifecycle, so a "showResult" result posted by any fragment of the activity is delivered
        // while this fragment is started, and the listener is removed once this fragment is
        // destroyed.
        getActivity().getSupportFragmentManager().setFragmentResultListener("showResult", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                Logger.info("SearchFragment", "__showResult__");
                tabLayout.setVisibility(View.VISIBLE);
                pager.setUserInputEnabled(true);
                pager.setCurrentItem(1);
            }
        });


        // attach needs the pager's adapter to be set first, which happened above; position 0
        // becomes the config tab and position 1 the result tab.
        new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> {
                    switch (position) {
                        case 0:
                            tab.setText(getResources().getString(R.string.search_title_config));
                            break;
                        case 1:
                            tab.setText(getResources().getString(R.string.search_title_result));
                            break;
                    }
                }
        ).attach();

        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // Only the value "results" changes the start page; the default and any other stored value
        // leave the pager on page 0.
        String initPage = prefs.getString("initPageSearch", "nodirection22");
        switch (initPage) {
            case "results":
                pager.setCurrentItem(1);
                break;
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start also resets MainActivity's shared toolbar: a fixed title, the search
        // subtitle, an emptied custom container, and the player shown.
        Logger.info("SearchFragment", "onStart()");
        ((MainActivity)getActivity()).getToolbarTitle().setText("Radio Hub");
        ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.page_search));
        ((MainActivity)getActivity()).getToolbarCont().removeAllViews();
        ((MainActivity)getActivity()).showPlayer(true);

        // onCreateView always hides the tabs, so a pager already past page 0 (opened on results by
        // the preference, or restored there) would otherwise show results with no tabs and no
        // swiping.
        if (pager.getCurrentItem() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
            pager.setUserInputEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores "search" under "initPage", a different key from "initPageSearch", on every
        // resume, using the synchronous commit.
        editor.putString("initPage", "search");
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        Logger.info("SearchFragment", "onDestroyView()");
    }

    @Override
    public SearchType getType() {
        // Tells the result page that its host is the search screen.
        return SearchType.SEARCH;
    }

    @Override
    public void onBack(SearchResultFragment fragment, OnBackPressedCallback callback) {
        // If the result fragment is not reported inactive, back only returns to the config page.
        // Otherwise this callback is disabled before the back press is dispatched again, so the
        // dispatcher hands it to the next enabled handler instead of calling this one in a loop.
        Logger.info("SearchFragment", "onBack(), fragmentInactive:" + UIUtils.isFragmentInactive(fragment));
        if (!UIUtils.isFragmentInactive(fragment)) {
            pager.setCurrentItem(0);
        } else {
            callback.setEnabled(false);
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Creates pages on demand by position: position 1 gets a result fragment holding a reference
     * to this SearchFragment, and any other position (0, given a count of 2) gets a new config
     * fragment.
     */
    public class DemoCollectionAdapter extends FragmentStateAdapter {
        public DemoCollectionAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            Logger.info("SearchFragment", "DemoCollectionAdapter.createFragment(), position:" + position);
            switch (position) {
                case 1:
                    SearchResultFragment fragment = new SearchResultFragment();
                    fragment.setOuterFragment(SearchFragment.this);
                    return fragment;
            }
            return new SearchConfigFragment();
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
