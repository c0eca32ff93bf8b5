/*
 * Hosts the app's main screen: a bottom-navigation area driven by a NavController, a player pane
 * that shows and hides, a toolbar menu, and an image picker that uploads a speaker picture. Most
 * state passes through the "rhpreferences" SharedPreferences store rather than through fields.
 * Keys such as username, playerStationId, initPage, the uiStation entries and language are read in
 * the lifecycle callbacks and written by receivers, dialogs and intent extras. attachBaseContext
 * applies the stored language before onCreate runs. onCreate wires the listeners and starts a
 * download-polling thread. onStart registers the player broadcast receiver and moves to the stored
 * start page, and onStop unregisters it and clears the per-screen station keys.
 */
package com.rh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rh.backend.UpdateUI;
import com.rh.consts.Consts;
import com.rh.databinding.ActivityMainBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.Value;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.pojo.pojo.SpeakeraiDownload;
import com.rh.pojo.pojo.SpeakeraiDownloadFile;
import com.rh.ui.contactus.ContactUsActivity;
import com.rh.ui.permnotification.PermissionNotificationFragment;
import com.rh.ui.player.PlayerFragment;
import com.rh.ui.speakerai.SpeakeraiFragment;
import com.rh.ui.speakerai.updateui.UpdateSpeakersList;
import com.rh.ui.webpage.WebpageFragment;
import com.rh.utils.AlarmUtils;
import com.rh.utils.ContactUsUtils;
import com.rh.utils.Logger;
import com.rh.utils.SpeakeraiDownloadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Function;

import lombok.NonNull;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;

/**
 * Nearly every field below is assigned in onCreate only after a stored username is found. When
 * onCreate hands off to the splash screen instead, they keep their default null values.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Container whose visibility decides whether the player pane is on screen. The fragment result
     * listener, the broadcast receiver, onStartImpl and showPlayer all change it.
     */
    private LinearLayout playerFragmentCont;
    private PlayerFragment playerFragment;

    private LinearLayout webpageFragmentCont;
    private WebpageFragment webpageFragment;

    private LinearLayout permNotificationFragmentCont;

    private ConstraintLayout container;
    /**
     * Can be null, so both users of it check first: the clean-downloads menu item reaches the
     * visible destination through it, and onStartImpl navigates through its NavController.
     */
    private NavHostFragment navHostFragment;
    private BottomNavigationView navView;

    private ActivityMainBinding binding;
    /**
     * Registered in onStartImpl and unregistered in onStop, so it only hears "showPlayerBroadcast"
     * while the activity is started.
     */
    private BroadcastReceiver receiverShowPlayer;
    /**
     * Fragments obtain this launcher through getGetContent. The picked Uri comes back to the
     * callback registered in onCreate.
     */
    private ActivityResultLauncher<String> mGetContent;
    /**
     * Set once by startSpeakeraiDownloadDaemon and interrupted in onDestroy. The null check in
     * that method stops a second thread from starting on the same activity instance.
     */
    private Thread speakeraiDownloadThread;

    /**
     * The toolbar and its title, subtitle and container views are handed out through public
     * getters so other screens can change the header.
     */
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private LinearLayout toolbarCont;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(MainActivity.class.getSimpleName(), "onCreate()");

        super.onCreate(savedInstanceState);

        // Every preference read and write in this activity goes to this one private file, so keys
        // set here are visible to the other callbacks and helpers.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        String username = pref.getString("username", null);
        // Without a stored username the splash screen replaces the whole task (NEW_TASK with
        // CLEAR_TASK). The early return skips layout inflation and all of the listener, thread and
        // network setup below.
        if (username == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // The view binding inflates the layout. setContentView must run before the findViewById
        // calls below, or those lookups find nothing.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        View root = binding.getRoot();
        setContentView(root);

        navView = findViewById(R.id.nav_view);
        // The nav host and the player and webpage fragments are declared in the layout, so after
        // setContentView they can be fetched from the support fragment manager by id instead of
        // being added here.
        navHostFragment = (NavHostFragment)getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
        container = findViewById(R.id.container);

        playerFragmentCont = findViewById(R.id.fragment_player_cont);
        playerFragment = (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_player);

        webpageFragmentCont = findViewById(R.id.fragment_webpage_cont);
        webpageFragment = (WebpageFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_webpage);

        permNotificationFragmentCont = findViewById(R.id.fragment_notification_permission_cont);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarSubtitle = findViewById(R.id.toolbar_subtitle);
        toolbarCont = findViewById(R.id.toolbar_cont);

        // The toolbar has to be the support action bar before setupActionBarWithNavController,
        // because that call drives the title and Up button of the current action bar.
        setSupportActionBar(toolbar);

        // These five destinations count as top-level, so the action bar shows no Up arrow on them.
        // Other destinations get one.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_start,R.id.navigation_search, R.id.navigation_favorites, R.id.navigation_speakerai, R.id.navigation_notifications)
                .build();
        NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(MainActivity.this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(binding.navView, navController);

        Logger.info(MainActivity.class.getSimpleName(), "Glide.init");

        // The listener is tied to this activity's lifecycle. A fragment that posts "showPlayer"
        // with a bundle only refreshes the player. With a null bundle the player also starts:
        // refreshUI(null) and then play(true, null).
        getSupportFragmentManager().setFragmentResultListener("showPlayer", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                Logger.info(MainActivity.class.getSimpleName(), "__showPlayer__ onListen() [bundle == null:" + (bundle == null) + "]");

                Boolean isNullBundle = (bundle == null);

                playerFragmentCont.setVisibility(LinearLayout.VISIBLE);
                playerFragment.refreshUI(bundle);

                if (isNullBundle) {
                    playerFragment.play(true, null);
                }
            }
        });

        // Receives the local "showPlayerBroadcast". It records playerPlaying = true before
        // revealing the player, and it returns early once the activity is finishing or destroyed
        // so it leaves those views alone.
        receiverShowPlayer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(MainActivity.class.getSimpleName(), "__showPlayer__ onReceive()");
                if (MainActivity.this == null || MainActivity.this.isFinishing() || MainActivity.this.isDestroyed()) {
                    return;
                }

                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).edit();

                edit.putBoolean("playerPlaying", true);
                // commit() writes synchronously, so any code that reads playerPlaying after this
                // broadcast sees true.
                edit.commit();

                playerFragmentCont.setVisibility(LinearLayout.VISIBLE);
                playerFragment.refreshUI(null);
            }
        };

        // Only a reselect of the search tab does anything: it posts an empty "showStartConfig"
        // fragment result for whatever fragment listens to it. Reselecting any other tab is
        // ignored.
        navView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(MenuItem item) {
                if (item.getItemId() == R.id.navigation_search) {
                    getSupportFragmentManager().setFragmentResult("showStartConfig", null);
                }
            }
        });


        toolbar.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clearing first keeps the toolbar_menu items from being added a second time when
                // the menu is built again.
                menu.clear();
                menuInflater.inflate(R.menu.toolbar_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                // Every branch, handled or not, ends at the return false below, so each selection
                // is reported to the framework as not consumed.
                switch (item.getItemId()) {
                    case R.id.toolbar_clean_downloads:
                        // After the stored downloads are cleaned, the speaker screen is refreshed
                        // only if it is the destination currently on display. Any other screen is
                        // left alone.
                        SpeakeraiDownloadUtils.cleanDownloadedFiles(MainActivity.this);

                        Logger.info(MainActivity.class.getSimpleName(), "cleanDownloadedFiles(), navHostFragment = " + navHostFragment);
                        if (navHostFragment != null) {
                            // In a NavHostFragment the primary navigation fragment of the child
                            // manager is the destination currently shown.
                            Fragment speakeraiPossibleFragment = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                            Logger.info(MainActivity.class.getSimpleName(), "cleanDownloadedFiles(), speakeraiPossibleFragment = " + speakeraiPossibleFragment);
                            if (speakeraiPossibleFragment != null && speakeraiPossibleFragment instanceof SpeakeraiFragment) {
                                SpeakeraiFragment speakeraiFragment = (SpeakeraiFragment)speakeraiPossibleFragment;
                                speakeraiFragment.refreshUI();
                            }
                        }

                        break;
                    case R.id.toolbar_contact_us:
                        Intent intent = new Intent(MainActivity.this, ContactUsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    case R.id.toolbar_exit:
                        // Finishes only this activity. The download thread is then interrupted
                        // through onDestroy.
                        finish();
                        break;
                    case R.id.toolbar_language:
                        selectLanguage();
                        break;

                }

                return false;
            }
        });


        // Handles the picked image. A null Uri (picker cancelled) makes getFileFromUri return
        // null, so nothing happens. Otherwise the content is copied into the cache directory,
        // checked for size and type, and posted as a multipart upload for the speaker id stored in
        // preferences.
        mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                try {
                    Logger.info(MainActivity.class.getSimpleName(), "image picker: " + uri);
                    File file = getFileFromUri(getContentResolver(), uri, getCacheDir());
                    Logger.info(MainActivity.class.getSimpleName(), "image picker 2: " + file);
                    if (file != null) {
                        // The limit is in bytes. A 5,000,000-byte file is accepted, and a
                        // 5,000,001-byte file gets the "too big" toast and no request is sent.
                        if (file.length() > 5000000) {
                            Toast.makeText(MainActivity.this, "The image is too big", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The success callback recreates the whole activity, so every screen
                        // reloads and shows the new image. The handler is built before the type
                        // check, so it is simply dropped when the type is rejected.
                        OkHttpHandler<SpeakersInfo> okHttpHandler = new OkHttpHandler<SpeakersInfo>(MainActivity.this, pref,
                                new UpdateSpeakersList(
                                        MainActivity.this,
                                        new Handler(),
                                        new Function<SpeakersInfo,Void>() {
                                            @Override
                                            public Void apply(SpeakersInfo speakersInfo) {
                                                MainActivity.this.recreate();
                                                return null;
                                            }
                                        }),
                                new TypeReference<SpeakersInfo>() {},
                                SpeakersInfo.class);

                        // The speaker id has to be saved under this key before the picker is
                        // launched. If it is missing, -1 goes into the URL unchanged.
                        Integer speakeraiUploadImageSpeakerId = pref.getInt("speakeraiUploadImageSpeakerId", -1);

                        String url = null;
                        MediaType mediaType = null;
                        // The type comes from the content resolver, not from the file name. It
                        // picks the png or jpg endpoint suffix and the matching media type, and a
                        // null or other type ends in the unsupported toast.
                        String mimeType = getContentResolver().getType(uri);
                        Logger.info(MainActivity.class.getSimpleName(), "mimeType:" + mimeType);
                        if ("image/png".equals(mimeType) == true) {
                            url = "https://api.stream-service.example/v1/speaker/models/" + speakeraiUploadImageSpeakerId + "/image/png";
                            mediaType = MediaType.parse("image/png");
                        } else if ("image/jpeg".equals(mimeType) == true) {
                            url = "https://api.stream-service.example/v1/speaker/models/" + speakeraiUploadImageSpeakerId + "/image/jpg";
                            mediaType = MediaType.parse("image/jpeg");
                        } else {
                            Toast.makeText(MainActivity.this, "Upsupported image type", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The part is named "file" and carries the name of the temporary cache
                        // file, not the name the user saw in the picker.
                        MultipartBody body = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), RequestBody.create(file, mediaType))
                                .build();

                        // Running on THREAD_POOL_EXECUTOR lets this upload run in parallel with
                        // other AsyncTasks, which by default run one at a time. isAuth and
                        // isMultipartBody are read by OkHttpHandler.
                        okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.builder()
                                .method(Method.POST)
                                .url(url)
                                .postBody(body)
                                .isAuth(true)
                                .isMultipartBody(true)
                                .build());
                    }
                } catch (IOException e) {
                    // A failed copy into the cache is only logged. No toast is shown and no
                    // request is made.
                    Log.e(MainActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });

        // Startup background work runs in this order: the download-polling thread, the next alarm,
        // and then the messaging token upload, which is posted to the main thread.
        startSpeakeraiDownloadDaemon();

        AlarmUtils.scheduleNextAlarm(null, this, null);


        registerFcm();
    }

    /**
     * Returns null only for a null Uri. Otherwise it creates an empty temporary file in parent,
     * named with the prefix "suffix", random digits and no extension, and copies the full content
     * stream into it, overwriting it. Copy errors surface as IOException to the caller.
     */
    private File getFileFromUri(ContentResolver contentResolver, Uri uri, File parent) throws IOException {
        if (uri == null) {
            return null;
        }
        File file = File.createTempFile("suffix", "", parent);
        InputStream is = contentResolver.openInputStream(uri);
        FileUtils.copyInputStreamToFile(is, file);
        return file;
    }

    /**
     * Runs before onCreate, so the language comes from the base context's preferences. With no
     * stored "language" it falls back to the language of the first system locale. If reading
     * fails, languageCode stays null and is passed to MainContextWrapper.wrap as is.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Logger.info(MainActivity.class.getSimpleName(), "attachBaseContext");
        String languageCode = null;
        try {
            Locale defaultLocale = base.getResources().getConfiguration().getLocales().get(0);
            languageCode = base.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).getString("language", defaultLocale.getLanguage());
            Logger.info("language2", languageCode);
            Log.i("LanguageContext2", "language2=" + languageCode);
        } catch (Exception e) {
            Log.e("LanguageContext2", e.getMessage(), e);
        }
        super.attachBaseContext(MainContextWrapper.wrap(base, languageCode));
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartImpl();
    }

    /**
     * Runs on every start, not only the first, so the receiver is registered again each time after
     * onStop removed it. The stored initPage picks the tab to show.
     */
    private void onStartImpl() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        IntentFilter filter = new IntentFilter();
        filter.addAction("showPlayerBroadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverShowPlayer, filter);
        Integer playerStationId = pref.getInt("playerStationId", -1);
        Logger.info(MainActivity.class.getSimpleName(),"onStart(), playerStationId=" + playerStationId);

        // A stored playerStationId other than -1 means a station was chosen earlier, so the player
        // pane is shown again. This only ever makes it visible and never hides it.
        if (playerStationId != -1) {
            Logger.info(MainActivity.class.getSimpleName(),"playerStationId2=" + playerStationId);
            playerFragmentCont.setVisibility(LinearLayout.VISIBLE);
        }

        // The default "nodirection22" matches none of the switch cases below, so with no stored
        // page the current destination is left as it is.
        String initPage = pref.getString("initPage", "nodirection22");
        Logger.info(MainActivity.class.getSimpleName(),"onStart(), initPage=" + initPage);

        // Launch extras override the stored page and are also saved. A diarization speaker id
        // selects the speakerai tab with sub-page "trainCandidates", and a training speaker id
        // selects it with "speakers". If both extras are present, the diarization one wins.
        if (getIntent().hasExtra("speakeraiDiarizationSpeakerId")) {
            editor.putString("initPage", "speakerai");
            editor.putString("initPageSpeakerai", "trainCandidates");
            editor.commit();
            initPage = "speakerai";
        } else if (getIntent().hasExtra("speakeraiTrainingSpeakerId")) {
            editor.putString("initPage", "speakerai");
            editor.putString("initPageSpeakerai", "speakers");
            editor.commit();
            initPage = "speakerai";
        }

        if (navHostFragment != null) {
            Logger.info(MainActivity.class.getSimpleName(),"navHostFragment" +
                    ", currentEntry=" + navHostFragment.getNavController().getCurrentBackStackEntry());
            Logger.info(MainActivity.class.getSimpleName(),"navHostFragment" +
                    ", currentDestination=" + navHostFragment.getNavController().getCurrentDestination());

            // Each case navigates only when it is not already on its target. It first pops the
            // back stack up to and including navigation_start. For example, "favorites" opened
            // from the start tab leaves only favorites on the stack.
            switch (initPage) {
                case "search":
                    if (navHostFragment.getNavController().getCurrentDestination().getId() != R.id.navigation_search) {
                        navHostFragment.getNavController().popBackStack(R.id.navigation_start, true);
                        navHostFragment.getNavController().navigate(R.id.navigation_search);
                    }
                    break;
                case "favorites":
                    if (navHostFragment.getNavController().getCurrentDestination().getId() != R.id.navigation_favorites) {
                        navHostFragment.getNavController().popBackStack(R.id.navigation_start, true);
                        navHostFragment.getNavController().navigate(R.id.navigation_favorites);
                    }
                    break;
                case "speakerai":
                    if (navHostFragment.getNavController().getCurrentDestination().getId() != R.id.navigation_speakerai) {
                        navHostFragment.getNavController().popBackStack(R.id.navigation_start, true);
                        navHostFragment.getNavController().navigate(R.id.navigation_speakerai);
                    }
                    break;
                case "alarms":
                    if (navHostFragment.getNavController().getCurrentDestination().getId() != R.id.navigation_notifications) {
                        navHostFragment.getNavController().popBackStack(R.id.navigation_start, true);
                        navHostFragment.getNavController().navigate(R.id.navigation_notifications);
                    }
                    break;
            }
        }

        // Runs after the navigation above, on every start.
        ContactUsUtils.checkForResponses(MainActivity.this, pref);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(MainActivity.class.getSimpleName(), "onResume()");
    }

    @Override
    protected void onStop() {
        Logger.info(MainActivity.class.getSimpleName(), "onStop()");
        // The receiver is removed before super.onStop, matching its registration in onStartImpl,
        // so broadcasts sent while the activity is stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverShowPlayer);
        super.onStop();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Removing the three uiStation keys makes the next focus change refresh the player with a
        // null bundle, unless a screen writes them again first.
        editor.remove("uiStationId");
        editor.remove("uiStationTitle");
        editor.remove("uiStationImageUrl");
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting wakes the thread from its sleep, or is seen by its next isInterrupted
        // check, and either way its loop ends.
        if (speakeraiDownloadThread != null) {
            speakeraiDownloadThread.interrupt();
        }
    }

    /**
     * Called when focus is gained and when it is lost. It rebuilds the player arguments from the
     * three uiStation preferences. A stored id of -1 (or none) refreshes with null, and otherwise
     * a bundle holding the id, title and image URL is passed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Logger.info(MainActivity.class.getSimpleName(), "onWindowFocusChanged()");

        if (playerFragment != null) {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            Integer uiStationId = pref.getInt("uiStationId", -1);
            String stationTitle = pref.getString("uiStationTitle", null);
            String stationImageUrl = pref.getString("uiStationImageUrl", null);

            if (uiStationId == -1) {
                playerFragment.refreshUI(null);
            } else {
                Bundle arguments = new Bundle();
                arguments.putInt("uiStationId", uiStationId);
                arguments.putString("uiStationTitle", stationTitle);
                arguments.putString("uiStationImageUrl", stationImageUrl);
                playerFragment.refreshUI(arguments);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Consts.PERMISSION_COARSE_LOCATION_FROM_SEARCH.intValue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the same toolbar_menu resource that the toolbar's menu provider uses.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(MainActivity.class.getSimpleName(), "onNewIntent()");
    }

    public ActivityResultLauncher<String> getGetContent() {
        return mGetContent;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }


    public TextView getToolbarTitle() {
        return toolbarTitle;
    }

    public TextView getToolbarSubtitle() {
        return toolbarSubtitle;
    }

    public LinearLayout getToolbarCont() {
        return toolbarCont;
    }

    /**
     * The player is visible only when refreshUiFlag is true and a station id is stored. For
     * example, showPlayer(true) with playerStationId 7 shows it, while showPlayer(true) with no
     * stored id, or showPlayer(false), hides it with GONE.
     */
    public void showPlayer(boolean refreshUiFlag) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Activity.MODE_PRIVATE);
        Integer playerStationId = pref.getInt("playerStationId", -1);
        playerFragmentCont.setVisibility(refreshUiFlag == false || playerStationId == -1 ? LinearLayout.GONE : LinearLayout.VISIBLE);
    }

    /**
     * Each call adds a new PermissionNotificationFragment into the permission container. The
     * transaction is committed asynchronously.
     */
    public void showPermission() {
        PermissionNotificationFragment permissionNotificationFragment = new PermissionNotificationFragment();

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_notification_permission_cont, permissionNotificationFragment).commit();
    }

    /**
     * Starts playback the same way a null-bundle "showPlayer" fragment result does, but without
     * refreshing the player or changing its visibility.
     */
    public void showNotificationAfterPermission() {
        playerFragment.play(true, null);
    }

    // Polls the DownloadManager every second and drops finished or failed entries from the saved speaker downloads
    private void startSpeakeraiDownloadDaemon() {
        // The preferences and the DownloadManager are fetched once here and used by the thread on
        // every poll.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        if (speakeraiDownloadThread == null) {
            speakeraiDownloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop sleeps first and then checks, so the first status check comes about
                    // one second after startup. An interrupt during the sleep or before the check
                    // ends the thread.
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        if (Thread.currentThread().isInterrupted() == true) {
                            break;
                        }
                        SpeakeraiDownload speakeraiDownloads = SpeakeraiDownloadUtils.getSpeakeraiDownloads(MainActivity.this, pref);
                        // Nothing is queried when there is no stored download record or its file
                        // list is null or empty.
                        if (speakeraiDownloads != null && speakeraiDownloads.getFiles() != null && !speakeraiDownloads.getFiles().isEmpty()) {
                            Iterator<SpeakeraiDownloadFile> iter = speakeraiDownloads.getFiles().iterator();
                            while (iter.hasNext()) {
                                SpeakeraiDownloadFile speakeraiDownloadFile = iter.next();
                                // Each stored entry is looked up on its own by its DownloadManager
                                // id.
                                DownloadManager.Query query = new DownloadManager.Query()
                                        .setFilterById(speakeraiDownloadFile.getDownloadId());
                                Cursor data = downloadManager.query(query);
                                // An empty cursor means the DownloadManager no longer has this id.
                                // The stale record is then removed and its local file deleted, the
                                // same as for a failed download.
                                if (data.moveToFirst()) {
                                    int status = data.getInt(data.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    switch (status) {
                                        // A finished download loses only its tracking record, and
                                        // the file stays on disk. Paused, pending and running
                                        // entries are kept and checked again on the next poll.
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            SpeakeraiDownloadUtils.removeSpeakeraiDownload(MainActivity.this, pref, speakeraiDownloadFile.getDownloadId());
                                            break;
                                        case DownloadManager.STATUS_PAUSED:
                                            break;
                                        case DownloadManager.STATUS_PENDING:
                                            break;
                                        case DownloadManager.STATUS_RUNNING:
                                            break;
                                        case DownloadManager.STATUS_FAILED:
                                            SpeakeraiDownloadUtils.removeSpeakeraiDownload(MainActivity.this, pref, speakeraiDownloadFile.getDownloadId());
                                            // The file is expected at <app external Music
                                            // dir>/radiohubai/<fileName>. A failed download has
                                            // its record removed and that partial file deleted.
                                            File downloadFile = new File(new File(MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai"), speakeraiDownloadFile.getFileName());
                                            downloadFile.delete();
                                            break;
                                    }
                                } else {
                                    SpeakeraiDownloadUtils.removeSpeakeraiDownload(MainActivity.this, pref, speakeraiDownloadFile.getDownloadId());
                                    File downloadFile = new File(new File(MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai"), speakeraiDownloadFile.getFileName());
                                    downloadFile.delete();
                                }

                                // The cursor is closed after each entry so cursors do not pile up
                                // across the one-second polls.
                                data.close();
                            }
                        }
                    }
                }
            });

            speakeraiDownloadThread.start();
        }
    }

    private void registerFcm() {
        Logger.info(MainActivity.class.getSimpleName(), "registerFcm()");

        // The Handler is bound to the thread that creates it (the main thread during onCreate), so
        // the token request starts only after onCreate has returned.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // An unsuccessful token task is logged and then ignored. No retry is made
                        // until the next onCreate.
                        Logger.info(MainActivity.class.getSimpleName(), "registerFcm(), isSuccessful = " + task.isSuccessful());

                        if (task.isSuccessful() == false) {
                            return;
                        }

                        String token = task.getResult();

                        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Activity.MODE_PRIVATE);

                        // The token is sent as a URL-encoded query parameter on an authenticated
                        // GET. UpdateFcm discards the response body.
                        OkHttpHandler<Value> okHttpHandler = new OkHttpHandler<>(MainActivity.this, pref, new UpdateFcm(MainActivity.this, new Handler()),
                                new TypeReference<Value>() {},
                                Value.class);

                        okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                OkHttpParams.builder().method(Method.GET).url("https://api.stream-service.example/v1/user/fcm" + "?token=" + URLEncoder.encode(token)).isAuth(true).build());
                    }
                });
            }
        });
    }

    /**
     * Shows a single-choice list of languages. The chosen code is stored under "language" and the
     * activity is restarted so attachBaseContext applies it. The dialog title uses the
     * snooze_title string resource.
     */
    private void selectLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.snooze_title));

        final ArrayAdapter< String> dialogArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.select_dialog_singlechoice_my);

        // List position matches the switch case in onClick. For example, "German" is position 12
        // and stores "de". A new language must go in at the same index in both places, or every
        // entry after it saves the wrong code.
        dialogArrayAdapter.add("----");
        dialogArrayAdapter.add("Afrikaans");
        dialogArrayAdapter.add("Amharic");
        dialogArrayAdapter.add("Arabic");
        dialogArrayAdapter.add("Armenian");
        dialogArrayAdapter.add("Azerbaijani");
        dialogArrayAdapter.add("Bengali");
        dialogArrayAdapter.add("Chinese");
        dialogArrayAdapter.add("Dutch");
        dialogArrayAdapter.add("English");
        dialogArrayAdapter.add("French");
        dialogArrayAdapter.add("Georgian");
        dialogArrayAdapter.add("German");
        dialogArrayAdapter.add("Greek");
        dialogArrayAdapter.add("Gujarati");
        dialogArrayAdapter.add("Haitian");
        dialogArrayAdapter.add("Hausa");
        dialogArrayAdapter.add("Hebrew");
        dialogArrayAdapter.add("Hindi");
        dialogArrayAdapter.add("Hungarian");
        dialogArrayAdapter.add("Indonesian");
        dialogArrayAdapter.add("Italian");
        dialogArrayAdapter.add("Japanese");
        dialogArrayAdapter.add("Kazakh");
        dialogArrayAdapter.add("Korean");
        dialogArrayAdapter.add("Malay");
        dialogArrayAdapter.add("Malayalam");
        dialogArrayAdapter.add("Mongolian");
        dialogArrayAdapter.add("Pashto");
        dialogArrayAdapter.add("Persian");
        dialogArrayAdapter.add("Polish");
        dialogArrayAdapter.add("Portuguese");
        dialogArrayAdapter.add("Punjabi");
        dialogArrayAdapter.add("Romanian");
        dialogArrayAdapter.add("Russian");
        dialogArrayAdapter.add("Serbian");
        dialogArrayAdapter.add("Sinhala");
        dialogArrayAdapter.add("Somali");
        dialogArrayAdapter.add("Spanish");
        dialogArrayAdapter.add("Swahili");
        dialogArrayAdapter.add("Tagalog");
        dialogArrayAdapter.add("Tamil");
        dialogArrayAdapter.add("Telugu");
        dialogArrayAdapter.add("Thai");
        dialogArrayAdapter.add("Turkish");
        dialogArrayAdapter.add("Ukrainian");
        dialogArrayAdapter.add("Urdu");
        dialogArrayAdapter.add("Uzbek");
        dialogArrayAdapter.add("Vietnamese");

        builder.setAdapter(dialogArrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(MainActivity.class.getSimpleName(), "language(), which1=" + which);
                SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                switch (which) {
                    // "----" copies the stored "languageSystem" value. If that is absent,
                    // putString with null removes "language", and attachBaseContext then falls
                    // back to the system locale.
                    case 0: editor.putString("language", pref.getString("languageSystem", null)); break;
                    case 1: editor.putString("language", "af"); break;
                    case 2: editor.putString("language", "am"); break;
                    case 3: editor.putString("language", "ar"); break;
                    case 4: editor.putString("language", "hy"); break;
                    case 5: editor.putString("language", "az"); break;
                    case 6: editor.putString("language", "bn"); break;
                    case 7: editor.putString("language", "zh"); break;
                    case 8: editor.putString("language", "nl"); break;
                    case 9: editor.putString("language", "en"); break;
                    case 10: editor.putString("language", "fr"); break;
                    case 11: editor.putString("language", "ka"); break;
                    case 12: editor.putString("language", "de"); break;
                    case 13: editor.putString("language", "el"); break;
                    case 14: editor.putString("language", "gu"); break;
                    case 15: editor.putString("language", "ht"); break;
                    case 16: editor.putString("language", "ha"); break;
                    case 17: editor.putString("language", "he"); break;
                    case 18: editor.putString("language", "hi"); break;
                    case 19: editor.putString("language", "hu"); break;
                    case 20: editor.putString("language", "id"); break;
                    case 21: editor.putString("language", "it"); break;
                    case 22: editor.putString("language", "ja"); break;
                    case 23: editor.putString("language", "kk"); break;
                    case 24: editor.putString("language", "ko"); break;
                    case 25: editor.putString("language", "ms"); break;
                    case 26: editor.putString("language", "ml"); break;
                    case 27: editor.putString("language", "mn"); break;
                    case 28: editor.putString("language", "ps"); break;
                    case 29: editor.putString("language", "fa"); break;
                    case 30: editor.putString("language", "pl"); break;
                    case 31: editor.putString("language", "pt"); break;
                    case 32: editor.putString("language", "pa"); break;
                    case 33: editor.putString("language", "ro"); break;
                    case 34: editor.putString("language", "ru"); break;
                    case 35: editor.putString("language", "sr"); break;
                    case 36: editor.putString("language", "si"); break;
                    case 37: editor.putString("language", "so"); break;
                    case 38: editor.putString("language", "es"); break;
                    case 39: editor.putString("language", "sw"); break;
                    case 40: editor.putString("language", "tl"); break;
                    case 41: editor.putString("language", "ta"); break;
                    case 42: editor.putString("language", "te"); break;
                    case 43: editor.putString("language", "th"); break;
                    case 44: editor.putString("language", "tr"); break;
                    case 45: editor.putString("language", "uk"); break;
                    case 46: editor.putString("language", "ur"); break;
                    case 47: editor.putString("language", "uz"); break;
                    case 48: editor.putString("language", "vi"); break;
                }
                // commit() finishes the write before the restart below, so the new instance reads
                // the new language in attachBaseContext.
                editor.commit();

                dialog.dismiss();

                // The restart reuses the current intent with NEW_TASK and CLEAR_TASK, so any
                // launch extras, such as the speaker ids, are seen again in onStartImpl.
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(intent);
            }
        });

        builder.show();
    }


    /**
     * Receives the result of the messaging-token request. It supplies the handler and application
     * context that the UpdateUI interface asks for, and update does nothing with the returned
     * Value.
     */
    private static class UpdateFcm implements UpdateUI<Value> {
        private MainActivity activity;
        private Handler handler;

        public UpdateFcm(MainActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public Context getApplicationContext() {
            return activity.getApplicationContext();
        }

        @Override
        public void update(Value value) {
        }
    }

}
