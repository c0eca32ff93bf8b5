/*
 * Runs the start screen as a two-page pager: page 0 is the search configuration, page 1 the search
 * results. Tabs and swiping stay hidden until results exist. Other fragments switch pages by
 * posting the "showStartConfig" or "showStartResult" fragment result on the activity's fragment
 * manager. A stored preference can also open the results page directly. The inner adapter builds
 * both pages and passes this fragment to the results page as its host, which then calls getType
 * and onBack.
 */
package com.rh.ui.start;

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
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.databinding.FragmentStartBinding;
import com.rh.ui.search.SearchResultFragment;
import com.rh.ui.search.SearchResultOuter;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

public class StartFragment extends Fragment implements SearchResultOuter {

    private FragmentStartBinding binding;
    private TabLayout tabLayout;
    private ViewPager2 pager;
    private DemoCollectionAdapter demoCollectionAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Logger.info("StartFragment", "onCreateView()");
        binding = FragmentStartBinding.inflate(inflater, container, false);
        LinearLayout rootView = binding.getRoot();
        tabLayout = binding.tabLayout;
        pager = binding.pager;
        demoCollectionAdapter = new DemoCollectionAdapter(this);
        pager.setAdapter(demoCollectionAdapter);

        // Keeping tabs and swiping off stops the user from moving to the results page by hand
        // before a result is posted.
        tabLayout.setVisibility(View.GONE);
        pager.setUserInputEnabled(false); // disabled by default

        // With this fragment as lifecycle owner, results arrive only while it is started, and the
        // listener is dropped when it is destroyed.
        getActivity().getSupportFragmentManager().setFragmentResultListener("showStartConfig", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                Logger.info("StartFragment", "__showStartConfig__");
                pager.setCurrentItem(0);
            }
        });

        // Tabs and swiping are unlocked before moving to page 1, so afterwards the results page
        // stays reachable by tab or swipe.
        getActivity().getSupportFragmentManager().setFragmentResultListener("showStartResult", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                Logger.info("StartFragment", "__showStartResult__");

                tabLayout.setVisibility(View.VISIBLE);
                pager.setUserInputEnabled(true);
                pager.setCurrentItem(1);
            }
        });

        // Positions other than 0 and 1 would get no label, which cannot happen while the adapter
        // reports two items.
        new TabLayoutMediator(tabLayout, pager, (tab, i) -> {
            switch (i){
                case 0:
                    tab.setText(getResources().getString(R.string.search_title_config));
                    break;
                case 1:
                    tab.setText(getResources().getString(R.string.search_title_result));
                    break;
            }
        }).attach();


        // The default "nodirection22" matches no case, so the pager stays on page 0 unless
        // "results" is stored. Opening on page 1 here leaves the tabs hidden until onStart shows
        // them.
        String initPageStart =
                getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).getString("initPageStart", "nodirection22");
        switch (initPageStart) {
            case "results":
                pager.setCurrentItem(1);
                break;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("StartFragment", "onStart()");

        ((MainActivity) getActivity()).getToolbarTitle().setText("Radio Hub");
        ((MainActivity) getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.page_start));
        ((MainActivity) getActivity()).getToolbarCont().removeAllViews();
        ((MainActivity) getActivity()).showPlayer(true);

        // Covers a pager that opened on page 1 from the stored preference, where no
        // "showStartResult" result was posted to unlock the tabs.
        if (pager.getCurrentItem() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
            pager.setUserInputEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // commit writes synchronously, so "initPage" reads "start" as soon as this returns.
        SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).edit();
        editor.putString("initPage", "start");
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        Logger.info("StartFragment", "onDestroyView()");
    }

    /**
     * Only position 1 gets a results fragment wired back to this host; every other position falls
     * through to the config fragment.
     */
    public class DemoCollectionAdapter extends FragmentStateAdapter {
        public DemoCollectionAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            Logger.info("StartFragment", "DemoCollectionAdapter.createFragment(), position:" + position);
            Fragment fragment;
            switch(position) {
                case 1:
                    fragment = new SearchResultFragment();
                    ((SearchResultFragment)fragment).setOuterFragment(StartFragment.this);
                    break;
                default:
                    fragment = new StartConfigFragment();
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }


    @Override
    public SearchType getType() {
        return SearchType.START;
    }

    /**
     * An active results page goes back to the config page; an inactive one passes the press on.
     */
    @Override
    public void onBack(SearchResultFragment fragment, OnBackPressedCallback callback) {
        Logger.info("StartFragment", "onBack(), fragmentInactive:" + UIUtils.isFragmentInactive(fragment));
        if (!UIUtils.isFragmentInactive(fragment)) {
            pager.setCurrentItem(0);
        } else {
            // let the next back handler take over
            callback.setEnabled(false);
            // Disabling the callback first keeps the re-dispatched press from reaching this same
            // callback again.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

}
