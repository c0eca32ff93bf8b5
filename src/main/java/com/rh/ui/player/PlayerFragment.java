/*
 * Shows one radio station's logo, title and playing or stopped status, and drives PlayerService
 * through intents for play, stop and a timed stop (snooze). All state lives in the "rhpreferences"
 * SharedPreferences: player* keys hold the station sent to the service, ui* keys hold a station
 * picked in the UI but not yet played, and playerPlaying and playerSnooze hold the flags. Play and
 * stop first get StationDetails from StationsCacheUtils, or on a cache miss fetch them with
 * OkHttpHandler. A callback class then posts to a Handler, writes preferences and starts the
 * service. refreshUI redraws from preferences on resume, after each action, and on the
 * "regularPlayerRefreshUI" broadcast, which is registered between onStart and onStop.
 */
package com.rh.ui.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentPlayerBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.Holder;
import com.rh.pojo.model.StationDetails;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.service.PlayerService;
import com.rh.utils.CompatibilityUtils;
import com.rh.utils.LocaleUtils;
import com.rh.utils.Logger;
import com.rh.utils.StationsCacheUtils;
import com.rh.utils.UIUtils;

import java.util.Date;
import java.util.Locale;

public class PlayerFragment extends Fragment {

    private FragmentPlayerBinding binding;
    private ImageView imageLogo;
    private TextView textTitle;
    private TextView textStatus;
    private LinearLayout contMedia;
    private ImageView imgMediaPlay;
    private ImageView imgMediaStop;
    private LinearLayout contSnooze;
    private ImageView imgSnooze;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        PlayerViewModel playerViewModel =
                new ViewModelProvider(this).get(PlayerViewModel.class);

        binding = FragmentPlayerBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        imageLogo = binding.imageLogo;
        textTitle = binding.textTitle;
        textStatus = binding.textStatus;

        contMedia = binding.contMedia;
        imgMediaPlay = binding.imgMediaPlay;
        imgMediaStop = binding.imgMediaStop;

        contSnooze = binding.contSnooze;
        imgSnooze = binding.imgSnooze;


        // The snooze button opens either the remaining-time dialog or the duration menu;
        // showSnooze chooses between them by comparing the stored playerSnooze with the current
        // time.
        contSnooze.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

            Integer stationId = getStationId();

            showSnooze(v, stationId);
        }});

        // The media button has three cases, decided by playerPlaying and by whether the station
        // the service plays (playerStationId) matches the station shown (getStationId, where a
        // pending uiStationId wins over playerStationId).
        contMedia.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

            Boolean isPlaying = sharedPref.getBoolean("playerPlaying", false);
            Integer playerStationId = sharedPref.getInt("playerStationId", -1);

            Integer uiStationId = getStationId();

            // Example: the service plays station 7 while the user has picked station 12, so
            // isPlaying is true and 7 differs from 12. The tap switches to station 12 instead of
            // stopping, and playerPlaying stays true so play goes ahead.
            if (isPlaying && !playerStationId.equals(uiStationId)) {
                Logger.info("PlayerFragment", "contMedia 01");

                play(true, null);
            } else if (isPlaying && playerStationId.equals(uiStationId)) {
                Logger.info("PlayerFragment", "contMedia 02");

                // playerPlaying is committed as false before any stop goes out. The follow-up stop
                // sent by OnStationStopDetails only goes out while this flag is false, and
                // refreshUI then shows the stopped state.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("playerPlaying", false);
                editor.commit();

                // This first stop uses the stored player title and image with an empty media URL;
                // stopWithParams below sends a second stop that carries the station's full
                // details.
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.putExtra("action", "stop");
                intent.putExtra("title", sharedPref.getString("playerStationTitle", null));
                intent.putExtra("imageUrl", sharedPref.getString("playerStationImageUrl", null));
                intent.putExtra("mediaUrl", "");
                intent.putExtra("serviceStationId", playerStationId);
                intent.putExtra("serviceStationIdSource", "9");
                CompatibilityUtils.startForegroundService(getActivity(), intent);

                stopWithParams(playerStationId);

                // The redraw runs 1000 ms later on the calling thread's looper; if the fragment is
                // inactive by then, refreshUI returns without touching views.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshUI(null);
                    }
                }, 1000);

            } else {
                // Nothing is playing: the flag is set to true first because play only starts
                // playback when playerPlaying is already true.
                Logger.info("PlayerFragment", "contMedia 03");

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("playerPlaying", true);
                editor.commit();

                play(true, null);
            }
        }});

        // On each view creation this resumes the stored station, but only when playerPlaying is
        // true and a station id is known. restartExisting false is passed through to the service's
        // play intent.
        play(false, null);

        return root;
    }


    @Override public void onStart() {
        super.onStart();

        Logger.info("PlayerFragment", "onStart()");

        // The receiver is registered here and unregistered in onStop, so the two calls stay
        // paired; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        IntentFilter filterRegularPlayerRefreshUI = new IntentFilter("regularPlayerRefreshUI");
        getActivity().registerReceiver(receiverRefreshUI, filterRegularPlayerRefreshUI);
    }

    @Override public void onResume() {
        super.onResume();

        Logger.info("PlayerFragment", "onResume()");

        // Redraws on resume, so any change made while the fragment was hidden appears at once.
        refreshUI(null);
    }

    @Override public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(receiverRefreshUI);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed view hierarchy be released while the fragment
        // instance lives on.
        binding = null;
    }


    /**
     * Broadcasts can arrive while the activity is finishing, so the receiver checks the activity
     * before redrawing; refreshUI adds its own check on the fragment.
     */
    private BroadcastReceiver receiverRefreshUI = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Logger.info("PlayerFragment", "__refreshUI__ onReceive()");

            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            refreshUI(null);
        }
    };


    /**
     * With a bundle, shows a station picked in the UI and stores it under the ui* keys, which
     * getStationId, getStationTitle and getStationImageUrl then prefer. With null, shows the
     * player* station the service was last given.
     */
    public void refreshUI(Bundle bundle) {
        if (UIUtils.isFragmentInactive(this)) {
            return;
        }

        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        Integer stationId;
        String title;
        String imageLogoUrl;
        Boolean isPlaying;

        if (bundle != null) {
            stationId = bundle.getInt("uiStationId", -1);
            title = bundle.getString("uiStationTitle", null);
            imageLogoUrl = bundle.getString("uiStationImageUrl", null);
            // Shown as playing only if the picked station is the one playing. Example: bundle
            // uiStationId 12, playerStationId 7 and playerPlaying true give the stopped text and a
            // visible play icon, even while station 7 plays.
            isPlaying = stationId.equals(sharedPref.getInt("playerStationId", -1))
                    && sharedPref.getBoolean("playerPlaying", false);

            SharedPreferences.Editor editor = sharedPref.edit();
            // These pending ui* keys stay until OnStationDetails removes them after a successful
            // play.
            editor.putInt("uiStationId", stationId);
            editor.putString("uiStationTitle", title);
            editor.putString("uiStationImageUrl", imageLogoUrl);
            editor.commit();
        } else {
            // Without a bundle the pending ui* pick is ignored, so the view shows what the service
            // was last told to play.
            stationId = sharedPref.getInt("playerStationId", -1);
            title = sharedPref.getString("playerStationTitle", null);
            imageLogoUrl = sharedPref.getString("playerStationImageUrl", null);
            isPlaying = sharedPref.getBoolean("playerPlaying", false);
        }

        Logger.info("PlayerFragment", "refreshUI(), stationId=" + stationId);
        Logger.info("PlayerFragment", "refreshUI(), isPlaying=" + isPlaying);

        // Glide shows the downloading drawable while loading and the radio drawable on failure.
        // Both listener callbacks return false, so Glide still applies its usual handling to the
        // target. A null URL leaves the current logo unchanged.
        if (imageLogoUrl != null) {
            Glide.with(getActivity().getApplicationContext())
                    .load(imageLogoUrl)
                    .placeholder(R.drawable.downloading)
                    .error(R.drawable.radio)
                    .listener(new RequestListener<Drawable>() {
                        @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageLogo);
        }

        // A null title leaves the previous text in place.
        if (title != null) {
            textTitle.setText(title);
        }

        textStatus.setText(isPlaying ? getResources().getString(R.string.notification_playing)
                                     : getResources().getString(R.string.notification_stopped));

        // The play and stop icons are mutually exclusive: exactly one is visible for a given
        // isPlaying.
        imgMediaPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        imgMediaStop.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }


    /**********************************************************************************************
     * play
     **********************************************************************************************/


    public void play(boolean restartExisting, Date snoozeStopTs) {
        // play takes the station from the ui* keys, falling back to player*. It acts only when a
        // station id is known and playerPlaying is true, which is why every caller commits
        // playerPlaying as true first.
        Logger.info("PlayerFragment", "play() [restartExisting:" + restartExisting + "], [snoozeStopTs:" + snoozeStopTs + "]");

        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        Integer stationId = getStationId();
        String title = getStationTitle();
        String imageLogoUrl = getStationImageUrl();
        Boolean isPlaying = sharedPref.getBoolean("playerPlaying", false);

        Logger.info("PlayerFragment", "play() [stationId:" + stationId + "], [title:" + title + "], [isPlaying:" + isPlaying + "]");

        // -1 is the default when no station id is stored at all.
        if (stationId != -1 && isPlaying) {
            ((MainActivity)getActivity()).showPermission();

            // On a cache hit the cached details go to OnStationDetails.update from a posted
            // Runnable. On a miss, OkHttpHandler fetches them on the thread pool and hands them to
            // a callback of the same type, so both paths end in the same update.
            StationDetails stationDetails = StationsCacheUtils.getDetails(getActivity(), stationId);
            if (stationDetails != null) {
                new Handler().post(new Runnable() { @Override public void run() {
                    new OnStationDetails(PlayerFragment.this, new Handler(), restartExisting, snoozeStopTs)
                            .update(stationDetails);
                }});
            } else {
                OkHttpHandler okHttpHandler = new OkHttpHandler<StationDetails>(
                        getActivity(),
                        sharedPref,
                        new OnStationDetails(PlayerFragment.this, new Handler(), restartExisting, snoozeStopTs),
                        new TypeReference<StationDetails>()  {},
                        StationDetails.class
                );
                // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
                // queueing behind them. It is an authenticated GET with the numeric station id
                // appended to the path.
                okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().method(Method.GET)
                                .url("https://api.catalog.example/v1/catalog/station/" + stationId)
                                .isAuth(true).build()
                );
            }
        }
    }

    /**
     * Callback that carries the fragment and the play parameters until station details arrive.
     * update checks the fragment both before posting and inside the posted Runnable, because the
     * fragment can become inactive in between. getHandler and getApplicationContext supply what
     * UpdateUI requires.
     */
    private static class OnStationDetails implements UpdateUI<StationDetails> {

        private PlayerFragment fragment;
        private Handler handler;
        private boolean restartExisting;
        private Date snoozeStopTs;

        public OnStationDetails(PlayerFragment fragment, Handler handler, boolean restartExisting, Date snoozeStopTs) {
            this.fragment = fragment;
            this.handler = handler;
            this.restartExisting = restartExisting;
            this.snoozeStopTs = snoozeStopTs;
        }

        @Override public void update(StationDetails stationDetails) {
            if (UIUtils.isFragmentInactive(this.fragment)) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override public void run() {
                    if (UIUtils.isFragmentInactive(OnStationDetails.this.fragment)) {
                        return;
                    }

                    // Caching the fetched details lets the next play or stop of this station skip
                    // the network request.
                    StationsCacheUtils.saveDetails(fragment.getActivity(), stationDetails);

                    Context context = OnStationDetails.this.fragment.getActivity().getApplicationContext();
                    SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit();

                    Integer prevPlayerStationId = sharedPref.getInt("playerStationId", -1);
                    String prevPlayerStationTitle = sharedPref.getString("playerStationTitle", null);
                    String prevPlayerStationImageUrl = sharedPref.getString("playerStationImageUrl", null);

                    // The previous station is recorded only when the station changes. Example:
                    // station 7 is playing and station 12 is played, so playerPreviousStationId
                    // becomes 7. Playing 12 again leaves it at 7.
                    if (!prevPlayerStationId.equals(stationDetails.getId())) {
                        editor.putInt("playerPreviousStationId", prevPlayerStationId);
                        editor.putString("playerPreviousStationTitle", prevPlayerStationTitle);
                        editor.putString("playerPreviousStationImageUrl", prevPlayerStationImageUrl);
                    }
                    editor.putInt("playerStationId", stationDetails.getId());
                    editor.putString("playerStationTitle", stationDetails.getTitle());
                    editor.putString("playerStationImageUrl", stationDetails.getImageUrl());
                    // Removing the pending ui* keys makes the station just played the one that
                    // getStationId and its siblings return.
                    editor.remove("uiStationId");
                    editor.remove("uiStationTitle");
                    editor.remove("uiStationImageUrl");
                    editor.commit();

                    // The play intent carries the media URL and restartExisting, the values the
                    // service needs to start the stream.
                    Intent intent = new Intent(OnStationDetails.this.fragment.getActivity(), PlayerService.class);
                    intent.putExtra("action", "play");
                    intent.putExtra("title", stationDetails.getTitle());
                    intent.putExtra("imageUrl", stationDetails.getImageUrl());
                    intent.putExtra("mediaUrl", stationDetails.getMediaUrl());
                    intent.putExtra("serviceStationId", stationDetails.getId());
                    intent.putExtra("serviceStationIdSource", "11");
                    intent.putExtra("restartExisting", OnStationDetails.this.restartExisting);
                    CompatibilityUtils.startForegroundService(OnStationDetails.this.fragment.getActivity(), intent);

                    // A timed stop is scheduled only when play was given a snooze time, which only
                    // the snooze menu passes.
                    if (OnStationDetails.this.snoozeStopTs != null) {
                        AlarmManager alarmManager = (AlarmManager) OnStationDetails.this.fragment.getActivity().getSystemService(Context.ALARM_SERVICE);
                        Intent snoozeIntent = new Intent(OnStationDetails.this.fragment.getActivity(), PlayerService.class);
                        snoozeIntent.putExtra("action", "stop");
                        snoozeIntent.putExtra("upload", "snooze");
                        snoozeIntent.putExtra("title", stationDetails.getTitle());
                        snoozeIntent.putExtra("imageUrl", stationDetails.getImageUrl());
                        snoozeIntent.putExtra("mediaUrl", stationDetails.getMediaUrl());
                        snoozeIntent.putExtra("serviceStationId", stationDetails.getId());
                        snoozeIntent.putExtra("serviceStationIdSource", "12");

                        // Request code 0 and an intent that differs only in extras resolve to the
                        // same PendingIntent, the one PlayerService also builds to cancel this
                        // alarm. FLAG_UPDATE_CURRENT puts this intent's extras on it, and each new
                        // snooze alarm replaces the earlier one in AlarmManager rather than adding
                        // a second.
                        PendingIntent pendingIntent = PendingIntent.getService(OnStationDetails.this.fragment.getActivity(), 0, snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        // Schedule the stop with the most exact alarm the platform allows
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Below KitKat, set is the only call available for a one-shot alarm.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, OnStationDetails.this.snoozeStopTs.getTime(), pendingIntent);
                        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, OnStationDetails.this.snoozeStopTs.getTime(), pendingIntent);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, OnStationDetails.this.snoozeStopTs.getTime(), pendingIntent);
                        } else if (alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, OnStationDetails.this.snoozeStopTs.getTime(), pendingIntent);
                        } else {
                            // On Android 12 and later, without the exact-alarm permission, this
                            // branch opens the system settings screen and schedules no alarm.
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            OnStationDetails.this.fragment.getActivity().startActivity(settingsIntent);
                        }
                    }

                    // Redraws after the commit, so the new station's title, logo and playing
                    // status come from the values just stored.
                    OnStationDetails.this.fragment.refreshUI(null);
                }
            });
        }

        @Override public Handler getHandler() {
            return handler;
        }

        @Override public Context getApplicationContext() {
            return this.fragment.getActivity().getApplicationContext();
        }
    }


    /**********************************************************************************************
     * stop
     **********************************************************************************************/


    public void stopWithParams(Integer stationId) {
        // Gets details the same way play does, from the cache or through an authenticated GET, and
        // passes them to OnStationStopDetails.
        Logger.info("PlayerFragment", "stop()");

        StationDetails stationDetails = StationsCacheUtils.getDetails(getActivity(), stationId);
        if (stationDetails != null) {
            new Handler().post(new Runnable() { @Override public void run() {
                new OnStationStopDetails(PlayerFragment.this, new Handler(), stationId)
                        .update(stationDetails);
            }});
        } else {
            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

            OkHttpHandler okHttpHandler = new OkHttpHandler<StationDetails>(
                    getActivity(),
                    sharedPref,
                    new OnStationStopDetails(PlayerFragment.this, new Handler(), stationId),
                    new TypeReference<StationDetails>()  {},
                    StationDetails.class
            );
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder().method(Method.GET)
                            .url("https://api.catalog.example/v1/catalog/station/" + stationId)
                            .isAuth(true).build()
            );
        }
    }

    /**
     * Callback for the stop path. It sends its stop, with full station details, only while
     * playerPlaying is still false. If playback was started again before the details arrived, no
     * stop goes out.
     */
    private static class OnStationStopDetails implements UpdateUI<StationDetails> {

        private PlayerFragment fragment;
        private Handler handler;
        private Integer stationId;

        public OnStationStopDetails(PlayerFragment fragment, Handler handler, Integer stationId) {
            this.fragment = fragment;
            this.handler = handler;
            this.stationId = stationId;
        }

        @Override public void update(StationDetails stationDetails) {
            if (UIUtils.isFragmentInactive(this.fragment)) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override public void run() {
                    if (UIUtils.isFragmentInactive(OnStationStopDetails.this.fragment)) {
                        return;
                    }

                    // Caches the details here too, so a later play of this station needs no
                    // request.
                    StationsCacheUtils.saveDetails(fragment.getActivity(), stationDetails);

                    Context context = OnStationStopDetails.this.fragment.getActivity().getApplicationContext();
                    SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                    Boolean isPlaying = sharedPref.getBoolean("playerPlaying", false);

                    if (!isPlaying) {
                        Intent intent = new Intent(OnStationStopDetails.this.fragment.getActivity(), PlayerService.class);
                        intent.putExtra("action", "stop");
                        intent.putExtra("title", stationDetails.getTitle());
                        intent.putExtra("imageUrl", stationDetails.getImageUrl());
                        intent.putExtra("mediaUrl", stationDetails.getMediaUrl());
                        // The id given to stopWithParams is sent, rather than the id inside the
                        // returned details.
                        intent.putExtra("serviceStationId", OnStationStopDetails.this.stationId);
                        intent.putExtra("serviceStationIdSource", "13");
                        CompatibilityUtils.startForegroundService(OnStationStopDetails.this.fragment.getActivity(), intent);
                    }
                }
            });
        }

        @Override public Handler getHandler() {
            return handler;
        }

        @Override public Context getApplicationContext() {
            return this.fragment.getActivity().getApplicationContext();
        }
    }


    /**********************************************************************************************
     * snooze
     **********************************************************************************************/


    private void showSnooze(View view, Integer stationId) {
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // The default is the current time, so with no stored snooze the comparison below is false
        // and the menu opens. A stored time that has already passed opens the menu as well.
        Long snooze = sharedPref.getLong("playerSnooze", System.currentTimeMillis());

        if (snooze > System.currentTimeMillis()) {
            showSnoozeInfo(view, stationId, snooze);
        } else {
            showSnoozeMenu(view);
        }
    }

    private void showSnoozeInfo(View view, Integer stationId, Long snooze) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_snooze_info, null);

        dialogBuilder.setTitle(this.getResources().getString(R.string.snooze_title));
        dialogBuilder.setView(dialogView);

        TextView timeText = dialogView.findViewById(R.id.text_time);

        // Remaining milliseconds become whole seconds and then HH:MM:SS. Example: 3725 s gives
        // 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, shown as 01:02:05.
        Long timeSec = (snooze - System.currentTimeMillis()) / 1000;
        Locale locale = LocaleUtils.getLocale(getActivity());
        timeText.setText(String.format(locale, "%02d", timeSec / 60 / 60) + ":" + String.format(locale, "%02d", timeSec / 60 % 60) + ":" + String.format(locale, "%02d", timeSec % 60));

        // isClosed is shared with the ticker thread below, so pressing either button ends its
        // loop.
        Holder<Boolean> isClosed = new Holder<>(false);

        dialogBuilder.setNegativeButton(this.getResources().getString(R.string.snooze_stop), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int whichButton) {
            // Stored before the stop goes out, as the media button's stop does: the follow-up stop
            // of stopWithParams is sent only while playerPlaying is false, and the cleared snooze
            // opens the menu on the next tap.
            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("playerPlaying", false);
            editor.remove("playerSnooze");
            editor.commit();

            Intent intent = new Intent(PlayerFragment.this.getActivity(), PlayerService.class);
            intent.putExtra("action", "stop");
            intent.putExtra("title", getStationTitle());
            intent.putExtra("imageUrl", getStationImageUrl());
            intent.putExtra("mediaUrl", "");
            intent.putExtra("serviceStationId", stationId);
            intent.putExtra("serviceStationIdSource", "10");
            CompatibilityUtils.startForegroundService(PlayerFragment.this.getActivity(), intent);

            PlayerFragment.this.stopWithParams(stationId);

            PlayerFragment.this.refreshUI(null);

            isClosed.setValue(true);

            dialog.dismiss();
        }});

        // Continue only closes the dialog; the stored snooze time and the scheduled alarm stay as
        // they are.
        dialogBuilder.setPositiveButton(this.getResources().getString(R.string.snooze_continue), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int whichButton) {
            isClosed.setValue(true);

            dialog.dismiss();
        }});

        AlertDialog info = dialogBuilder.create();
        info.show();

        // Refresh the remaining time once a second while the dialog stays open
        Handler handler = new Handler();
        // The background thread loops while the dialog is showing and not closed. Each second it
        // posts the text update through a Handler created on the thread that ran showSnoozeInfo,
        // because the views may only be touched there. An interrupt during the sleep also ends the
        // loop.
        Thread t = new Thread(new Runnable() { @Override public void run() {
            while (info.isShowing()) {
                if (isClosed.getValue()) {
                    break;
                }

                handler.post(new Runnable() { @Override public void run() {
                    Long timeSec = (snooze - System.currentTimeMillis()) / 1000;
                    timeText.setText(String.format("%02d", timeSec / 60 / 60) + ":" + String.format("%02d", timeSec / 60 % 60) + ":" + String.format("%02d", timeSec % 60));
                    info.show();
                }});

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }});
        t.start();
    }

    private void showSnoozeMenu(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(this.getResources().getString(R.string.snooze_title));

        // There are twelve rows, in this order. Their positions 0 to 11 are the cases of the
        // switch in the positive button's handler, so adding or reordering rows means changing
        // that switch too.
        ArrayAdapter<String> snoozeAdapter = new ArrayAdapter<String>(getContext(), R.layout.select_dialog_singlechoice_my);
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_off));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_5m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_10m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_15m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_20m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_30m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_45m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_60m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_90m));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_2h));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_3h));
        snoozeAdapter.add(this.getResources().getString(R.string.snooze_4h));

        // Holds the last tapped row; it stays -1 until the user taps a row.
        Holder<Integer> positionHolder = new Holder<>(-1);

        dialogBuilder.setNegativeButton(this.getResources().getString(R.string.snooze_cancel), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }});

        // Committing playerPlaying as true before anything else matters, because play starts
        // playback only when that flag is true.
        dialogBuilder.setPositiveButton(this.getResources().getString(R.string.snooze_play), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int whichButton) {
            if (UIUtils.isFragmentInactive(PlayerFragment.this)) {
                return;
            }

            Logger.info("PlayerFragment", "snooze(), which1=" + whichButton);
            Logger.info("PlayerFragment", "snooze(), sel2=" + ((AlertDialog)dialog).getListView().getSelectedItemPosition());
            Logger.info("PlayerFragment", "snooze(), pos3=" + positionHolder.getValue());

            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("playerPlaying", true);
            editor.commit();

            // Without a tapped row (-1) no case matches and play runs without a stop time, as
            // with snooze off.
            Date snoozeStopTs = null;
            switch (positionHolder.getValue()) {
                case 0: snoozeStopTs = null; break;
                // Example: a row tap at position 6 gives now plus 45 * 60000 = 2,700,000 ms, a
                // stop 45 minutes later.
                case 1: snoozeStopTs = new Date(System.currentTimeMillis() + 5 * 60000); break;
                case 2: snoozeStopTs = new Date(System.currentTimeMillis() + 10 * 60000); break;
                case 3: snoozeStopTs = new Date(System.currentTimeMillis() + 15 * 60000); break;
                case 4: snoozeStopTs = new Date(System.currentTimeMillis() + 20 * 60000); break;
                case 5: snoozeStopTs = new Date(System.currentTimeMillis() + 30 * 60000); break;
                case 6: snoozeStopTs = new Date(System.currentTimeMillis() + 45 * 60000); break;
                case 7: snoozeStopTs = new Date(System.currentTimeMillis() + 60 * 60000); break;
                case 8: snoozeStopTs = new Date(System.currentTimeMillis() + 90 * 60000); break;
                case 9: snoozeStopTs = new Date(System.currentTimeMillis() + 120 * 60000); break;
                case 10: snoozeStopTs = new Date(System.currentTimeMillis() + 180 * 60000); break;
                case 11: snoozeStopTs = new Date(System.currentTimeMillis() + 240 * 60000); break;
            }

            if (snoozeStopTs != null) {
                // showSnooze compares this stored time with the current time to decide whether the
                // next tap opens the info dialog.
                editor.putLong("playerSnooze", snoozeStopTs.getTime());
                editor.commit();

                PlayerFragment.this.refreshUI(null);

                play(true, snoozeStopTs);
            } else {
                // Choosing off removes the stored time, so the next snooze tap opens this menu
                // again.
                editor.remove("playerSnooze");
                editor.commit();

                PlayerFragment.this.refreshUI(null);

                PlayerFragment.this.play(true, null);
            }
            dialog.dismiss();
        }});

        // The adapter makes the dialog show the list. The list's item click listener is replaced
        // after show, so tapping a row only selects it instead of running the builder's item
        // handling, which would close a plain list dialog. The dialog closes through its buttons.
        dialogBuilder.setAdapter(snoozeAdapter, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {}});

        // The dialog's list view exists only once the dialog is shown, so the listener can only be
        // set after this call.
        AlertDialog snoozeMenu = dialogBuilder.show();

        snoozeMenu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private View prevView;
            private int colorOrg = 0;
            private int colorSelected = Color.GRAY;
            // Manual single-choice highlighting: the previously tapped row gets its background
            // reset to colorOrg (0, transparent) and is unchecked, then the new row is grayed and
            // checked. The position is stored for the positive button.
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                positionHolder.setValue(position);

                if (this.prevView != null) {
                    this.prevView.setBackgroundColor(this.colorOrg);
                    ((CheckedTextView)this.prevView).setChecked(false);
                }

                view.setBackgroundColor(this.colorSelected);
                this.prevView = view;
                ((CheckedTextView)view).setChecked(true);
            }
        });
    }


    /**
     * A pending UI pick (uiStationId) wins over the playing station. contains separates a stored
     * value from no value, and -1 comes back when neither key exists.
     */
    private Integer getStationId() {
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        return sharedPref.contains("uiStationId") ? sharedPref.getInt("uiStationId", -1)
                                                  : sharedPref.getInt("playerStationId", -1);
    }

    /**
     * Same precedence as getStationId: a pending UI title wins, otherwise the player title,
     * otherwise null.
     */
    private String getStationTitle() {
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        return sharedPref.contains("uiStationTitle") ? sharedPref.getString("uiStationTitle", null)
                                                     : sharedPref.getString("playerStationTitle", null);
    }

    /**
     * Same precedence for the logo URL; with neither key stored it returns null, and refreshUI
     * then skips the logo load.
     */
    private String getStationImageUrl() {
        Context context = getActivity().getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        return sharedPref.contains("uiStationImageUrl") ? sharedPref.getString("uiStationImageUrl", null)
                                                        : sharedPref.getString("playerStationImageUrl", null);
    }
}
