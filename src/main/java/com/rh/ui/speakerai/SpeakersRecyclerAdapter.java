/*
 * Shows the user's speaker models as rows in a RecyclerView list and runs the actions chosen from
 * each row's popup menu. The adapter binds each Speaker to a SpeakerViewHolder, which sets the
 * status text, the icon and the menu; which menu entries appear depends on whether the speaker is
 * the user's own. A chosen entry either opens a dialog or starts an OkHttpHandler request on the
 * thread pool, with an UpdateUI callback that refreshes the list or opens a follow-up dialog on
 * the fragment. setFragment must run before rows are clicked, since the handlers use the two
 * stored fragments for the activity, dialogs and refreshes.
 */
package com.rh.ui.speakerai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.SpeakerMaxProbability;
import com.rh.pojo.backend.SpeakerPublicShow;
import com.rh.pojo.backend.SpeakerStationTrack;
import com.rh.pojo.backend.SpeakerTitle;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.model.speaker.Speaker;
import com.rh.pojo.model.speaker.SpeakerHaulView;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.ui.commons.PrefCommons;
import com.rh.ui.speakerai.updateui.UpdateHaulList;
import com.rh.ui.speakerai.updateui.UpdateSpeakersList;
import com.rh.utils.EncryptUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * ListAdapter diffs each submitted list against the previous one with the given callback, so rows
 * come from getItem rather than from a list held here.
 */
public class SpeakersRecyclerAdapter extends ListAdapter<Speaker, RecyclerView.ViewHolder> {
    /**
     * Set only by setFragment; used for the haul-list reload after a precision change and handed
     * on to the tracking callbacks.
     */
    private SpeakeraiFragment speakeraiFragment;
    /**
     * Also set only by setFragment; supplies the activity for menus, preferences and Glide, and
     * opens the tracking dialogs, loading indicator and refreshes.
     */
    private SpeakeraiSpeakersFragment fragment;
    /**
     * The diff callback decides which rows change when a new list is submitted.
     */
    protected SpeakersRecyclerAdapter(SpeakerDiffCallBack diffCallback) {
        super(diffCallback);
    }
    /**
     * There is a single view type, so every row is inflated from list_item_speaker; passing false
     * lets RecyclerView attach the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        return new SpeakerViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_speaker, parent, false));
    }

    /**
     * The cast is safe only because onCreateViewHolder creates nothing but SpeakerViewHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Logger.info("SpeakersRecyclerAdapter", "bind, position = " + position);
        populateItemRows((SpeakerViewHolder) holder, position);
    }
    /**
     * Must be called before rows are bound or clicked; bind and the menu handlers read both fields
     * without a null check.
     */
    public void setFragment(SpeakeraiFragment speakeraiFragment, SpeakeraiSpeakersFragment fragment){
        this.speakeraiFragment = speakeraiFragment;
        this.fragment = fragment;
    }
    /**
     * Binds the speaker at the given position.
     * @param viewHolder view holder
     * @param position position
     */
    private void populateItemRows(final SpeakerViewHolder viewHolder, final int position) {
        viewHolder.bind(getItem(position));
    }
    /**
     * Offers favorite stations the speaker is not yet tracked on, reading them from the encrypted
     * favorites cache in the shared preferences. The cache is decrypted with the stored username
     * and a key made from a fixed prefix plus the device manufacturer, then deserialized to a
     * Station list. For example, favorites with ids 3, 5 and 8 and activeStationIds {5} leave
     * stations 3 and 8 for the dialog. Nothing is shown when there is no cache or every favorite
     * is already tracked. Any failure in decrypting or parsing is logged and no dialog opens.
     */
    private void showStartTrackingDialog(Context context, Speaker speaker, Set<Integer> activeStationIds){
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            String username = sharedPreferences.getString("username", null);
            String cacheFavorites = sharedPreferences.getString("cacheFavorites", null);
            if (cacheFavorites != null){
                String favoritesJSON = EncryptUtils.decrypt(username, "rh" + Build.MANUFACTURER, cacheFavorites);
                List<Station> favoritesList = SerializationUtils.deserialize(new TypeReference<List<Station>>() {}, favoritesJSON);
                List<Station> filteredFavorites = favoritesList.stream().filter(station -> !activeStationIds.contains(station.getId())).collect(Collectors.toList());
                // An empty filtered list means every favorite is already tracked, so no dialog
                // opens at all.
                if (filteredFavorites.size() > 0) {
                    fragment.showStartTrackingDialog(speaker.getSpeakerId(), filteredFavorites);
                }
            }
        } catch (Exception e) {
            Logger.error(context, "SpeakersRecyclerAdapter", "show cached favorites()", e);
        }
    }
    /**
     * Renders a speaker row with its actions menu.
     */
    public class SpeakerViewHolder extends RecyclerView.ViewHolder {
        /**
         * The context passed in at creation; it is used for resources, preferences, dialogs and
         * toasts in every handler below.
         */
        private Context context;
        /**
         * Visible only while the speaker is still training.
         */
        private LinearProgressIndicator progress;
        private ImageView imageLogo;
        private ImageView imgEye;
        private TextView textTitle;
        private TextView textStatus;
        private LinearLayout contDots;
        private ImageView imgDots;
        /**
         * Package-private, unlike the other view fields, and not read in this class.
         */
        LinearLayout contOuter;
        public SpeakerViewHolder(Context context, final View itemView) {
            super(itemView);
            this.context = context;
            contOuter = itemView.findViewById(R.id.cont_outer);
            imageLogo = itemView.findViewById(R.id.image_logo);
            textTitle = itemView.findViewById(R.id.text_title);
            textStatus = itemView.findViewById(R.id.text_status);
            contDots = itemView.findViewById(R.id.cont_dots);
            imgDots = itemView.findViewById(R.id.img_dots);
            imgEye = itemView.findViewById(R.id.img_eye);
            progress = itemView.findViewById(R.id.progress);
        }

        /**
         * Fills the row for one speaker and installs a new menu click listener that captures this
         * speaker, so a recycled holder always acts on the speaker it was last bound to.
         */
        public void bind(final Speaker speaker) {
            textTitle.setText(speaker.getTitle());
            // Only the two training states are handled; for any other status the text and progress
            // bar keep whatever an earlier bind of this recycled view set.
            switch(speaker.getStatus()) {
                case "TRAINING_START":
                    textStatus.setText(context.getResources().getString(R.string.sai_training));
                    progress.setVisibility(View.VISIBLE);
                    break;
                case "TRAINING_END":
                    if (speaker.getTrackedStationsCount() > 0) {
                        // Every "2" character in the resource string is replaced by the tracked
                        // count, so a count of 3 turns each "2" into "3".
                        String text = context.getResources().getString(R.string.sai_tracked_on_2).replace("2", "" + speaker.getTrackedStationsCount());
                        textStatus.setText(text);
                    } else {
                        textStatus.setText(context.getResources().getString(R.string.sai_ready_to_use));
                    }
                    progress.setVisibility(View.GONE);
                    break;
            }
            // The eye shows only for speakers that are not the user's own and are shown in the
            // recordings haul.
            imgEye.setVisibility((!speaker.getIsMy() && speaker.getShowHaul())? View.VISIBLE : View.GONE);
            // Tapping the dots builds the popup menu afresh each time, so its entries follow the
            // speaker's current isMy, showHaul and tracked count.
            contDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(fragment.getActivity(), v);
                    // Entries are matched by comparing their titles with the same resource strings
                    // used to add them below, so the title text here and in the menu setup must
                    // stay identical, including the image suffix.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if ((context.getResources().getString(R.string.sai_spupup_stop_tracking)).equals(item.getTitle())) {
                                SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                // With exactly one tracked station there is nothing to choose, so
                                // the stop request goes straight out for that station; with more,
                                // the station list is fetched first so the user can pick.
                                if (speaker.getTrackedStationsCount() == 1) {
                                    OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<>(
                                            context,
                                            pref,
                                            new UpdateSpeakersList(fragment.getActivity(), new Handler(), (dummy) -> {
                                                // The list is redrawn only when the speakerai start
                                                // page preference is "speakers"; a missing
                                                // preference counts as "haul", which skips the
                                                // redraw.
                                                if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                                                    fragment.refreshUI();
                                                }
                                                return null;
                                            }),
                                            new TypeReference<SpeakersInfo>() {
                                            },
                                            SpeakersInfo.class
                                    );
                                    // The tracked stations arrive as a comma-separated id string;
                                    // the first part is parsed, so "17" gives station 17.
                                    SpeakerStationTrack stationTrack = SpeakerStationTrack.builder().stationId(Integer.valueOf(speaker.getTrackedStations().split(",")[0])).build();
                                    String url = "https://api.voice-service.example/v1/speaker/models/" + speaker.getSpeakerId() + "/stop";
                                    // Runs on the shared thread pool rather than the serial
                                    // executor, so this request does not wait behind other
                                    // AsyncTasks.
                                    handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            OkHttpParams.builder()
                                                    .method(Method.POST)
                                                    .url(url)
                                                    .postBody(stationTrack)
                                                    .isAuth(Boolean.TRUE)
                                                    .build());
                                } else {
                                    // UpdateStopTracking receives the speaker's current stations
                                    // and hands them to the fragment's stop-tracking dialog.
                                    OkHttpHandler<Page<Station>> handler = new OkHttpHandler<>(
                                            context,
                                            pref,
                                            new UpdateStopTracking(
                                                fragment,
                                                speakeraiFragment,
                                                new Handler(),
                                                speaker.getSpeakerId()
                                            ),
                                            new TypeReference<Page<Station>>() {
                                            },
                                            Page.class
                                    );
                                    String url = "https://api.voice-service.example/v1/speaker/models/" + speaker.getSpeakerId() + "/stations";
                                    handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            OkHttpParams.builder()
                                                    .method(Method.GET)
                                                    .url(url)
                                                    .isAuth(Boolean.TRUE)
                                                    .build());
                                }
                                // Every request path of this entry returns false, after starting
                                // its request or choosing not to.
                                return false;
                            } else if ((context.getResources().getString(R.string.sai_spupup_start_tracking)).equals(item.getTitle())) {
                                // The favorites are read once for the log and again for the check
                                // below.
                                Logger.info("SpeakersRecyclerAdapter", "stationsCont, favorites=" + PrefCommons.getFavorites(context));
                                // Tracking needs at least one favorite station, so an empty
                                // favorites list ends with a warning dialog and no request.
                                if (PrefCommons.getFavorites(context).isEmpty()) {
                                    new AlertDialog.Builder(context)
                                            .setTitle("Caution")
                                            .setMessage("Add favorite station first")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.ok, null).show();
                                    return false;
                                }
                                SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                // With no tracked stations the exclusion set is empty, so every
                                // cached favorite is offered without a network call.
                                if (speaker.getTrackedStationsCount() == 0) {
                                    showStartTrackingDialog(context, speaker, new HashSet<>());
                                } else {
                                    // Otherwise the speaker's current stations are fetched;
                                    // UpdateStartTracking turns them into an id set and calls
                                    // showStartTrackingDialog on this adapter to leave them out.
                                    OkHttpHandler<Page<Station>> handler = new OkHttpHandler<>(
                                            context,
                                            pref,
                                            new UpdateStartTracking(
                                                fragment,
                                                speakeraiFragment,
                                                new Handler(),
                                                SpeakersRecyclerAdapter.this,
                                                speaker,
                                                speaker.getSpeakerId()
                                            ),
                                            new TypeReference<Page<Station>>() {
                                            },
                                            Page.class
                                    );
                                    String url = "https://api.voice-service.example/v1/speaker/models/" + speaker.getSpeakerId() + "/stations";
                                    handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            OkHttpParams.builder()
                                                    .method(Method.GET)
                                                    .url(url)
                                                    .isAuth(Boolean.TRUE)
                                                    .build());
                                }
                                return false;
                            } else if (context.getResources().getString(R.string.sai_spupup_change_precision).equals(item.getTitle())) {
                                // Builds a dialog with one text field for the match threshold,
                                // using the AppCompat builder rather than the framework one used
                                // for the favorites warning.
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                                final EditText edittext = new EditText(context);
                                // The field is prefilled with the current threshold at two
                                // decimals, rounding half down: 0.555 shows as 0.55, while 0.556
                                // shows as 0.56.
                                edittext.setText(BigDecimal.valueOf(speaker.getMaxProbability()).setScale(2, RoundingMode.HALF_DOWN).toString());
                                builder.setMessage("Enter value between 0.45 and 1.0\n  0.45 - more recordings but maybe not your speaker\n  0.55 - default threshold\n  0.65 - less recordings but most likely all belong to your speaker");
                                builder.setTitle("AI precision");
                                builder.setView(edittext);
                                builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The entered text starts with the old value as a
                                        // fallback, but both failure branches return before it
                                        // could be used.
                                        String precision = edittext.getText().toString();
                                        double maxProbability = speaker.getMaxProbability();
                                        try {
                                            // Text that does not parse as a number shows a toast
                                            // and closes without a request.
                                            maxProbability = Double.valueOf(precision);
                                        } catch (Exception e) {
                                            Toast.makeText(context.getApplicationContext(), "Invalid numeric value", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // Accepted range is 0.45 to 1 inclusive, so 0.45 and 1.0
                                        // pass while 0.44 or 1.2 show the same toast and send
                                        // nothing.
                                        if (maxProbability < 0.45 || maxProbability > 1) {
                                            Toast.makeText(context.getApplicationContext(), "Invalid numeric value", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                        // After the speakers list is refreshed, the callback also
                                        // reloads the haul list, because a changed threshold can
                                        // change which recordings belong to the speaker.
                                        OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<>(
                                                context,
                                                pref,
                                                new UpdateSpeakersList(fragment.getActivity(), new Handler(), (dummy) -> {
                                                    // reload the haul list once the speakers list is refreshed
                                                    SharedPreferences haulPref = speakeraiFragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                                    // The haul request is built from the outer speakerai
                                                    // fragment's activity and preferences, and
                                                    // UpdateHaulList receives that fragment in both of
                                                    // its fragment arguments.
                                                    OkHttpHandler<SpeakerHaulView> haulHandler = new OkHttpHandler<>(
                                                            speakeraiFragment.getActivity(),
                                                            haulPref,
                                                            new UpdateHaulList(speakeraiFragment, speakeraiFragment, new Handler()),
                                                            new TypeReference<SpeakerHaulView>() {
                                                            },
                                                            SpeakerHaulView.class
                                                    );
                                                    String url = "https://api.voice-service.example/v1/speaker/haul";
                                                    Logger.info("SpeakeraiSpeakersFragment", "haul(), url=" + url);
                                                    haulHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                            OkHttpParams.builder()
                                                                    .method(Method.GET)
                                                                    .url(url)
                                                                    .isAuth(true)
                                                                    .build());
                                                    // Hides the loading indicator that the submit
                                                    // handler shows once the request is started.
                                                    fragment.hideLoading();
                                                    return null;
                                                }),
                                                new TypeReference<SpeakersInfo>() {},
                                                SpeakersInfo.class
                                        );
                                        // The body carries both the speaker id and the validated
                                        // threshold, even though the id is also in the path.
                                        SpeakerMaxProbability speakerMaxProbability = SpeakerMaxProbability.builder().speakerId(speaker.getSpeakerId()).maxProbability(maxProbability).build();
                                        String url = "https://api.voice-service.example/v1/speaker/models/" + speaker.getSpeakerId() + "/maxprobability";
                                        handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                OkHttpParams.builder()
                                                        .method(Method.POST)
                                                        .url(url)
                                                        .postBody(speakerMaxProbability)
                                                        .isAuth(true)
                                                        .build());
                                        // Shown after the request is queued; it is hidden only
                                        // from the speakers-list callback above.
                                        fragment.showLoading();
                                    }
                                });
                                builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });

                                builder.show();
                                // The dialog entries return true, while the tracking entries above
                                // return false.
                                return true;
                            } else if ((context.getResources().getString(R.string.sai_spupup_rename)).equals(item.getTitle())) {
                                // Same dialog pattern as the threshold entry, with the current
                                // title prefilled.
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                                final EditText edittext = new EditText(context);
                                edittext.setText(speaker.getTitle());
                                builder.setMessage("Enter Title for Speaker");
                                builder.setTitle("Speaker");
                                builder.setView(edittext);
                                builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The entered title is sent as typed, with no trimming and
                                        // no check for empty text.
                                        String title = edittext.getText().toString();
                                        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                        OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<>(
                                                context,
                                                pref,
                                                new UpdateSpeakersList(fragment.getActivity(), new Handler(), (dummy) -> {
                                                    if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                                                        fragment.refreshUI();
                                                    }
                                                    return null;
                                                }),
                                                new TypeReference<SpeakersInfo>() {
                                                },
                                                SpeakersInfo.class
                                        );
                                        // The response refreshes the speakers list, and the row
                                        // redraws only when the start page preference is
                                        // "speakers".
                                        SpeakerTitle speakerTitle = SpeakerTitle.builder().speakerId(speaker.getSpeakerId()).title(title).build();
                                        String url = "https://api.voice-service.example/v1/speaker/models/" + speaker.getSpeakerId() + "/title";
                                        handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                OkHttpParams.builder()
                                                        .method(Method.POST)
                                                        .url(url)
                                                        .postBody(speakerTitle)
                                                        .isAuth(Boolean.TRUE)
                                                        .build());
                                    }
                                });
                                builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });

                                builder.show();
                                return true;
                            } else if ((context.getResources().getString(R.string.sai_spupup_change_image) + " (jpeg, png)").equals(item.getTitle())) {
                                // Records which speaker the chosen image is for, since the image
                                // picker on MainActivity is launched without any speaker argument.
                                SharedPreferences sharedPreferences = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("speakeraiUploadImageSpeakerId", speaker.getSpeakerId());
                                // commit writes synchronously, so the id is in the preferences
                                // before the picker is launched on the next line.
                                editor.commit();
                                // Pick an image from local storage.
                                Logger.info("SpeakersRecyclerAdapter", "image picker: ");
                                ((MainActivity) fragment.requireActivity()).getGetContent().launch("image/*");
                                // Launching the picker requires the hosting activity to be
                                // MainActivity; the cast fails for any other host.
                                return true;
                            } else if ((context.getResources().getString(R.string.sai_spupup_hide_from_recordings)).equals(item.getTitle())) {
                                // Hide and show differ only in the toShow flag sent to the same
                                // showhide endpoint; both refresh the list the same way
                                // afterwards.
                                SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<>(
                                        context,
                                        pref,
                                        new UpdateSpeakersList(fragment.getActivity(), new Handler(), (dummy) -> {
                                            if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                                                fragment.refreshUI();
                                            }
                                            return null;
                                        }),
                                        new TypeReference<SpeakersInfo>() {
                                        },
                                        SpeakersInfo.class
                                );
                                // false removes this other user's speaker from the recordings
                                // haul; the refreshed list then flips the menu entry and the eye
                                // icon.
                                SpeakerPublicShow speakerShow = SpeakerPublicShow.builder().toShow(false).build();
                                String url = "https://api.voice-service.example/v1/speaker/models/public/" + speaker.getSpeakerId() + "/showhide";
                                handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        OkHttpParams.builder()
                                                .method(Method.POST)
                                                .url(url)
                                                .postBody(speakerShow)
                                                .isAuth(Boolean.TRUE)
                                                .build());
                                return true;
                            } else if ((context.getResources().getString(R.string.sai_spupup_show_from_recordings)).equals(item.getTitle())) {
                                SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<>(
                                        context,
                                        pref,
                                        new UpdateSpeakersList(fragment.getActivity(), new Handler(), (dummy) -> {
                                            if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                                                fragment.refreshUI();
                                            }
                                            return null;
                                        }),
                                        new TypeReference<SpeakersInfo>() {
                                        },
                                        SpeakersInfo.class
                                );
                                // true puts the speaker back into the haul, reversing the hide
                                // entry above.
                                SpeakerPublicShow speakerShow = SpeakerPublicShow.builder().toShow(true).build();
                                String url = "https://api.voice-service.example/v1/speaker/models/public/" + speaker.getSpeakerId() + "/showhide";
                                handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        OkHttpParams.builder()
                                                .method(Method.POST)
                                                .url(url)
                                                .postBody(speakerShow)
                                                .isAuth(Boolean.TRUE)
                                                .build());
                                return true;
                            }
                            // Reached for a title matching none of the entries, reporting the
                            // click as not handled.
                            return false;
                        }
                    });
                    // Own speakers get management entries, with stop tracking only when at least
                    // one station is tracked; other users' speakers get a single toggle that
                    // depends on showHaul.
                    if (speaker.getIsMy()) {
                        popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_start_tracking));
                        if (speaker.getTrackedStationsCount() > 0) {
                            popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_stop_tracking));
                        }
                        popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_change_precision));
                        popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_rename));
                        // The suffix added here must match the one in the title comparison inside
                        // the click handler.
                        popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_change_image) + " (jpeg, png)");
                    } else {
                        if (speaker.getShowHaul()) {
                            popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_hide_from_recordings));
                        } else {
                            popup.getMenu().add(context.getResources().getString(R.string.sai_spupup_show_from_recordings));
                        }
                    }
                    popup.show();
                }
            });
            // The placeholder shows while loading and the speaker drawable shows on failure.
            try {
                // Glide is given the application context, so the load is not tied to the fragment
                // lifecycle, and loads the icon straight into the row's image view.
                Glide.with(fragment.getActivity().getApplicationContext()).load(speaker.getIcon())
                        .placeholder(R.drawable.downloading)
                        .error(R.drawable.speaker)
                        .listener(new RequestListener<Drawable>() {
                            // Both listener methods return false, so Glide still applies its own
                            // handling: the error drawable on failure and the loaded image on
                            // success.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                return false;
                            }
                        }).into(imageLogo);
            } catch (Exception e) {
                // Errors thrown while setting up the load are logged with the icon value, and the
                // row keeps whatever image it last had.
                Logger.error(fragment.getActivity(), "SpeakersRecyclerAdapter", e.getMessage(), e);
                Logger.error(fragment.getActivity(), "SpeakersRecyclerAdapter", speaker.getIcon());
            }
        }
    }

    /**
     * Callback for the start-tracking request: turns the stations the speaker already tracks into
     * an id set and asks the adapter to offer the remaining favorites.
     */
    private static class UpdateStartTracking implements UpdateUI<Page<Station>> {
        private SpeakeraiSpeakersFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        /**
         * The Handler is created in the click listener, so it is bound to the main thread's looper
         * and results are delivered on the UI thread.
         */
        private Handler handler;
        private Integer speakerId;
        private SpeakersRecyclerAdapter recyclerAdapter;
        private Speaker speaker;

        public UpdateStartTracking(SpeakeraiSpeakersFragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler, SpeakersRecyclerAdapter recyclerAdapter, Speaker speaker, Integer speakerId) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
            this.recyclerAdapter = recyclerAdapter;
            this.speaker = speaker;
            this.speakerId = speakerId;
        }

        /**
         * Does nothing when the fragment is no longer active, so a response that arrives after
         * leaving the screen opens no dialog.
         */
        @Override
        public void update(Page<Station> stationPage) {
            if (UIUtils.isFragmentInactive(fragment)) {
                return;
            }
            Logger.info("SpeakersRecyclerAdapter", "UpdateStopTracking.youtubeInfo=" + SerializationUtils.serializeSafe(fragment.getActivity(), stationPage));

            // Only station ids are kept, because showStartTrackingDialog filters favorites by id;
            // for example, stations 5 and 9 give the set {5, 9}.
            Set<Integer> stationIds = stationPage.getContent().stream().map(station -> station.getId()).collect(Collectors.toSet());
            recyclerAdapter.showStartTrackingDialog(fragment.getActivity(), speaker, stationIds);
        }

        /**
         * Returns the main-thread Handler that delivers results.
         */
        @Override
        public Handler getHandler() {
            return handler;
        }
        /**
         * Resolved through the fragment's activity on each call, so it needs the fragment to still
         * be attached.
         */
        @Override
        public Context getApplicationContext() {
            return fragment.getActivity().getApplicationContext();
        }
    }

    /**
     * Callback for the stations request sent before a stop: passes the speaker's tracked stations
     * on so the user can choose which to stop.
     */
    private static class UpdateStopTracking implements UpdateUI<Page<Station>> {
        private SpeakeraiSpeakersFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        private Handler handler;
        private Integer speakerId;

        public UpdateStopTracking(SpeakeraiSpeakersFragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler, Integer speakerId) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
            this.speakerId = speakerId;
        }

        /**
         * Skipped when the fragment is inactive; otherwise the page content goes to the dialog
         * unfiltered, along with the speaker id captured at click time.
         */
        @Override
        public void update(Page<Station> stationPage) {
            if (UIUtils.isFragmentInactive(fragment)) {
                return;
            }
            Logger.info("SpeakersRecyclerAdapter", "UpdateStopTracking.youtubeInfo=" + SerializationUtils.serializeSafe(fragment.getActivity(), stationPage));

            fragment.showStopTrackingDialog(speakerId, stationPage.getContent());
        }

        /**
         * Same main-thread Handler pattern as UpdateStartTracking.
         */
        @Override
        public Handler getHandler() {
            return handler;
        }
        /**
         * Depends on the fragment still having an activity, like the start-tracking callback.
         */
        @Override
        public Context getApplicationContext() {
            return fragment.getActivity().getApplicationContext();
        }
    }
}
