/*
 * Builds a station-search form from country, city, genre and language spinners plus a free-text
 * field, and writes each user change at once into the "rhpreferences" SharedPreferences. search()
 * later builds the query only from those stored values. On each resume, onStartImpl restores the
 * saved choices into the Holder fields, starts three catalog requests through OkHttpHandler, and
 * meanwhile fills the spinners from encrypted per-list caches. Each UpdateUI callback puts a
 * "------" placeholder at index 0, publishes the list into the shared Holder, rebinds its spinner,
 * reselects the saved item through a posted setSelection, and re-encrypts the list into its cache.
 * Picking a country clears the stored city and calls loadCity, whose UpdateCityList fills the city
 * spinner. showMain hides the loader only once the country, genre and language lists are all
 * non-null, and search results go back to the activity as fragment results.
 */
package com.rh.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentSearchConfigBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.Address;
import com.rh.pojo.model.City;
import com.rh.pojo.model.Country;
import com.rh.pojo.model.Genre;
import com.rh.pojo.model.Holder;
import com.rh.pojo.model.Language;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.BackendLogger;
import com.rh.utils.EncryptUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The Holder fields below are this fragment's only in-memory search state and are reset in
 * onDestroyView; SharedPreferences is what carries the choices across view recreation and into
 * search().
 */
public class SearchConfigFragment extends Fragment {

    /**
     * Inflated in onCreateView and set to null in onDestroyView; the view fields below are copied
     * from it once per inflate so that the static callback classes can be handed the views
     * directly.
     */
    private FragmentSearchConfigBinding binding;

    private ConstraintLayout contLoader;
    private LinearLayout contMain;
    private Spinner spinnerCountry;
    private TextView labelCity;
    private Spinner spinnerCity;
    private Spinner spinnerGenre;
    private Spinner spinnerLang;
    private EditText text;
    private Button buttonSearch;
    private ProgressBar progressBarLoading;

    /**
     * Wraps the country code restored from "searchCountry", or the one delivered to UpdateCountry;
     * showCountries compares its getCountry() with each Country.getCode2() to pick the spinner
     * position.
     */
    private Holder<Address> countryCode2 = Holder.<Address>builder().build();
    /**
     * Stays null until the cache or the network fills it, and showMain reads null as not loaded
     * yet; after either path, index 0 is the "------" placeholder, because the cache is written
     * after that entry is inserted.
     */
    private Holder<List<Country>> countriesList = Holder.<List<Country>>builder().build();
    /**
     * Null means no city to preselect; it is set from a non-zero "searchCity" in onStartImpl and
     * set back to null when the country changes, so an old country's city is never reselected.
     */
    private Holder<Integer> cityId = Holder.<Integer>builder().build();
    private Holder<List<City>> citiesList = Holder.<List<City>>builder().build();
    /**
     * Starts at -1, the id given to the genre placeholder, so the first genre list selects
     * position 0 ("------") unless onStartImpl replaces it with a saved id.
     */
    private Holder<Integer> genreId = Holder.<Integer>builder().value(-1).build();
    private Holder<List<Genre>> genresList = Holder.<List<Genre>>builder().build();
    /**
     * Languages are matched by title rather than by id, because the language placeholder is built
     * with only a title and a count; "------" therefore selects that placeholder.
     */
    private Holder<String> langId = Holder.<String>builder().value("------").build();
    private Holder<List<Language>> langList = Holder.<List<Language>>builder().build();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Logger.info("SearchConfigFragment", "onCreateView()");
        binding = FragmentSearchConfigBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        contLoader = binding.contLoader;
        contMain = binding.contMain;
        spinnerCountry = binding.spinnerCountry;
        labelCity = binding.labelCity;
        spinnerCity = binding.spinnerCity;
        spinnerGenre = binding.spinnerGenre;
        spinnerLang = binding.spinnerLang;
        text = binding.textInput;
        buttonSearch = binding.buttonSearch;
        progressBarLoading = binding.progressBarLoading;

        // Each listener below fetches the same preferences again when it fires rather than
        // capturing this local.
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // Fires both for user picks and for the posted setSelection calls; comparing with the
        // stored "searchCountry" is what keeps those programmatic selections from reloading the
        // cities.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner holds only titles, so the Country is found again by title; if two
                // countries share a title, the first one in the list wins.
                String countryTitle = parent.getItemAtPosition(position).toString();
                Country selCountry = countriesList.getValue().stream()
                        .filter(country -> country.getTitle().equals(countryTitle))
                        .findFirst()
                        .orElse(null);

                SharedPreferences countrySharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                String oldCountryId = countrySharedPreferences.getString("searchCountry", null);
                // For the placeholder, "searchCountry" holds null, so a user pick compares that
                // null with the placeholder's code, the two differ, and the branch runs; loadCity
                // then only empties the city spinner.
                if(!selCountry.getCode2().equals(oldCountryId)) {
                    SharedPreferences.Editor editor = countrySharedPreferences.edit();
                    // The placeholder is stored as null for both code and title, so search()
                    // leaves out the country parameter and showCountries skips preselection on the
                    // next resume.
                    editor.putString("searchCountry", selCountry.getCode2().equals("------") ? null : selCountry.getCode2());
                    editor.putString("searchCountryText", selCountry.getTitle().equals("------") ? null : selCountry.getTitle());
                    // The previous country's city no longer filters the search.
                    editor.remove("searchCity");
                    editor.remove("searchCityText");
                    editor.commit();
                    // Cleared before loadCity so that UpdateCityList, matching against cityId,
                    // does not try to select the previous country's city in the new list.
                    cityId.setValue(null);
                    loadCity(selCountry);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Any failure in the lookup or write goes to BackendLogger with code 601 instead of out of
        // the listener; only a changed id is written, so the posted reselection from
        // UpdateCityList writes nothing.
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String cityTitle = parent.getItemAtPosition(position).toString();
                    City selCity = citiesList.getValue().stream()
                            .filter(city -> city.getTitle().equals(cityTitle))
                            .findFirst()
                            .orElse(null);

                    SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                    // With no saved city the default 0 is used, which matches no real or
                    // placeholder id; a first pick of "------" (id -1) therefore still writes
                    // searchCity=-1 with a null text.
                    Integer oldCityId = sharedPreferences.getInt("searchCity", 0);
                    if (!selCity.getId().equals(oldCityId)) {
                        cityId.setValue(selCity.getId());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("searchCity", selCity.getId());
                        // The placeholder keeps its id -1 under "searchCity" but a null title;
                        // search() reads only the title, so no city parameter is sent.
                        editor.putString("searchCityText", selCity.getTitle().equals("------") ? null : selCity.getTitle());
                        editor.commit();
                    }
                } catch(Exception e) {
                    BackendLogger.error(getActivity(), 601, e.getMessage(), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Mirrors the city listener: the genre is found by title, and prefs are written only when
        // its id differs from the stored "searchGenre".
        spinnerGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String genreTitle = parent.getItemAtPosition(position).toString();
                Genre selGenre = genresList.getValue().stream()
                        .filter(genre -> genre.getTitle().equals(genreTitle))
                        .findFirst()
                        .orElse(null);

                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                // Worked case: nothing saved gives 0; picking "------" (id -1) differs, so
                // searchGenre=-1 and searchGenreText=null are stored; on the next resume
                // onStartImpl reads -1, which is non-zero, and showGenres selects position 0.
                Integer oldGenreId = sharedPreferences.getInt("searchGenre", 0);
                if(!selGenre.getId().equals(oldGenreId)) {
                    genreId.setValue(selGenre.getId());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("searchGenre", selGenre.getId());
                    editor.putString("searchGenreText", selGenre.getTitle().equals("------") ? null : selGenre.getTitle());
                    editor.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The language is keyed by title, and the placeholder is stored as the literal "------"
        // rather than null, which is why search() and onStartImpl both use "------" as the default
        // for "searchLangText".
        spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String langTitle = parent.getItemAtPosition(position).toString();
                Logger.info("spinnerLang", "langTitle=" + langTitle);
                Logger.info("spinnerLang", "langList=" + SerializationUtils.serializeSafe(getActivity(), langList.getValue()));
                Language selLang = langList.getValue().stream()
                        .filter(lang -> lang.getTitle().equals(langTitle))
                        .findFirst()
                        .orElse(null);

                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                // The stored title doubles as the old id; re-selecting the same title, as the
                // posted setSelection in showLanguages does, writes nothing.
                String oldLangId = sharedPreferences.getString("searchLangText", "------");
                if(!selLang.getTitle().equals(oldLangId)) {
                    langId.setValue(selLang.getTitle());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("searchLangText", selLang.getTitle());
                    editor.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Every keystroke commits the whole text under "searchText" synchronously; onStartImpl
        // restores the field from that key, and its setText fires this watcher again with the same
        // value.
        text.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("searchText", s.toString());
                editor.commit();
            }
        });

        // The button only triggers search(); the query uses what the listeners have already
        // stored, not the spinners' current state.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        return root;
    }

    /**
     * Runs from onResume, so it repeats each time the fragment resumes: it marks "initPageSearch"
     * as "config", restores the saved choices, starts fresh catalog requests and shows the cached
     * lists.
     */
    private void onStartImpl() {
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("initPageSearch", "config");
        editor.commit();
        String savedCountryCode = sharedPreferences.getString("searchCountry", null);
        // The Address is built even when no code is saved; showCountries checks getCountry() for
        // null before trying to preselect.
        countryCode2.setValue(Address.builder().country(savedCountryCode).build());
        {
            // Restores the typed query; the listener above has already been attached, so the value
            // is also committed again.
            final String queryStr = sharedPreferences.getString("searchText", null);
            if (queryStr != null) {
                text.setText(queryStr);
            }
        }
        {
            // Started on THREAD_POOL_EXECUTOR so that the three catalog requests run in parallel
            // rather than queuing on AsyncTask's default serial executor; each UpdateUI callback
            // then fills its list. Only the first page of countries, up to 300 entries, is
            // requested.
            OkHttpHandler<?> handler = null;
            UpdateUI<Page<Country>> updaterCountries = new UpdateCountryList(this, new Handler(), spinnerCountry, countryCode2, countriesList);
            handler = new OkHttpHandler<>(this.getActivity(), sharedPreferences, updaterCountries, new TypeReference<Page<Country>>() {}, Page.class);
            handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.builder().method(Method.GET).url("https://api.station-catalog.example/v1/catalog/countries?page=0&pageSize=300").isAuth(true).build());
        }
        {
            // The genre callback shares the genreId and genresList holders, so what it selects
            // depends on the genreId restored a few lines below.
            OkHttpHandler<?> handler = null;
            UpdateUI<Page<Genre>> updaterGenres = new UpdateGenreList(this, new Handler(), spinnerGenre, genreId, genresList);
            handler = new OkHttpHandler<>(this.getActivity(), sharedPreferences, updaterGenres, new TypeReference<Page<Genre>>() {}, Page.class);
            handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.builder().method(Method.GET).url("https://api.station-catalog.example/v1/catalog/genres").isAuth(true).build());
        }
        {
            // The language callback shares langId and langList; it matches the saved language by
            // title once the response arrives.
            OkHttpHandler<?> handler = null;
            UpdateUI<Page<Language>> updaterLangs = new UpdateLangList(this, new Handler(), spinnerLang, langId, langList);
            handler = new OkHttpHandler<>(this.getActivity(), sharedPreferences, updaterLangs, new TypeReference<Page<Language>>() {}, Page.class);
            handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.builder().method(Method.GET).url("https://api.station-catalog.example/v1/catalog/languages").isAuth(true).build());
        }
        {
            // The saved ids are restored before the showCached* calls below, so the cached lists
            // can preselect them at once. A stored 0 is read as no choice and leaves the holder
            // untouched.
            Integer savedCityId = sharedPreferences.getInt("searchCity", 0);
            if (savedCityId != 0) {
                cityId.setValue(savedCityId);
            }
        }
        {
            // After onDestroyView has nulled genreId, a missing saved genre leaves it null, so
            // showGenres skips preselection and the spinner stays at position 0.
            Integer savedGenreId = sharedPreferences.getInt("searchGenre", 0);
            if (savedGenreId != 0) {
                genreId.setValue(savedGenreId);
            }
        }

        {
            // Because the default is non-null, the null check only matters if null had been stored
            // under "searchLangText"; the language listener stores only titles.
            String langIdStr = sharedPreferences.getString("searchLangText", "------");
            if (langIdStr != null) {
                langId.setValue(langIdStr);
            }
        }
        // The cached lists appear synchronously while the network requests are still running; each
        // network response later replaces its list and rewrites its cache.
        showCachedCountries();
        showCachedGenres();
        showCachedLanguages();
    }

    /**
     * Only logs; all setup happens in onResume via onStartImpl, so that it reruns on each return
     * to the fragment.
     */
    @Override
    public void onStart() {
        Logger.info("SearchConfigFragment", "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Logger.info("SearchConfigFragment", "onResume()");
        super.onResume();
        onStartImpl();
    }

    /**
     * Nulls each holder so that a recreated view starts with empty lists; genreId and langId lose
     * their field defaults here, and onStartImpl restores them only from prefs.
     */
    @Override
    public void onDestroyView() {
        Logger.info("SearchConfigFragment", "onDestroyView()");
        super.onDestroyView();
        binding = null;
        countriesList.setValue(null);
        countryCode2.setValue(null);
        cityId.setValue(null);
        citiesList.setValue(null);
        genreId.setValue(null);
        genresList.setValue(null);
        langId.setValue(null);
        langList.setValue(null);
    }

    /**
     * Gate for leaving the loading state: it is called after each list source finishes, and the
     * loader goes away only on the call that finds all three lists present.
     */
    private void showMain() {
        Logger.info("SearchConfigFragment", "showMain(), countriesList.getValue()=" + countriesList.getValue());
        Logger.info("SearchConfigFragment", "showMain(), genresList.getValue()=" + genresList.getValue());
        Logger.info("SearchConfigFragment", "showMain(), langList.getValue()=" + langList.getValue());
        if(countriesList.getValue()!=null && genresList.getValue()!=null && langList.getValue()!=null) {
            contLoader.setVisibility(View.GONE);
            contMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called right after a search request starts; the loader is shown over the form, and
     * UpdateSearch calls showMain to hide it again.
     */
    private void showLoading() {
        contLoader.setVisibility(View.VISIBLE);
        contMain.setVisibility(View.VISIBLE);
    }

    /**
     * Titles are added in list order, so spinner position i is list index i; that is what lets
     * indexOf results be passed straight to setSelection.
     */
    private void showCountries() {
        List<String> countryTitles = new LinkedList<>();
        for(Country country: countriesList.getValue()) {
            countryTitles.add(country.getTitle());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, countryTitles);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(dataAdapter);
        Logger.info("SearchConfigFragment", "countryListUpdate(), countryCode2.getValue()=" + countryCode2.getValue());
        // Preselects the saved or located country. Its prefs are written before the posted
        // setSelection, so the country listener sees no change and loadCity runs once, from the
        // runnable. With no saved country the spinner stays on "------".
        if(countryCode2.getValue()!=null && countryCode2.getValue().getCountry()!=null) {
            // Linear scan by country code; the first country with a matching code is taken.
            Country savedCountry = null;
            for(Country country: countriesList.getValue()) {
                if (country.getCode2().equals(countryCode2.getValue().getCountry())) {
                    savedCountry = country;
                    break;
                }
            }
            // indexOf finds the position of the matched object, which is its spinner position
            // because the adapter was built from the same list order.
            final int position = countriesList.getValue().indexOf(savedCountry);
            final Country country = savedCountry;
            SharedPreferences countrySharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = countrySharedPreferences.edit();
            editor.putString("searchCountry", country.getCode2().equals("------") ? null : country.getCode2());
            editor.putString("searchCountryText", country.getTitle().equals("------") ? null : country.getTitle());
            editor.commit();
            // View.post queues the selection on the UI thread's message queue after the adapter
            // change, so it applies to the new adapter rather than to the old one.
            spinnerCountry.post(new Runnable() {
                public void run() {
                    spinnerCountry.setSelection(position);
                    loadCity(country);
                }
            });
        }
    }

    /**
     * Same pattern as showCountries but matched by genre id; with genreId -1 the placeholder at
     * index 0 is chosen.
     */
    private void showGenres() {
        List<String> genreTitles = new LinkedList<>();
        for(Genre genre: genresList.getValue()) {
            genreTitles.add(genre.getTitle());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, genreTitles);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGenre.setAdapter(dataAdapter);
        // A null genreId, such as after onDestroyView with no saved genre, leaves the spinner at
        // its default first item.
        if(genreId.getValue()!=null) {
            Genre savedGenre = null;
            for(Genre genre: genresList.getValue()) {
                if (genre.getId().equals(genreId.getValue())) {
                    savedGenre = genre;
                    break;
                }
            }
            final int position = genresList.getValue().indexOf(savedGenre);
            spinnerGenre.post(new Runnable() {
                public void run() {
                    spinnerGenre.setSelection(position);
                }
            });
        }
    }

    /**
     * Matched by title, since that is the only identifier the language placeholder carries.
     */
    private void showLanguages() {
        List<String> langTitles = new LinkedList<>();
        for(Language lang: langList.getValue()) {
            langTitles.add(lang.getTitle());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, langTitles);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLang.setAdapter(dataAdapter);
        Logger.info("SearchConfigFragment", "langListUpdate(), langId.getValue()=" + langId.getValue());
        if(langId.getValue()!=null) {
            Language savedLang = null;
            for(Language lang: langList.getValue()) {
                if (lang.getTitle().equals(langId.getValue())) {
                    savedLang = lang;
                    break;
                }
            }
            // Worked case: the network list is [placeholder, A, B] and langId is "B", so position
            // 2 is posted to setSelection; the listener then finds "B" already stored and writes
            // nothing.
            final int position = langList.getValue().indexOf(savedLang);
            spinnerLang.post(new Runnable() {
                public void run() {
                    spinnerLang.setSelection(position);
                }
            });
        }
    }

    /**
     * Reads the encrypted country cache written by UpdateCountryList. The key comes from the
     * username and the same manufacturer-suffixed secret, so both sides must change together. A
     * missing cache leaves an empty list, and any decrypt or parse error is only logged; either
     * way the spinner is not bound and showMain still runs.
     */
    private void showCachedCountries() {
        Logger.info("SearchConfigFragment", "showCachedCountries() START");
        List<Country> cachedCountries = new ArrayList<>();
        try {
            SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            String username = sharedPreferences.getString("username", null);
            String cacheSearchConfigCountries = sharedPreferences.getString("cacheSearchConfigCountries", null);
            if(cacheSearchConfigCountries != null) {
                String cacheSearchConfigCountriesStr = EncryptUtils.decrypt(username, "cse" + Build.MANUFACTURER, cacheSearchConfigCountries);
                cachedCountries = SerializationUtils.deserialize(new TypeReference<List<Country>>() {}, cacheSearchConfigCountriesStr);
            }
            // An empty cache counts as no cache, so countriesList stays null and showMain keeps
            // the loader until the network list arrives.
            if (CollectionUtils.isNotEmpty(cachedCountries)) {
                countriesList.setValue(cachedCountries);
                showCountries();
            }
        } catch (Exception e) {
            Logger.error(getActivity(), "SearchConfigFragment", "showCachedCountries()", e);
        }
        showMain();
        Logger.info("SearchConfigFragment", "showCachedCountries() END");
    }

    /**
     * Same flow as showCachedCountries, but decrypted with the genre secret prefix that
     * UpdateGenreList encrypts with.
     */
    private void showCachedGenres() {
        Logger.info("SearchConfigFragment", "showCachedGenres() START");
        List<Genre> cachedGenres = new ArrayList<>();
        try {
            SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            String username = sharedPreferences.getString("username", null);
            String cacheSearchConfigGenres = sharedPreferences.getString("cacheSearchConfigGenres", null);
            if(cacheSearchConfigGenres != null) {
                String cacheSearchConfigGenreStr = EncryptUtils.decrypt(username, "jhsd" + Build.MANUFACTURER, cacheSearchConfigGenres);
                cachedGenres = SerializationUtils.deserialize(new TypeReference<List<Genre>>() {}, cacheSearchConfigGenreStr);
            }
            if (CollectionUtils.isNotEmpty(cachedGenres)) {
                genresList.setValue(cachedGenres);
                showGenres();
            }
        } catch (Exception e) {
            Logger.error(getActivity(), "SearchConfigFragment", "showCachedGenres()", e);
        }
        showMain();
        Logger.info("SearchConfigFragment", "showCachedGenres() END");
    }

    /**
     * Same flow again for languages; its secret prefix must match the one in UpdateLangList.
     */
    private void showCachedLanguages() {
        Logger.info("SearchConfigFragment", "showCachedLanguages() START");
        List<Language> cachedLangs = new ArrayList<>();
        try {
            SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            String username = sharedPreferences.getString("username", null);
            String cacheSearchConfigLanguages = sharedPreferences.getString("cacheSearchConfigLanguages", null);
            if(cacheSearchConfigLanguages != null) {
                String cacheSearchConfigLangStr = EncryptUtils.decrypt(username, "nvre" + Build.MANUFACTURER, cacheSearchConfigLanguages);
                cachedLangs = SerializationUtils.deserialize(new TypeReference<List<Language>>() {}, cacheSearchConfigLangStr);
            }
            if (CollectionUtils.isNotEmpty(cachedLangs)) {
                langList.setValue(cachedLangs);
                showLanguages();
            }
        } catch (Exception e) {
            Logger.error(getActivity(), "SearchConfigFragment", "showCachedLanguages()", e);
        }
        showMain();
        Logger.info("SearchConfigFragment", "showCachedLanguages() END");
    }

    /**
     * Runs through a Handler bound to the calling thread's looper (the UI thread for a button
     * click), so the request is built on a later message. Only the stored titles and text are
     * read, never the spinner ids.
     */
    private void search() {
        Logger.info("SearchConfigFragment", "search()");
        new Handler().post(new Runnable() {
            public void run() {
                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Page 0 is recorded in "searchPage" along with the request, which always asks for
                // page 0.
                editor.putInt("searchPage", 0);
                editor.commit();
                OkHttpHandler<?> handler = new OkHttpHandler<>(getActivity(), sharedPreferences, new UpdateSearch(SearchConfigFragment.this, new Handler()), new TypeReference<Page<Station>>() {}, Page.class);
                StringBuilder sb = new StringBuilder();
                // Worked case: country "United Kingdom", genre "Jazz" and text "smooth", with no
                // city or language, give "?page=0&country=United+Kingdom&genre=Jazz&title=smooth"
                // after this prefix, because URLEncoder turns spaces into '+'.
                sb.append("https://api.station-catalog.example/v1/search?page=0");
                String searchCountryText = sharedPreferences.getString("searchCountryText", null);
                if(searchCountryText != null && searchCountryText.length() > 0) {
                    sb.append("&country=");
                    sb.append(URLEncoder.encode(searchCountryText));
                }
                String searchCityText = sharedPreferences.getString("searchCityText", null);
                if(searchCityText != null && searchCityText.length() > 0) {
                    sb.append("&city=");
                    sb.append(URLEncoder.encode(searchCityText));
                }
                String searchGenreText = sharedPreferences.getString("searchGenreText", null);
                if(searchGenreText != null && searchGenreText.length() > 0) {
                    sb.append("&genre=");
                    sb.append(URLEncoder.encode(searchGenreText));
                }
                // Language uses the "------" sentinel instead of null, since its listener stores
                // the placeholder title literally.
                String searchLangText = sharedPreferences.getString("searchLangText", "------");
                if(!"------".equals(searchLangText) && searchLangText.length() > 0) {
                    sb.append("&language=");
                    sb.append(URLEncoder.encode(searchLangText));
                }
                String searchText = sharedPreferences.getString("searchText", null);
                if(searchText != null && searchText.length() > 0) {
                    sb.append("&title=");
                    sb.append(URLEncoder.encode(searchText));
                }
                String url = sb.toString();
                Logger.info("SearchConfigFragment", "search(), url=" + url);
                handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                        , OkHttpParams.builder().method(Method.GET).url(url).isAuth(true).build()
                );
                // The loader is shown after the request is queued; UpdateSearch's call to showMain
                // restores the form once the response is handled.
                showLoading();
            }
        });
    }

    /**
     * Skips the work if the fragment is no longer active, because it is also called from runnables
     * posted to the spinner that may run after the view is gone.
     */
    private void loadCity(Country country) {
        if(UIUtils.isFragmentInactive(this)) return;

        // The city spinner is emptied first, so cities from the previous country can't be chosen
        // while the new list is loading or after choosing "------".
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new ArrayList<>());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(dataAdapter);

        // Id -1 marks the country placeholder: no request is made, and only the normal city label
        // is restored.
        if (country.getId().intValue() == -1) {
            labelCity.setText(getResources().getString(R.string.search_config_city));
        } else {
            // The loading label stays until UpdateCityList sets the normal text back; cities are
            // not cached and are fetched on each country change, with up to 3000 asked for in one
            // page.
            labelCity.setText(getResources().getString(R.string.search_config_city_loading));
            SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            OkHttpHandler<?> handler = new OkHttpHandler<>(getActivity(), sharedPreferences, new UpdateCityList(this, new Handler(), labelCity, spinnerCity, cityId, citiesList), new TypeReference<Page<City>>() {}, Page.class);
            String url = "https://api.station-catalog.example/v1/catalog/cities?countryId=" + country.getId() + "&page=0&pageSize=3000";
            handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    , OkHttpParams.builder().method(Method.GET).url(url).isAuth(true).build()
            );
        }
    }

    /**
     * The callback classes are static and receive the fragment and its views explicitly; each
     * update starts by returning early if the fragment has become inactive.
     */
    private static class UpdateSearch implements UpdateUI<Page<Station>> {

        private SearchConfigFragment fragment;
        private Handler handler;

        public UpdateSearch(SearchConfigFragment fragment, Handler handler) {
            this.fragment = fragment;
            this.handler = handler;
        }

        @Override
        public void update(Page<Station> stations) {
            if(UIUtils.isFragmentInactive(fragment)) return;

            Logger.info("SearchConfigFragment", "UpdateSearch.stations=" + SerializationUtils.serializeSafe(fragment.getActivity(), stations));

            // Hides the loader shown by search(), provided all three lists are loaded.
            fragment.showMain();
            try {
                // The stations are sent as a JSON string under "stations" in the
                // "searchResultStations" result, and only then is the empty "showResult" result
                // set. Null or JSON failures are swallowed here, so the caching below still runs.
                String stationsSerialized = new ObjectMapper().writeValueAsString(stations.getContent());
                Bundle bundle = new Bundle();
                bundle.putString("stations", stationsSerialized);
                fragment.getActivity().getSupportFragmentManager().setFragmentResult("searchResultStations", bundle);
                fragment.getActivity().getSupportFragmentManager().setFragmentResult("showResult", null);
            } catch(NullPointerException | JsonProcessingException e) {}
            // The result list is encrypted with a key from the username and a
            // manufacturer-suffixed secret and stored under "cacheStationsSearch"; an encryption
            // or serialization failure is only logged.
            SharedPreferences sharedPreferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String userId = sharedPreferences.getString("username", null);
            String secret = "kh" + Build.MANUFACTURER;
            try {
                String cacheStationsSearchEnc = EncryptUtils.encrypt(userId, secret, SerializationUtils.serialize(stations.getContent()));
                editor.putString("cacheStationsSearch", cacheStationsSearchEnc);
                editor.commit();
            }catch (GeneralSecurityException | IOException e) {
                Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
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
     * Applies an Address to the country choice: the code goes into countryCode2 and
     * "searchCountry" at once, and if the countries are already loaded the matching one is
     * selected and its cities are loaded.
     */
    private static class UpdateCountry implements UpdateUI<Address> {

        private SearchConfigFragment fragment;
        private Handler handler;
        private Spinner spinnerCountry;
        private Holder<Address> countryCode2;
        private Holder<List<Country>> countriesList;

        public UpdateCountry(SearchConfigFragment fragment, Handler handler, Spinner spinnerCountry
                , Holder<Address> countryCode2, Holder<List<Country>> countriesList ) {
            this.fragment = fragment;
            this.handler = handler;
            this.spinnerCountry = spinnerCountry;
            this.countryCode2 = countryCode2;
            this.countriesList = countriesList;
        }

        @Override
        public void update(Address data) {
            if(UIUtils.isFragmentInactive(fragment)) return;

            // A null address or a null country code changes nothing.
            if(data!=null && data.getCountry()!=null) {
                try {
                    countryCode2.setValue(data);
                    SharedPreferences countrySharedPreferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = countrySharedPreferences.edit();
                    editor.putString("searchCountry", data.getCountry());
                    editor.commit();
                    Logger.info("SearchConfigFragment", "UpdateCountry.location.code2=" + data.getCountry());
                    // If the list has not arrived yet, countryCode2 still holds the code, so
                    // showCountries preselects it later.
                    if (countriesList.getValue() != null) {
                        Country selCountry = countriesList.getValue().stream()
                                .filter(country -> country.getCode2().equals(countryCode2.getValue().getCountry()))
                                .findFirst()
                                .orElse(null);
                        // Both prefs are written before the posted selection, as in showCountries,
                        // so the country listener sees no change and loadCity runs only from the
                        // runnable.
                        editor.putString("searchCountryText", selCountry.getTitle().equals("------") ? null : selCountry.getTitle());
                        editor.commit();
                        final int position = countriesList.getValue().indexOf(selCountry);
                        final Country country = selCountry;
                        spinnerCountry.post(new Runnable() {
                            public void run() {
                                spinnerCountry.setSelection(position);
                                fragment.loadCity(country);
                            }
                        });
                    }
                    // Queued after the selection runnable on the same view, so showMain runs after
                    // the selection.
                    spinnerCountry.post(new Runnable() {
                        public void run() {
                            fragment.showMain();
                        }
                    });
                } catch (Exception e) {
                    Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
                }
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
     * The update parameter shadows the holder field: countriesList is the response page and
     * this.countriesList is the shared Holder.
     */
    private static class UpdateCountryList implements UpdateUI<Page<Country>> {

        private SearchConfigFragment fragment;
        private Handler handler;
        private Spinner spinnerCountry;
        private Holder<Address> countryCode2;
        private Holder<List<Country>> countriesList;

        public UpdateCountryList(SearchConfigFragment fragment, Handler handler, Spinner spinnerCountry
                , Holder<Address> countryCode2, Holder<List<Country>> countriesList ) {
            this.fragment = fragment;
            this.handler = handler;
            this.spinnerCountry = spinnerCountry;
            this.countryCode2 = countryCode2;
            this.countriesList = countriesList;
        }

        @Override
        public void update(Page<Country> countriesList) {
            if(UIUtils.isFragmentInactive(fragment)) return;

            try {
                Logger.info("SearchConfigFragment", "countryListUpdate(), countriesList.getContent().size=" + countriesList.getContent().size());
                // leading "------" entry stands for "no country filter"
                countriesList.getContent().add(0, Country.builder().id(-1).code2("------").title("------").build());
                // The Holder has to be filled before showCountries, which reads the list from it
                // to build the adapter and find the saved country.
                this.countriesList.setValue(countriesList.getContent());
                fragment.showCountries();
                // Posted on the spinner after showCountries has posted its selection, so the
                // loader is hidden after the preselection runs.
                spinnerCountry.post(new Runnable() {
                    public void run() {
                        fragment.showMain();
                    }
                });

                // The list is cached with the placeholder already at index 0, so
                // showCachedCountries can bind it as it is; an encryption failure keeps only the
                // spinner update.
                SharedPreferences sharedPreferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                {
                    String userId = sharedPreferences.getString("username", null);
                    String secret = "cse" + Build.MANUFACTURER;
                    try {
                        String cacheSearchConfigCountriesEnc = EncryptUtils.encrypt(userId, secret, SerializationUtils.serialize(countriesList.getContent()));
                        editor.putString("cacheSearchConfigCountries", cacheSearchConfigCountriesEnc);
                        editor.commit();
                    } catch (GeneralSecurityException | IOException e) {
                        Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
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
     * Genre counterpart of UpdateCountryList: its placeholder id -1 matches genreId's initial
     * value, so a fresh fragment selects "------".
     */
    private static class UpdateGenreList implements UpdateUI<Page<Genre>> {

        private SearchConfigFragment fragment;
        private Handler handler;
        private Spinner spinnerGenre;
        private Holder<Integer> genreId;
        private Holder<List<Genre>> genresList;

        public UpdateGenreList(SearchConfigFragment fragment, Handler handler, Spinner spinnerGenre
                , Holder<Integer> genreId, Holder<List<Genre>> genresList ) {
            this.fragment = fragment;
            this.handler = handler;
            this.spinnerGenre = spinnerGenre;
            this.genreId = genreId;
            this.genresList = genresList;
        }

        @Override
        public void update(Page<Genre> genresList) {
            if(UIUtils.isFragmentInactive(fragment)) return;

            try {
                // The placeholder is inserted into the response list itself, so both the holder
                // and the cache written below contain it.
                genresList.getContent().add(0, Genre.builder().id(-1).title("------").build());
                this.genresList.setValue(genresList.getContent());
                fragment.showGenres();
                spinnerGenre.post(new Runnable() {
                    public void run() {
                        fragment.showMain();
                    }
                });

                SharedPreferences sharedPreferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                {
                    String userId = sharedPreferences.getString("username", null);
                    String secret = "jhsd" + Build.MANUFACTURER;
                    try {
                        String cacheSearchConfigGenresEnc = EncryptUtils.encrypt(userId, secret, SerializationUtils.serialize(genresList.getContent()));
                        editor.putString("cacheSearchConfigGenres", cacheSearchConfigGenresEnc);
                        editor.commit();
                    }catch (GeneralSecurityException | IOException e) {
                        Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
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
     * Language counterpart: the placeholder has only a title and a count of -1, which is why
     * languages are matched by title throughout.
     */
    private static class UpdateLangList implements UpdateUI<Page<Language>> {

        private SearchConfigFragment fragment;
        private Handler handler;
        private Spinner spinnerLang;
        private Holder<String> langId;
        private Holder<List<Language>> langList;

        public UpdateLangList(SearchConfigFragment fragment, Handler handler, Spinner spinnerLang
                , Holder<String> langId, Holder<List<Language>> langList ) {
            this.fragment = fragment;
            this.handler = handler;
            this.spinnerLang = spinnerLang;
            this.langId = langId;
            this.langList = langList;
        }

        @Override
        public void update(Page<Language> newLangList) {
            if(UIUtils.isFragmentInactive(fragment)) return;

            try {
                Logger.info("SearchConfigFragment", "langListUpdate(), newLangList.getContent().size=" + newLangList.getContent().size());
                // Inserted before setValue so that showLanguages and the cache both see "------"
                // at index 0.
                newLangList.getContent().add(0, Language.builder().title("------").count(-1l).build());
                langList.setValue(newLangList.getContent());
                fragment.showLanguages();
                spinnerLang.post(new Runnable() {
                    public void run() {
                        fragment.showMain();
                    }
                });

                SharedPreferences sharedPreferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                {
                    String userId = sharedPreferences.getString("username", null);
                    String secret = "nvre" + Build.MANUFACTURER;
                    try {
                        String cacheSearchConfigLanguagesEnc = EncryptUtils.encrypt(userId, secret, SerializationUtils.serialize(newLangList.getContent()));
                        editor.putString("cacheSearchConfigLanguages", cacheSearchConfigLanguagesEnc);
                        editor.commit();
                    }catch (GeneralSecurityException | IOException e) {
                        Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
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
     * Fills the city spinner for one country. It restores the normal label, and reselects cityId
     * when it is set, which happens only for a city saved before a resume, since a country change
     * clears cityId.
     */
    private static class UpdateCityList implements UpdateUI<Page<City>> {

        private SearchConfigFragment fragment;
        private Handler handler;
        private TextView labelCity;
        private Spinner spinnerCity;
        private Holder<Integer> cityId;
        private Holder<List<City>> citiesList;

        public UpdateCityList(SearchConfigFragment fragment, Handler handler, TextView labelCity , Spinner spinnerCity
                , Holder<Integer> cityId, Holder<List<City>> citiesList ) {
            this.fragment = fragment;
            this.handler = handler;
            this.labelCity = labelCity;
            this.spinnerCity = spinnerCity;
            this.cityId = cityId;
            this.citiesList = citiesList;
        }

        @Override
        public void update(Page<City> citiesList) {
            if(UIUtils.isFragmentInactive(fragment)) return;

            try {
                // The city placeholder gets id -1, which differs from the 0 default in the city
                // listener, so choosing it is stored.
                citiesList.getContent().add(0, City.builder().id(-1).title("------").build());
                this.citiesList.setValue(citiesList.getContent());
                List<String> cityTitles = new LinkedList<>();
                for (City city : citiesList.getContent()) {
                    cityTitles.add(city.getTitle());
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(fragment.getContext(),
                        android.R.layout.simple_spinner_item, cityTitles);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCity.setAdapter(dataAdapter);
                // Replaces the loading text that loadCity set while the request was in flight.
                labelCity.setText(fragment.getActivity().getResources().getString(R.string.search_config_city));
                // Worked case: "searchCity" saved as 42 sets cityId to 42 in onStartImpl; if the
                // city with id 42 sits at index 5 (after the placeholder at 0), setSelection(5) is
                // posted, and the listener finds 42 already stored and writes nothing.
                if (cityId.getValue() != null) {
                    City savedCity = null;
                    for (City city : citiesList.getContent()) {
                        if (city.getId().equals(cityId.getValue())) {
                            savedCity = city;
                            break;
                        }
                    }
                    int position = citiesList.getContent().indexOf(savedCity);
                    spinnerCity.post(new Runnable() {
                        public void run() {
                            spinnerCity.setSelection(position);
                        }
                    });
                }
                // Posted after any selection runnable on the same view, so the loader check runs
                // last.
                spinnerCity.post(new Runnable() {
                    public void run() {
                        fragment.showMain();
                    }
                });
            } catch (Exception e) {
                Logger.error(fragment.getActivity(), "SearchConfigFragment", e.getMessage(), e);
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
}
