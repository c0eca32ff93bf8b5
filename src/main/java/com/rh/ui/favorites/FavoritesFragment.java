/*
 * Shows the user's favorite stations: a cached copy first, then whatever an authenticated
 * favorites request returns. onCreateView wires the list and adapter, shows the decrypted cache
 * synchronously through showCached, and starts a network fetch whose UpdateList callback
 * re-renders only when the station id order differs and re-encrypts the result into the cache. A
 * "refreshFavorites" fragment result, fired by the adapter after a delete, repeats that fetch. The
 * fragment owns state the adapter reads back: the reorder-handle flag, the current list and the
 * ItemTouchHelper that requestDrag uses.
 */
package com.rh.ui.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentFavoritesBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.EncryptUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements StartDragListener {

    private FragmentFavoritesBinding binding;
    private RecyclerView favoriteList;
    private TextView noFavorites;
    private FavoritesRecyclerAdapter adapter;
    /**
     * Replaced on every showFavorites call; requestDrag needs it to be non-null.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Last list handed to showFavorites; UpdateList compares incoming ids against it.
     */
    private List<Station> currentStations = new ArrayList<>();
    /**
     * Read by the adapter on each bind to show or hide the reorder handle; toggled by its "move"
     * menu item.
     */
    private boolean toShowMoveButton = false;

//region lifecycle
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FavoritesViewModel favoritesViewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);

        // attachToRoot is false because the fragment returns the root itself from onCreateView.
        binding = FragmentFavoritesBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();
        favoriteList = binding.favoriteList;
        noFavorites = binding.noFavorites;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        favoriteList.setLayoutManager(layoutManager);

        adapter = new FavoritesRecyclerAdapter(new FavoriteStationDiffCallBack());
        // Set before any row is bound, since every row listener in the adapter goes through this
        // fragment.
        adapter.setFragment(this);

        // Every favorites read and write here and in the adapter uses this one preferences file in
        // private mode.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // Registered on the activity's fragment manager, so results set by the adapter reach it;
        // passing this as lifecycle owner ties the listener to this fragment's lifecycle.
        getActivity().getSupportFragmentManager().setFragmentResultListener("refreshFavorites", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                Logger.info("FavoritesFragment", "__refreshFavorites__");

                // Read at call time, so a favorite just removed by the adapter is already gone
                // from the query.
                String favorites = pref.getString("favorites", "");

                // The Handler is created on the thread running this callback, the main thread, so
                // UpdateList posts its UI work back there.
                OkHttpHandler okHttpHandler = new OkHttpHandler(getActivity(), pref, new UpdateList(FavoritesFragment.this, new Handler()), new TypeReference<Page<Station>>() {}, Page.class);
                // The stored favorites string is appended unchanged; with nothing stored the
                // parameter is empty.
                String url = "https://api.stations.example/v1/user/favorites?stations=" + favorites;
                // The thread-pool executor lets this request run alongside other AsyncTasks
                // instead of queuing behind them on the default serial executor.
                okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder()
                                .method(Method.GET)
                                .url(url)
                                .isAuth(true)
                                .build()
                );
            }
        });

        String favorites = pref.getString("favorites", "");

        Logger.info("FavoritesFragment", "before OkHttpHandler");
        // Same request as the refresh listener, made once when the view is created.
        OkHttpHandler okHttpHandler = new OkHttpHandler(getActivity(), pref, new UpdateList(FavoritesFragment.this, new Handler()), new TypeReference<Page<Station>>() {}, Page.class);
        String url = "https://api.stations.example/v1/user/favorites?stations=" + favorites;
        okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                OkHttpParams.builder()
                        .method(Method.GET)
                        .url(url)
                        .isAuth(true)
                        .build()
        );

        // Runs synchronously, so the cached list shows and touchHelper exists before the network
        // result arrives.
        showCached();

        return root;
    }
    @Override
    public void onStart() {
        super.onStart();
        Logger.info("FavoritesFragment", "onStart()");
        ((MainActivity)getActivity()).getToolbarTitle().setText("Radio Hub");
        ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.page_favorites));
        ((MainActivity)getActivity()).getToolbarCont().removeAllViews();
        ((MainActivity)getActivity()).showPlayer(true);
    }
    @Override
    public void onResume() {
        super.onResume();
        Logger.info("FavoritesFragment", "onResume()");

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("initPage", "favorites");
        // commit writes synchronously, so initPage is stored once onResume returns.
        editor.commit();
    }
    @Override
    public void onStop() {
        super.onStop();
        Logger.info("FavoritesFragment", "onStop()");
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.info("FavoritesFragment", "onDestroyView()");
        // Drops the binding with the view; later UI updates are gated by
        // UIUtils.isFragmentInactive in UpdateList.
        binding = null;
    }
//endregion

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is set by showFavorites, which showCached already ran during onCreateView.
        touchHelper.startDrag(viewHolder);
    }

    public boolean isToShowMoveButton() {
        return toShowMoveButton;
    }
    public void setToShowMoveButton(boolean toShowMoveButton) {
        this.toShowMoveButton = toShowMoveButton;
    }

    /**
     * Decrypts the "cacheFavorites" preference with the stored username and a device-derived key,
     * then renders it; with no cache or any failure it renders an empty list, which shows the
     * empty-state text.
     */
    private void showCached() {

        Logger.info("FavoritesFragment", "showCached() START");

        List<Station> stations = new ArrayList<>();

        try {
            SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            String userName = pref.getString("username", null);
            String cache = pref.getString("cacheFavorites", null);

            if (cache != null) {
                // Must match the key built in UpdateList.update, or the cache written there cannot
                // be read back.
                String key = "rh" + Build.MANUFACTURER;
                String cacheDecrypted = EncryptUtils.decrypt(userName, key, cache);
                stations = SerializationUtils.deserialize(new TypeReference<List<Station>>() {}, cacheDecrypted);
            }
        } catch (Exception e) {
            Logger.error(getActivity(), "FavoritesFragment", "show cached()", e);
        }

        // Called even when stations is empty, so the visibility of the empty-state text is settled
        // in every case.
        showFavorites(this, stations);

        Logger.info("FavoritesFragment", "showCached() END");
    }

    /**
     * Each call reattaches the adapter and builds a new ItemTouchHelper for the list in place of
     * the previous one.
     */
    private void showFavorites(FavoritesFragment fragment, List<Station> stations) {

        Logger.info("FavoritesFragment","showFavorites().stations=" + SerializationUtils.serializeSafe(fragment.getActivity(), stations));

        fragment.favoriteList.setAdapter(adapter);
        adapter.submitList(stations);
        // Forces every row to rebind on top of the diff, since identity-based diffing treats
        // freshly deserialized stations as new items anyway.
        adapter.notifyDataSetChanged();

        ItemTouchHelper.Callback callback = new ItemMoveCallback(adapter);
        if (touchHelper != null) {
            // Detaches the previous helper so it stops handling drag gestures on this list before
            // the new one attaches.
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(favoriteList);

        // Kept so the next UpdateList.update can compare ids against what is on screen.
        fragment.currentStations = stations;

        // Exactly one of the empty-state text and the list is visible.
        fragment.noFavorites.setVisibility(stations.isEmpty() ? View.VISIBLE : View.GONE);
        fragment.favoriteList.setVisibility(stations.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Callback passed to OkHttpHandler; holds the fragment explicitly instead of as an implicit
     * outer instance.
     */
    private static class UpdateList implements UpdateUI<Page<Station>> {

        private FavoritesFragment fragment;
        private Handler handler;

        public UpdateList (FavoritesFragment fragment, Handler handler) {
            this.fragment = fragment;
            this.handler = handler;
        }

        @Override
        public void update(Page<Station> stationPage) {
            // If the fragment is inactive, neither the re-render nor the cache write happens.
            if (UIUtils.isFragmentInactive(fragment)) return;

            Logger.info("FavoritesFragment", "UpdateList.update(), stationPage="
                    + SerializationUtils.serializeSafe(fragment.getActivity(), stationPage));

            // Posted to the Handler created alongside this callback, so the list comparison and
            // re-render run on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    List<Integer> oldStationsIds = new ArrayList<>();
                    for (Station station : fragment.currentStations) {
                        oldStationsIds.add(station.getId());
                    }

                    List<Integer> newStationsIds = new ArrayList<>();
                    for (Station station : stationPage.getContent()) {
                        newStationsIds.add(station.getId());
                    }

                    // Compares ids in order only: [3, 7] against [7, 3] re-renders, while the same
                    // ids with a changed title do not.
                    if (!oldStationsIds.equals(newStationsIds)) {
                        fragment.showFavorites(fragment, stationPage.getContent());
                    }
                }
            });

            // Runs outside the posted block, on the caller's thread, so the cache is rewritten
            // with every response, even one that did not change the screen.
            SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            String userName = pref.getString("username", null);
            String key = "rh" + Build.MANUFACTURER;
            try {
                // Serializes the content to text, then encrypts it with the same username and key
                // that showCached decrypts with.
                editor.putString("cacheFavorites", EncryptUtils.encrypt(userName, key, SerializationUtils.serialize(stationPage.getContent())));
                editor.commit();
            } catch (GeneralSecurityException | IOException e) {
                Logger.error(fragment.getActivity(), "FavoritesFragment", e.getMessage(), e);
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public Context getApplicationContext() {
            // Resolved through the fragment's activity at call time.
            return fragment.getActivity().getApplicationContext();
        }
    }
}
