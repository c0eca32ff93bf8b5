/*
 * Start screen that shows up to eight genre cells and launches a station search for the tapped
 * genre. Each resume marks the start page as config in shared preferences, starts an asynchronous
 * fetch of the top genres, and at once fills the cells from an encrypted cached list;
 * UpdateGenreList later re-caches the fetched list and redraws. A tap stores the genre in
 * preferences and runs search, whose result UpdateSearch forwards to the activity as fragment
 * results and caches encrypted. The genresList holder is the state shared by the fragment, the
 * genre callback and the click listeners.
 */
package com.rh.ui.start;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentStartConfigBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.Genre;
import com.rh.pojo.model.Holder;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.EncryptUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StartConfigFragment extends Fragment {
	
	private FragmentStartConfigBinding binding = null;

	/**
	 * Null until filled from the cache or the network; this same holder object is passed to
	 * UpdateGenreList, which sets it, and is read by the click listeners, so it must not be
	 * replaced by a new instance.
	 */
	private Holder<List<Genre>> genresList = Holder.<List<Genre>>builder().build();
	
	private GridLayout contMain = null;
	private ConstraintLayout contLoader = null;
	
	private RelativeLayout genre1Cont = null;
	private RelativeLayout genre2Cont = null;
	private RelativeLayout genre3Cont = null;
	private RelativeLayout genre4Cont = null;
	private RelativeLayout genre5Cont = null;
	private RelativeLayout genre6Cont = null;
	/**
	 * Cells 7 and 8 are null-checked throughout because the inflated layout may not contain them;
	 * cells 1 to 6 are assumed present.
	 */
	private RelativeLayout genre7Cont = null;
	private RelativeLayout genre8Cont = null;
	private TextView genre1 = null;
	private TextView genre2 = null;
	private TextView genre3 = null;
	private TextView genre4 = null;
	private TextView genre5 = null;
	private TextView genre6 = null;
	private TextView genre7 = null;
	private TextView genre8 = null;
	
	private ProgressBar progressBarLoading = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info("StartConfigFragment", "onCreateView()");

		binding = FragmentStartConfigBinding.inflate(inflater, container, false);
		View root = binding.getRoot();

		contMain = binding.contMain;
		contLoader = binding.contLoader;

		genre1Cont = binding.genre1Cont;
		genre2Cont = binding.genre2Cont;
		genre3Cont = binding.genre3Cont;
		genre4Cont = binding.genre4Cont;
		genre5Cont = binding.genre5Cont;
		genre6Cont = binding.genre6Cont;
		genre7Cont = binding.genre7Cont;
		genre8Cont = binding.genre8Cont;
		genre1 = binding.genre1;
		genre2 = binding.genre2;
		genre3 = binding.genre3;
		genre4 = binding.genre4;
		genre5 = binding.genre5;
		genre6 = binding.genre6;
		genre7 = binding.genre7;
		genre8 = binding.genre8;
		
		progressBarLoading = binding.progressBarLoading;

		// Each listener carries the zero-based position into genresList that its cell displays, so
		// cell order must match list order.
		genre1Cont.setOnClickListener(new StartConfigFragment.GenreCellOnClickListener(this, 0));
		genre2Cont.setOnClickListener(new StartConfigFragment.GenreCellOnClickListener(this, 1));
		genre3Cont.setOnClickListener(new StartConfigFragment.GenreCellOnClickListener(this, 2));
		genre4Cont.setOnClickListener(new StartConfigFragment.GenreCellOnClickListener(this, 3));
		genre5Cont.setOnClickListener(new StartConfigFragment.GenreCellOnClickListener(this, 4));
		genre6Cont.setOnClickListener(new StartConfigFragment.GenreCellOnClickListener(this, 5));
		if(genre7Cont != null){
			genre7Cont.setOnClickListener(new GenreCellOnClickListener(this, 6));
		}
		if(genre8Cont != null){
			genre8Cont.setOnClickListener(new GenreCellOnClickListener(this, 7));
		}
		// Numbered placeholder titles shown until showMain replaces them with genre titles.
		genre1.setText(getResources().getString(R.string.page_start_genre) + " 1");
		genre2.setText(getResources().getString(R.string.page_start_genre) + " 2");
		genre3.setText(getResources().getString(R.string.page_start_genre) + " 3");
		genre4.setText(getResources().getString(R.string.page_start_genre) + " 4");
		genre5.setText(getResources().getString(R.string.page_start_genre) + " 5");
		genre6.setText(getResources().getString(R.string.page_start_genre) + " 6");
		if(genre7 != null){
			genre7.setText(getResources().getString(R.string.page_start_genre) + " 7");
		}
		if(genre8 != null){
			genre8.setText(getResources().getString(R.string.page_start_genre) + " 8");
		}

		return root;
	}

	/**
	 * Runs from onResume, so every return to this screen repeats the network fetch and the cache
	 * read.
	 */
	private void onStartImpl() {

		SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the saved start page is in place before any loading
		// begins.
		editor.putString("initPageStart", "config");
		editor.commit();

		preferences.getString("searchCountry", null);

		// The callback's Handler is created here on the calling thread, and the holder passed in
		// is the field itself, so the fetched list lands where showMain and the listeners read it.
		OkHttpHandler okHttpHandlerDataLoader = new OkHttpHandler<>(getActivity(), preferences, new UpdateGenreList(this, new Handler(), genresList), new TypeReference<Page<Genre>>() {}, Page.class);
		okHttpHandlerDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.builder()
				.method(Method.GET)
				.url("https://api.streamapp.example/v1/top_genres")
				.isAuth(true)
				.build());
		
		// Runs right after the fetch is started, so cached titles appear without waiting for the
		// network; the network result, when it arrives, overwrites them.
		showCached();
		
	}
	
	@Override
	public void onStart(){
		Logger.info("StartConfigFragment", "onStart()");
		super.onStart();
	}

	@Override
	public void onResume(){
		Logger.info("StartConfigFragment", "onResume()");
		super.onResume();
		
		onStartImpl();
			
	}

	@Override
	public void onDestroyView() {
		Logger.info("StartConfigFragment", "onDestroyView()");
		super.onDestroyView();
		binding = null;
	}

	/**
	 * With an empty holder nothing changes and the loader stays as it is. Otherwise the list must
	 * have at least six genres, or eight when cells 7 and 8 exist, since each cell reads a fixed
	 * index.
	 */
	private void showMain() {
		Logger.info("StartConfigFragment", "showMain(), genresList.getValue()="+genresList.getValue());
		if(genresList.getValue() != null) {
			contLoader.setVisibility(ConstraintLayout.GONE);
			contMain.setVisibility(GridLayout.VISIBLE);
			
			genre1.setText(genresList.getValue().get(0).getTitle());
			genre2.setText(genresList.getValue().get(1).getTitle());
			genre3.setText(genresList.getValue().get(2).getTitle());
			genre4.setText(genresList.getValue().get(3).getTitle());
			genre5.setText(genresList.getValue().get(4).getTitle());
			genre6.setText(genresList.getValue().get(5).getTitle());
			if(genre7 != null){
				genre7.setText(genresList.getValue().get(6).getTitle());
			}
			if(genre8 != null){
				genre8.setText(genresList.getValue().get(7).getTitle());
			}
			
		}
	}
	
	private void showLoading() {
		contLoader.setVisibility(GridLayout.VISIBLE);
		contMain.setVisibility(GridLayout.VISIBLE);
	}

	/**
	 * On a missing cache, a logged decryption or parse failure, or an empty list, the holder keeps
	 * its previous value; showMain is called in every case.
	 */
	private void showCached() {
		Logger.info("StartConfigFragment", "showCached() START");
		List<Genre> cachedGenres = new ArrayList<Genre>();
		try {
			SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
			String password = preferences.getString("username", null);
			String cacheData = preferences.getString("cacheStartGenres", null);
			if(cacheData != null) {
				// The first two decrypt arguments must be the same pair UpdateGenreList encrypts
				// with: the value stored under username and this prefix joined to
				// Build.MANUFACTURER. Changing either side makes older cached data unreadable.
				cacheData = EncryptUtils.decrypt(password, "jnisfe"+Build.MANUFACTURER, cacheData);
				cachedGenres = SerializationUtils.deserialize(new TypeReference<List<Genre>>(){}, cacheData);
			}
			if(CollectionUtils.isNotEmpty(cachedGenres)) {
				genresList.setValue(cachedGenres);
			}
		} catch (Exception e) {
			Logger.error(getActivity(), "StartConfigFragment", "show cached()", e);
		}
		showMain();
		Logger.info("StartConfigFragment", "showCached() END");
	}

	private void search() {
		Logger.info("StartConfigFragment", "search()");
		Handler handler = new Handler();
		// Posting defers the work to a later turn of the handler's queue instead of running it
		// inline from the click.
		handler.post(new Runnable() {
			public void run() {
				SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// The search always restarts at page 0, matching the page=0 in the url below.
				editor.putInt("searchPage", 0);
        		editor.commit();
				OkHttpHandler okHttpHandlerSearch = new OkHttpHandler<>(getActivity(), preferences, new StartConfigFragment.UpdateSearch(StartConfigFragment.this, new Handler()), new TypeReference<Page<Station>>() {}, Page.class);
				String filter = "";
				String country = preferences.getString("searchCountryText", null);
				// Empty or missing values add no parameter. Example: country United States and
				// genre Rock give page=0&country=United+States&genre=Rock; with only the genre
				// set, the filter begins at &genre=.
				if(country != null && country.length() > 0) {
					filter = "&country=" + URLEncoder.encode(country);
				}
				String genre = preferences.getString("searchGenreText", null);
				if(genre != null && genre.length() > 0) {
					filter += "&genre=" + URLEncoder.encode(genre);
				}
				String url = "https://api.streamapp.example/v1/search?page=0"+filter;
				Logger.info("StartConfigFragment", "search(), url=" + url);
				okHttpHandlerSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.builder()
	            		.method(Method.GET)
					    .url(url)
					    .isAuth(true)
	            		.build());

				// Runs after the request is queued; UpdateSearch.update later calls showMain,
				// which hides the loader only when genresList is non-null.
				showLoading();
			}
		});
	}

	/**
	 * Callback for one search request, holding its fragment explicitly since the class is static;
	 * update returns early once that fragment is inactive.
	 */
	private static class UpdateSearch implements UpdateUI<Page<Station>> {
		private StartConfigFragment fragment = null;
		private Handler handler = null;
		public UpdateSearch(StartConfigFragment fragment, Handler handler){
			this.fragment = fragment;
			this.handler = handler;
		}
		@Override
		public void update(Page<Station> pageObject) {
			if(UIUtils.isFragmentInactive(fragment)) return;
			Logger.info("StartConfigFragment", "UpdateSearch.stations=" + SerializationUtils.serializeSafe(fragment.getActivity(), pageObject));
			fragment.showMain();
			try {
				String stationsJson = new ObjectMapper().writeValueAsString(pageObject.getContent());
				Bundle bundle = new Bundle();
				bundle.putString("stations", stationsJson);
				// If content serialization fails or a reference along this chain is null, neither
				// result is set, but the cache write below still runs.
				fragment.getActivity().getSupportFragmentManager().setFragmentResult("searchResultStations", bundle);
				fragment.getActivity().getSupportFragmentManager().setFragmentResult("showStartResult", null);
			}  catch (NullPointerException|JsonProcessingException e) {}
			SharedPreferences preferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			String password = preferences.getString("username", null);
			try {
				// Cached under cacheStationsStart with its own prefix joined to
				// Build.MANUFACTURER, unlike the genre cache, so any reader of this entry must
				// decrypt with this same pair.
				editor.putString("cacheStationsStart", EncryptUtils.encrypt(password, "kh"+Build.MANUFACTURER, SerializationUtils.serialize(pageObject.getContent())));
        		editor.commit();
			} catch (GeneralSecurityException | IOException e) {
				Logger.error(fragment.getActivity(), "StartConfigFragment", e.getMessage(), e);
			}
		}
		
		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public Context getApplicationContext() {
			return fragment.getActivity().getApplicationContext();
		}

	}
	
	/**
	 * Callback for the top-genres request; it writes the cache before updating the holder, so even
	 * when redrawing fails the next showCached can show the fetched list.
	 */
	private static class UpdateGenreList implements UpdateUI<Page<Genre>> {
		private StartConfigFragment fragment = null;
		private Handler handler = null;
		private Holder<List<Genre>> genresList = null;
		public UpdateGenreList(StartConfigFragment fragment, Handler handler, Holder<List<Genre>> genresList){
			this.fragment = fragment;
			this.handler = handler;
			this.genresList = genresList;
		}
		@Override
		public void update(Page<Genre> genresPage) {
			if(UIUtils.isFragmentInactive(fragment)) return;
			SharedPreferences preferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			String password = preferences.getString("username", null);
			// Must equal the second argument showCached passes to decrypt, or the cached genres
			// cannot be read back.
			String keyDataGen = "jnisfe" + Build.MANUFACTURER;
			try {
				editor.putString("cacheStartGenres", EncryptUtils.encrypt(password, keyDataGen, SerializationUtils.serialize(genresPage.getContent())));
				editor.commit();
			} catch (GeneralSecurityException | IOException e) {
				Logger.error(fragment.getActivity(), "StartConfigFragment", e.getMessage(), e);
			}
			// A list too short for showMain's fixed indexes throws here; the exception is logged,
			// and the holder keeps the new list even though not every cell was updated.
			try {
				genresList.setValue(genresPage.getContent());
				fragment.showMain();
			} catch (Exception e) {
				Logger.error(fragment.getActivity(), "StartConfigFragment", e.getMessage(), e);
			}
		}
		
		@Override
		public Handler getHandler() {
			return handler;
		}
		@Override
		public Context getApplicationContext() {
			return fragment.getActivity().getApplicationContext();
		}
	}
	
	/**
	 * One listener per cell, bound to a fixed index into the fragment's genresList.
	 */
	private static class GenreCellOnClickListener implements View.OnClickListener {

		private StartConfigFragment fragment = null;
		private int index = 0;
		
		public GenreCellOnClickListener (StartConfigFragment fragment, int index) {
			this.fragment = fragment;
			this.index = index;
		}
		
		@Override
		public void onClick(View view) {
			// A tap before the cache or the network has filled the holder does nothing. Once
			// filled, the holder is assumed to hold at least index+1 genres.
			if(UIUtils.isFragmentInactive(fragment) || fragment.genresList.getValue() == null) { return; }
			Genre genre = fragment.genresList.getValue().get(index);
			SharedPreferences preferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The id and the title are both saved; search builds its query only from the title
			// under searchGenreText.
			editor.putInt("searchGenre", genre.getId());
			editor.putString("searchGenreText", genre.getTitle());
			editor.commit();
			fragment.search();
		}

	}
}
