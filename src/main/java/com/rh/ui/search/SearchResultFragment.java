/*
 * Shows one search mode's station results (START or SEARCH, taken from the parent
 * SearchResultOuter) as an endlessly scrolling list, with a favorite toggle and a play button on
 * each row. When the view is created it restores that mode's last list from an encrypted
 * preference cache, along with its saved scroll position. It then replaces the list whenever a
 * "searchResultStations" fragment result delivers fresh JSON. Scrolling to the last fully visible
 * row calls loadMore, which appends a null loading row, builds the query from search preferences
 * and a stored page counter, and starts an async HTTP request. The UpdateSearch callback for that
 * request appends the page, drops the loading row and rewrites the cache. The stations list is one
 * mutable instance shared by the fragment, the adapter and the callback, and isLoading and
 * isMoreExists gate paging between a request and its reply.
 */
package com.rh.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentSearchResultBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ApiErrorResponse;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.ui.commons.PrefCommons;
import com.rh.utils.EncryptUtils;
import com.rh.utils.FirebaseAnalyticsUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class SearchResultFragment extends Fragment {

    /**
     * View binding for the result layout; it is set to null in onDestroyView, so it is only valid
     * between onCreateView and onDestroyView.
     */
    private FragmentSearchResultBinding binding;

    /**
     * Station ids as strings. The adapter holds this same set instance, so every refresh clears
     * and refills it in place rather than assigning a new set.
     */
    private Set<String> favorites;
    private StationRecyclerAdapter stationAdapter;
    private RecyclerView stationList;
    private TextView noStations;
    /**
     * Filled only by setOuterFragment; onCreateView reads the parent directly instead.
     */
    private SearchResultOuter outerFragment;
    private SearchResultOuter.SearchType outerFragmentType;

    /**
     * Set true by loadMore and set back to false by a runnable posted from UpdateSearch.update or
     * onError; while true, onScrolled starts no new page request.
     */
    private boolean isLoading = false;
    private boolean isMoreExists = true; // false once a page comes back empty, until a new search

    /**
     * The list the adapter shows and the list UpdateSearch appends to; loadMore adds a trailing
     * null to it in place. It stays null until the cache restore or a "searchResultStations"
     * result assigns it, and loadMore does nothing while it is null.
     */
    private List<Station> stations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("SearchResultFragment", "onCreateView()");

        SearchViewModel searchViewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        final Context context = this.getActivity().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Favorites are stored as one comma-joined string, for example "12,7", which becomes
        // {"12","7"}; an empty stored value splits to {""}, and that blank entry is removed on the
        // next line.
        String favoritesStr = pref.getString("favorites", "");
        favorites = new HashSet<>(Arrays.asList(favoritesStr.split(",")));
        favorites.remove("");

        binding = FragmentSearchResultBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();
        stationList = binding.stationList;
        noStations = binding.noStations;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        stationList.setLayoutManager(layoutManager);

        // The adapter gets a reference to this fragment (for the activity, preferences and
        // fragment results) and to the shared favorites set.
        stationAdapter = new StationRecyclerAdapter(new StationDiffCallBack());
        stationAdapter.setFragment(this);
        stationAdapter.setFavorites(favorites);
        stationList.setAdapter(stationAdapter);

        try {

            Logger.info("SearchResultFragment", "onCreateView(), outerFragmentType1=" + outerFragmentType);

            // The mode is taken from the parent fragment here, overwriting any value
            // setOuterFragment stored. If there is no parent, the thrown exception lands in the
            // catch below and nothing is restored.
            SearchResultOuter searchResultOuter = (SearchResultOuter) requireParentFragment();
            outerFragmentType = searchResultOuter.getType();

            Logger.info("SearchResultFragment", "onCreateView(), outerFragmentType2=" + outerFragmentType);

            String prefCacheStations = null;

            // Each mode keeps its own cached list under its own preference key.
            if (outerFragmentType == SearchResultOuter.SearchType.START) {
                prefCacheStations = "cacheStationsStart";
            } else if (outerFragmentType == SearchResultOuter.SearchType.SEARCH) {
                prefCacheStations = "cacheStationsSearch";
            }

            String userName = pref.getString("username", null);
            String stationsEncrypted = pref.getString(prefCacheStations, null);
            // Decrypts with the stored username and the same manufacturer-based value that
            // UpdateSearch.update uses when it writes this cache.
            String stationsJson = EncryptUtils.decrypt(userName, "kh" + Build.MANUFACTURER, stationsEncrypted);

            TypeReference<List<Station>> typeReference = new TypeReference<List<Station>>() {
            };
            List cachedStations = SerializationUtils.deserialize(typeReference, stationsJson);
            stations = cachedStations;

            // The adapter may already hold this same list instance, and ListAdapter skips a
            // submitted list identical to its current one, so notifyDataSetChanged forces the
            // rebind.
            stationAdapter.submitList(cachedStations);
            stationAdapter.notifyDataSetChanged();

            // Exactly one of the empty-state text and the list is shown.
            noStations.setVisibility(cachedStations.isEmpty() ? View.VISIBLE : View.GONE);
            stationList.setVisibility(cachedStations.isEmpty() ? View.GONE : View.VISIBLE);

            int firstPos = 0;
            String prefFirstPos = null;

            if (outerFragmentType == SearchResultOuter.SearchType.START) {
                prefFirstPos = "resultsStartFirstPos";
            } else if (outerFragmentType == SearchResultOuter.SearchType.SEARCH) {
                prefFirstPos = "resultsSearchFirstPos";
            }

            // A default of -1 means no position was saved; a stored -1 (no row fully visible at
            // the last scroll) is treated the same way.
            firstPos = pref.getInt(prefFirstPos, -1);

            Logger.info("SearchResultFragment", "firstPos=" + firstPos);

            // Restores the scroll position only when there is something to scroll to and a real
            // position was saved.
            if (CollectionUtils.isNotEmpty(cachedStations) && firstPos > -1) {
                stationList.scrollToPosition(firstPos);
            }

        } catch (Exception e) {
            // Any failure here, such as a missing cache, a decryption or parse error, or a missing
            // parent, is only logged, and the list keeps its inflated state.
            Logger.error(this.getActivity(), "SearchResultFragment", e.getMessage(), e);
        }

        // Back presses are handed to the parent together with this callback. Because the callback
        // is registered against the view lifecycle owner below, it is removed when the view is
        // destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                Logger.info("SearchResultFragment", "onBack()");
                SearchResultOuter searchResultOuter = (SearchResultOuter) requireParentFragment();
                searchResultOuter.onBack(SearchResultFragment.this, this);
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        // Receives a fresh result set as a JSON array under "stations". It is wrapped in an
        // ArrayList so that loadMore can append to it, and isMoreExists is reset so paging resumes
        // for the new search.
        getActivity().getSupportFragmentManager().setFragmentResultListener("searchResultStations", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                Logger.info("SearchResultFragment", "__stations__");
                String stationsStr = bundle.getString("stations");
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    List stations = new ArrayList(Arrays.asList(objectMapper.readValue(stationsStr, Station[].class)));
                    SearchResultFragment.this.stations = stations;
                    isMoreExists = true;
                    // The adapter and visibility updates are posted to the list view's queue, so
                    // they run on the main thread after this listener returns.
                    stationList.post(new Runnable() {
                        @Override
                        public void run() {
                            stationAdapter.submitList(stations);
                            stationAdapter.notifyDataSetChanged();
                            noStations.setVisibility(stations.isEmpty() ? View.VISIBLE : View.GONE);
                            stationList.setVisibility(stations.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    });
                } catch (JsonProcessingException e) {
                    // On a parse error the previous list stays in place.
                    e.printStackTrace();
                }
            }
        });

        // StationViewHolder's favorite toggle sets this same result key. On each delivery the
        // shared set is reloaded from preferences and every row is rebound, so all favorite icons
        // match the stored state.
        getActivity().getSupportFragmentManager().setFragmentResultListener("refreshFavorites", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                Logger.info("SearchResultFragment", "__refreshFavorites__");
                Integer stationId = bundle.getInt("stationId");
                Boolean isFavorite = bundle.getBoolean("isFavorite");
                favorites.clear();
                favorites.addAll(PrefCommons.getFavorites(getActivity().getApplicationContext()));
                stationAdapter.notifyDataSetChanged();
            }
        });

        // On every scroll callback this saves the first fully visible row for the current mode and
        // checks whether the next page should be requested.
        stationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (outerFragmentType == SearchResultOuter.SearchType.START) {
                    // The value is -1 when no row is fully visible. commit writes synchronously,
                    // so the position is on disk before the next callback arrives.
                    editor.putInt("resultsStartFirstPos", layoutManager.findFirstCompletelyVisibleItemPosition());
                } else if (outerFragmentType == SearchResultOuter.SearchType.SEARCH) {
                    editor.putInt("resultsSearchFirstPos", layoutManager.findFirstCompletelyVisibleItemPosition());
                }

                Logger.info("SearchResultFragment", "set firstPos=" + layoutManager.findFirstCompletelyVisibleItemPosition());
                Logger.info("SearchResultFragment", "outerFragmentType=" + outerFragmentType);
                editor.commit();

                Logger.info("SearchResultFragment", "isLoading = " + isLoading + ", isMoreExists = " + isMoreExists);
                // Paging starts only when no request is in flight, the last page was not empty,
                // and the last row is fully visible. For example, with 20 rows a last visible
                // index of 19 triggers it.
                if (!isLoading && isMoreExists) {
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == stationList.getAdapter().getItemCount() - 1) {
                        // With an empty list the last visible index (-1) equals count minus 1
                        // (-1), so this check stops a request for an empty list.
                        if (stationList.getAdapter().getItemCount() > 0) {
                            loadMore();
                        }
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Records "results" as the initial page for this fragment's mode each time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context context = this.getActivity().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (outerFragmentType == SearchResultOuter.SearchType.START) {
            editor.putString("initPageStart", "results");
        } else if (outerFragmentType == SearchResultOuter.SearchType.SEARCH) {
            editor.putString("initPageSearch", "results");
        }

        editor.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info("SearchResultFragment", "onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        Logger.info("SearchResultFragment", "onDestroyView()");
    }

    /**
     * Stores the parent and its mode; onCreateView later replaces the mode with the one read from
     * requireParentFragment.
     */
    public void setOuterFragment(SearchResultOuter outerFragment) {
        this.outerFragment = outerFragment;
        outerFragmentType = outerFragment.getType();
    }

    /**
     * Diffing callback for the adapter: two stations count as the same item only when they are the
     * same object, and as the same contents when equals says so.
     */
    private static class StationDiffCallBack extends DiffUtil.ItemCallback<Station> {

        @Override
        public boolean areItemsTheSame(Station oldItem, Station newItem) {
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(Station oldItem, Station newItem) {
            return oldItem.equals(newItem);
        }
    }

    /**
     * Shows Station rows plus a progress row for any null entry. It binds favorites from the set
     * shared with the fragment.
     */
    private static class StationRecyclerAdapter extends ListAdapter<Station, RecyclerView.ViewHolder> {

        /**
         * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        private Set<String> favorites;
        private SearchResultFragment fragment;

        protected StationRecyclerAdapter(StationDiffCallBack diffCallback) {
            super(diffCallback);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                return new StationViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_search, parent, false));
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_search_loading, parent, false);
                return new LoadingViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            Logger.info("SearchResultFragment", "bind, position = " + position);
            if (holder instanceof StationViewHolder) {
                populateItemRows((StationViewHolder) holder, position);
            } else if (holder instanceof LoadingViewHolder) {
                showLoadingView((LoadingViewHolder) holder, position);
            }
        }

        @Override
        public int getItemViewType(final int position) {
            // A null entry (the trailing one that loadMore appends) is drawn as the loading row.
            return getItem(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        public void setFragment(SearchResultFragment fragment) {
            this.fragment = fragment;
        }

        public void setFavorites(Set<String> favorites) {
            this.favorites = favorites;
        }

        private void populateItemRows(StationViewHolder viewHolder, int position) {
            Station station = getItem(position);
            viewHolder.bind(station);
        }

        /**
         * The loading row has nothing to bind; its layout alone shows the progress bar.
         */
        private void showLoadingView(LoadingViewHolder viewHolder, int position) {
            //ProgressBar would be displayed
        }

        /**
         * Holds the row layout that loadMore's null placeholder is drawn with.
         */
        private static class LoadingViewHolder extends RecyclerView.ViewHolder {
            private ProgressBar progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progress_bar);
            }
        }

        /**
         * Inner (non-static) so that its click handlers can reach the adapter's favorites set and
         * fragment.
         */
        private class StationViewHolder extends RecyclerView.ViewHolder {

            private Context context;

            private TextView textTitle;
            private ImageView imageLogo;
            private TextView textGenres;
            private LinearLayout contFavorite;
            private ImageView imgFavoriteNo;
            private ImageView imgFavoriteYes;
            private LinearLayout contMediaPlay;
            private ImageView imgMediaPlay;

            public StationViewHolder(Context context, View view) {
                super(view);
                this.context = context;
                imageLogo = view.findViewById(R.id.image_logo);
                textTitle = view.findViewById(R.id.text_title);
                textGenres = view.findViewById(R.id.text_genres);
                contFavorite = view.findViewById(R.id.cont_favorite);
                imgFavoriteNo = view.findViewById(R.id.img_favorite_no);
                imgFavoriteYes = view.findViewById(R.id.img_favorite_yes);
                contMediaPlay = view.findViewById(R.id.cont_media_play);
                imgMediaPlay = view.findViewById(R.id.img_media_play);
            }

            public void bind(final Station station) {

                textTitle.setText(station.getTitle());

                // Joins the genres with ", " and then trims the trailing separator. For example,
                // ["Jazz","Blues"] builds "Jazz, Blues, " and is cut to "Jazz, Blues"; with no
                // genres the buffer stays empty and no trim happens.
                StringBuffer genres = new StringBuffer("");

                for (String genre : station.getGenres()) {
                    genres.append(genre + ", ");
                }

                if(genres.length() > 0) {
                    genres.delete(genres.length()-2, genres.length());
                }

                textGenres.setText(genres.toString());

                // Favorites are matched by the station id converted to a string, the same form the
                // preference string is split into.
                imgFavoriteNo.setVisibility(favorites.contains(station.getId().toString()) ? View.GONE : View.VISIBLE);
                imgFavoriteYes.setVisibility(favorites.contains(station.getId().toString()) ? View.VISIBLE : View.GONE);

                // The current icon decides the action. PrefCommons returns the updated stored set,
                // which replaces the contents of the shared set in place, and then both analytics
                // events and the "refreshFavorites" result follow.
                contFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (imgFavoriteYes.getVisibility() == View.VISIBLE) {
                            favorites.clear();
                            favorites.addAll(PrefCommons.removeFromFavorites(fragment.getActivity().getApplicationContext(), station.getId()));
                            imgFavoriteNo.setVisibility(View.VISIBLE);
                            imgFavoriteYes.setVisibility(View.GONE);
                        } else {
                            favorites.clear();
                            favorites.addAll(PrefCommons.addToFavorites(fragment.getActivity().getApplicationContext(), station.getId()));
                            imgFavoriteNo.setVisibility(View.GONE);
                            imgFavoriteYes.setVisibility(View.VISIBLE);
                        }

                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_param_1", String.valueOf(station.getId()));
                        AppsFlyerLib.getInstance().logEvent(fragment.getActivity().getApplicationContext(), "af_subscribe", eventValue);

                        Bundle bundle = new Bundle();
                        bundle.putString("tag", "add");
                        bundle.putString("message", String.valueOf(station.getId()));
                        FirebaseAnalyticsUtils.log(fragment.getActivity().getApplicationContext(), "myFavoriteAdd", bundle);

                        Bundle result = new Bundle();
                        result.putInt("stationId", station.getId());
                        // This is read after the icons are swapped, so it carries the new favorite
                        // state.
                        result.putBoolean("isFavorite", imgFavoriteYes.getVisibility() == View.VISIBLE);

                        fragment.getActivity().getSupportFragmentManager().setFragmentResult("refreshFavorites", result);
                    }
                });

                // Makes this station the player's current station and sets it playing. The station
                // that was current before is kept as the previous one only when it differs, so
                // tapping the same station twice does not overwrite the previous station with
                // itself.
                contMediaPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                        // When no station has been played yet, the default of -1 is used, so any
                        // real id differs from it.
                        Integer stationId = pref.getInt("playerStationId", -1);
                        String stationTitle = pref.getString("playerStationTitle", null);
                        String stationImageUrl = pref.getString("playerStationImageUrl", null);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("playerStationId", station.getId());
                        editor.putString("playerStationTitle", station.getTitle());
                        editor.putString("playerStationImageUrl", station.getImageUrl());
                        editor.putBoolean("playerPlaying", true);
                        if (!stationId.equals(station.getId())) {
                            editor.putInt("playerPreviousStationId", stationId);
                            editor.putString("playerPreviousStationTitle", stationTitle);
                            editor.putString("playerPreviousStationImageUrl", stationImageUrl);
                        }
                        // Clears the ui* station keys before the player is shown.
                        editor.remove("uiStationId");
                        editor.remove("uiStationTitle");
                        editor.remove("uiStationImageUrl");
                        editor.commit();
                        // Asks the activity-level listener for "showPlayer" to display the player;
                        // the result carries no bundle.
                        fragment.getActivity().getSupportFragmentManager().setFragmentResult("showPlayer", null);
                    }
                });

                try {
                    // Shows the downloading placeholder while the logo loads and the radio
                    // drawable if loading fails. Both listener methods return false, so Glide
                    // still sets the drawable on the image view.
                    Glide.with(fragment.getActivity().getApplicationContext()).load(station.getImageUrl()).placeholder(R.drawable.downloading).error(R.drawable.radio).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageLogo);
                } catch (Exception e) {
                    Logger.error(fragment.getActivity(), "SearchResultFragment", e.getMessage(), e);
                    Logger.error(fragment.getActivity(), "SearchResultFragment", station.getImageUrl());
                }
            }
        }
    }

    /**
     * Requests the next page for the current mode. Precondition: stations is non-null, otherwise
     * the method returns at once and isLoading is never set.
     */
    private void loadMore() {

        Logger.info("SearchResultFragment", "loadMore(), tStations is null = " + (stations == null));

        if(this.stations == null) {
            return;
        }

        // Set before anything else so that scroll callbacks fired by the list update below cannot
        // start a second request.
        isLoading = true;

        // trailing null shows the loading row
        this.stations.add(null);
        // The same list instance is submitted again, so notifyDataSetChanged is what actually
        // shows the new loading row.
        this.stationAdapter.submitList(this.stations);
        this.stationAdapter.notifyDataSetChanged();

        SharedPreferences pref = this.getActivity().getApplicationContext().getSharedPreferences(
                "rhpreferences", Context.MODE_PRIVATE);

        // The Handler is created on the calling thread, which is the main thread because this runs
        // from onScrolled, so UpdateSearch can post UI work back to it.
        OkHttpHandler httpHandler = new OkHttpHandler<Page<Station>>(this.getActivity(), pref, new UpdateSearch(this, new Handler()),
                new TypeReference<Page<Station>>() {
                }, Page.class);

        String url = null;
        // The page counter is stored in preferences and advanced when the request is sent; a
        // failed request steps it back. A stored 0 requests page 1, and then 1 is saved.
        Integer page = pref.getInt("searchPage", 0) + 1;

        // START searches filter by country and genre only, while SEARCH adds city, language and
        // title. Each filter whose preference is null is left out, and values are URL-encoded. For
        // example, page 3 with country "New Zealand" gives "page=3&country=New+Zealand".
        if (this.outerFragmentType == SearchResultOuter.SearchType.START) {
            String country = pref.getString("searchCountryText", null);
            country = country != null ? "&country=" + URLEncoder.encode(country) : "";
            String genre = pref.getString("searchGenreText", null);
            genre = genre != null ? "&genre=" + URLEncoder.encode(genre) : "";
            url = "https://api.stations.example/v1/search?page=" + page + country + genre;
        } else if (this.outerFragmentType == SearchResultOuter.SearchType.SEARCH) {
            String country = pref.getString("searchCountryText", null);
            country = country != null ? "&country=" + URLEncoder.encode(country) : "";
            String city = pref.getString("searchCityText", null);
            city = city != null ? "&city=" + URLEncoder.encode(city) : "";
            String genre = pref.getString("searchGenreText", null);
            genre = genre != null ? "&genre=" + URLEncoder.encode(genre) : "";
            String language = pref.getString("searchLangText", null);
            // A language value of "------" is left out of the query, just like a missing one.
            language = language != null && !"------".equals(language) ? "&language=" + URLEncoder.encode(language) : "";
            String title = pref.getString("searchText", null);
            title = title != null ? "&title=" + URLEncoder.encode(title) : "";
            url = "https://api.stations.example/v1/search?page=" + page + country + city + genre + language + title;
        }

        Logger.info("SearchResultFragment", "loadMore(), url=" + url);

        SharedPreferences.Editor prefEditor = pref.edit();
        // The advanced page number is stored before the request starts; onError steps it back if
        // the request fails.
        prefEditor.putInt("searchPage", page);
        prefEditor.commit();

        // Runs the authenticated GET on the shared AsyncTask thread pool, and the result reaches
        // UpdateSearch.
        httpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                OkHttpParams.builder().method(Method.GET).url(url).isAuth(true).build());
    }

    /**
     * Callback for one page request. It appends the returned stations to the fragment's shared
     * list, refreshes the views, re-caches the whole list encrypted, and releases isLoading.
     */
    private static class UpdateSearch implements UpdateUI<Page<Station>> {

        private SearchResultFragment fragment;
        private Handler handler;

        public UpdateSearch(SearchResultFragment fragment, Handler handler) {
            this.fragment = fragment;
            this.handler = handler;
        }

        @Override
        public Context getApplicationContext() {
            return this.fragment.getActivity().getApplicationContext();
        }

        @Override
        public Handler getHandler() {
            return this.handler;
        }

        @Override
        public void update(Page<Station> newData) {

            // If the fragment is no longer active when the reply arrives, nothing is updated.
            if(UIUtils.isFragmentInactive(this.fragment)) {
                return;
            }

            Logger.info("SearchResultFragment", "UpdateSearch.update() stations=" + SerializationUtils.serializeSafe(this.fragment.getActivity(), newData));

            // An empty or missing page turns loading off until a new search arrives.
            if (newData.getContent() == null || newData.getContent().isEmpty()) {
                this.fragment.isMoreExists = false;
            }

            // Removes the trailing null placeholder that loadMore added, so only stations remain
            // in the list and in the cache.
            if (this.fragment.stations != null && !this.fragment.stations.isEmpty() && this.fragment.stations.get(this.fragment.stations.size() - 1) == null) {
                this.fragment.stations.remove(this.fragment.stations.size() - 1);
            }

            // A null page content is treated as empty. For example, 20 stations plus the
            // placeholder become 20, and adding a page of 20 makes 40.
            this.fragment.stations.addAll(CollectionUtils.emptyIfNull(newData.getContent()));
            this.fragment.stationAdapter.submitList(this.fragment.stations);
            this.fragment.stationAdapter.notifyDataSetChanged();

            this.fragment.noStations.setVisibility(this.fragment.stations.isEmpty() ? View.VISIBLE : View.GONE);
            this.fragment.stationList.setVisibility(this.fragment.stations.isEmpty() ? View.GONE : View.VISIBLE);

            // The reset is posted rather than done directly, so it runs in a later message on this
            // thread's looper, after the current update has returned.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("SearchResultFragment", "UpdateSearch.update() set isLoading");
                    fragment.isLoading = false;
                }
            });

            SharedPreferences pref = this.fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // The cache key matches the one onCreateView reads for this mode, so the accumulated
            // list is what the next view restores.
            String prefCacheStations = null;

            if (this.fragment.outerFragmentType == SearchResultOuter.SearchType.START) {
                prefCacheStations = "cacheStationsStart";
            } else if (this.fragment.outerFragmentType == SearchResultOuter.SearchType.SEARCH) {
                prefCacheStations = "cacheStationsSearch";
            }

            String userName = pref.getString("username", null);

            String stationsEncrypted = null;

            try {
                // Encrypts with the same username and manufacturer-based value used for decryption
                // in onCreateView.
                stationsEncrypted = EncryptUtils.encrypt(userName, "kh" + Build.MANUFACTURER,
                        SerializationUtils.serialize(this.fragment.stations));

                editor.putString(prefCacheStations, stationsEncrypted);
                editor.commit();
            } catch (GeneralSecurityException | IOException e) {
                // When encryption or serialization fails, only a log entry is written and the
                // previously stored cache is left as it was.
                Logger.error(this.fragment.getActivity(), "SearchResultFragment", e.getMessage(), e);
            }
        }

        @Override
        public void onError(ApiErrorResponse errorResponse) {
            // The interface's default error handling runs first, even when the fragment is no
            // longer active.
            UpdateUI.super.onError(errorResponse);

            if (UIUtils.isFragmentInactive(this.fragment)) {
                return;
            }

            // The loading row goes and the page counter steps back, so the list and its cache
            // hold only stations and a later scroll to the end requests the same page again.
            if (this.fragment.stations != null && this.fragment.stations.remove(null)) {
                this.fragment.stationAdapter.notifyDataSetChanged();
            }
            SharedPreferences pref = this.fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            // Math.max keeps the counter at zero or above. For example, if page 3 was sent and the
            // stored value is 3, it goes back to 2 and the next loadMore requests page 3 again.
            pref.edit().putInt("searchPage", Math.max(0, pref.getInt("searchPage", 0) - 1)).commit();

            // Released through the looper, in the same way as in update, so paging can retry on a
            // later scroll.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    Logger.info("SearchResultFragment", "UpdateSearch.onError() set isLoading");
                    fragment.isLoading = false;
                }
            });
        }
    }
}
