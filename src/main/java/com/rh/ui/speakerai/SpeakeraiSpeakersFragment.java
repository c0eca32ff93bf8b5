/*
 * Shows the user's speaker models and lets them start or stop tracking a speaker on a station.
 * onCreateView wires the list and back button, then starts a GET for the models. The response goes
 * to UpdateSpeakersList, whose callback redraws only while "initPageSpeakerai" is still
 * "speakers". refreshUI always draws from the JSON stored under "speakeraiSpeakers", so both the
 * immediate redraw and the later callback read that key. The two dialogs pick a station and POST
 * it to the speaker's "track" or "stop" address, using the same callback.
 */
package com.rh.ui.speakerai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.R;
import com.rh.databinding.FragmentSpeakeraiSpeakersBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.SpeakerStationTrack;
import com.rh.pojo.model.Holder;
import com.rh.pojo.model.Station;
import com.rh.pojo.model.speaker.Speaker;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.ui.notifications.AlarmAdapter;
import com.rh.ui.speakerai.updateui.UpdateSpeakersList;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class SpeakeraiSpeakersFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private FragmentSpeakeraiSpeakersBinding binding;
    private Button buttonBack;
    private RecyclerView speakersList;
    private TextView noSpeakers;
    /**
     * Built once per view and attached again on every showSpeakers call.
     */
    private SpeakersRecyclerAdapter adapter;
    private ConstraintLayout contLoader;
    private ProgressBar progressBarLoading;
    /**
     * Parent page, used by the back button and handed to the adapter.
     */
    private SpeakeraiFragment speakeraiFragment;

    /**
     * The parent is used by the back button and the adapter. After the no-arg constructor,
     * onCreateView finds it through SpeakeraiFragment.from.
     */
    public SpeakeraiSpeakersFragment(SpeakeraiFragment speakeraiFragment) {
        this.speakeraiFragment = speakeraiFragment;
    }

    /**
     * Used when the system re-creates the page; the parent is then resolved in onCreateView.
     */
    public SpeakeraiSpeakersFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("SpeakeraiSpeakersFragment","onCreateView()");
        // Null after re-creation through the no-argument constructor. from() casts the nav host's
        // current page, so this works only while the Speaker AI tab is shown.
        if (speakeraiFragment == null) {
            speakeraiFragment = SpeakeraiFragment.from(getActivity());
        }

        binding = FragmentSpeakeraiSpeakersBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();

        buttonBack = binding.buttonBack;
        speakersList = binding.speakersList;
        noSpeakers = binding.noSpeakers;
        contLoader = binding.contLoader;
        progressBarLoading = binding.progressBarLoading;

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        speakersList.setLayoutManager(linearLayoutManager);
        // The diff callback lets submitList compare old and new speaker rows.
        adapter = new SpeakersRecyclerAdapter(new SpeakerDiffCallBack());
        // The adapter receives both the parent and this page, so its rows can reach either one.
        adapter.setFragment(speakeraiFragment, this);

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        pref.edit();

        // Going back stores "haul" and asks the parent to refresh, which replaces this page with
        // the haul page.
        buttonBack.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("SpeakeraiSpeakersFragment","buttonBack");
                    SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).edit();
                    editor.putString("initPageSpeakerai", "haul");
                    // Synchronous commit, so refreshUI reads "haul" instead of the old value.
                    editor.commit();
                    speakeraiFragment.refreshUI();
                }
            }
        );

        // The Handler is created on the thread running onCreateView. The callback checks the
        // stored page so a reply arriving after the user has left this page does not redraw it.
        OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<SpeakersInfo>(getActivity(), pref,new UpdateSpeakersList(getActivity(), new Handler(),new Function()  {
            @Override
            public Object apply(Object o) {
                if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                    refreshUI();
                }
                return null;
            }
        }),new TypeReference<SpeakersInfo>() { }, SpeakersInfo.class);
        // THREAD_POOL_EXECUTOR lets this request run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        handler.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            OkHttpParams.builder().method(Method.GET)
                .url("https://api.backend.example/v1/speaker/models").isAuth(true).build());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("SpeakeraiSpeakersFragment","onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows whatever is cached without waiting for the request started in onCreateView.
        refreshUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        Logger.info("SpeakeraiSpeakersFragment","onDestroyView()");
    }

    public void refreshUI() {
        Logger.info("SpeakeraiSpeakersFragment","refreshUI()");
        // Every redraw hides the loader, including one triggered by a request callback.
        contLoader.setVisibility(View.GONE);

        Logger.info("SpeakeraiSpeakersFragment","showCached() START");
        List<Speaker> speakers = new ArrayList<Speaker>();
        try {
            SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            // The default "{\"speakers\":[]}" gives an empty list when nothing is cached. On a
            // parse error the exception is logged and the empty list is kept, so the "no speakers"
            // text is shown.
            speakers = SerializationUtils.deserialize(new TypeReference<SpeakersInfo>() { }, pref.getString("speakeraiSpeakers", "{\"speakers\":[]}")).getSpeakers();
        } catch (Exception ex) {
            Logger.error(getActivity(), "SpeakeraiSpeakersFragment", "show cached()", ex);
        }
        showSpeakers(this, speakers);
        Logger.info("SpeakeraiSpeakersFragment","showCached() END");
    }

    public void showLoading() {
        contLoader.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        contLoader.setVisibility(View.GONE);
    }

    /**
     * Re-attaches the adapter and submits the list. notifyDataSetChanged then forces every row to
     * rebind. An empty list shows noSpeakers and hides the list; otherwise the reverse.
     */
    private void showSpeakers(SpeakeraiSpeakersFragment fragmentSpeakers, List<Speaker> speakers) {
        Logger.info("SpeakeraiSpeakersFragment", "showSpeakers().speakers=" + SerializationUtils.serializeSafe(fragmentSpeakers.getActivity(), speakers));
        fragmentSpeakers.speakersList.setAdapter(adapter);
        adapter.submitList(speakers);
        adapter.notifyDataSetChanged();
        fragmentSpeakers.noSpeakers.setVisibility(speakers.isEmpty() ? View.VISIBLE : View.GONE);
        fragmentSpeakers.speakersList.setVisibility(speakers.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Lets the user pick a station and start tracking the speaker there. Taps are recorded in
     * positionHolder, where -1 means none chosen. With row 2 tapped, the positive button posts
     * stations.get(2).getId() to .../models/{speakerId}/track. With nothing tapped it only closes
     * the dialog.
     */
    public void showStartTrackingDialog(Integer speakerId, List<Station> stations) {
        if(getActivity() == null) {
            return;
        }
        AlarmAdapter stationAdapter = new AlarmAdapter(getActivity(), stations);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.alarms_select_station));

        // A mutable holder, because the anonymous listeners can only capture effectively final
        // locals.
        Holder<Integer> positionHolder = new Holder<>(-1);

        builder.setNegativeButton(getResources().getString(R.string.snooze_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.alarms_select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which1) {
                Logger.info("SpeakeraiSpeakersFragment","snooze(), which1=" + which1);

                int sel2 = ((AlertDialog)dialog).getListView().getSelectedItemPosition();

                Logger.info("SpeakeraiSpeakersFragment","snooze(), sel2=" + sel2);
                Logger.info("SpeakeraiSpeakersFragment","snooze(), pos3=" + positionHolder.getValue());

                if(positionHolder.getValue() == -1) {
                    dialog.dismiss();
                } else {
                    // The index is valid because the adapter shows this same stations list in the
                    // same order.
                    Integer stationId = stations.get(positionHolder.getValue()).getId();

                    SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                    OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<SpeakersInfo>(getActivity(), pref, new UpdateSpeakersList(getActivity(), new Handler(), new Function() {
                        @Override
                        public Object apply(Object o) {
                            if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                                refreshUI();
                            }
                            return null;
                        }
                    }), new TypeReference<SpeakersInfo>() { }, SpeakersInfo.class);

                    SpeakerStationTrack st = SpeakerStationTrack.builder().stationId(stationId).build();
                    String url = "https://api.backend.example/v1/speaker/models/" + String.valueOf(speakerId) + "/track";
                    handler.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().method(Method.POST).url(url).postBody(st).isAuth(true).build()
                    );
                    dialog.dismiss();

                    // Redraws from the cache at once; the callback redraws again after the server
                    // replies.
                    refreshUI();
                }
            }
        });

        // The item listener set on the list view after show() replaces this list handling. A tap
        // then only records and highlights the row, and the choice is confirmed with the positive
        // button.
        builder.setAdapter(stationAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The dialog's list view exists only after show(), so the item listener is attached
        // afterwards.
        AlertDialog alert = builder.show();
        alert.getListView().setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                // The last highlighted row, so it can be reset when another row is tapped;
                // 0xFF6200EE is an opaque ARGB colour.
                private View previousView;
                private int colorOrg = Color.TRANSPARENT;
                private int colorSelected = 0xFF6200EE;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Each tap overwrites the choice, so only the last tapped row is sent.
                    positionHolder.setValue(pos);
                    if(previousView != null) {
                        previousView.setBackgroundColor(colorOrg);
                    }
                    view.setBackgroundColor(colorSelected);
                    previousView = view;
                }
            }
        );
    }

    /**
     * Same flow as showStartTrackingDialog, except that the chosen station is posted to the
     * speaker's "stop" address.
     */
    public void showStopTrackingDialog(Integer speakerId, List<Station> stations) {
        if(getActivity() == null) {
            return;
        }
        AlarmAdapter stationAdapter = new AlarmAdapter(getActivity(), stations);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.alarms_select_station));

        Holder<Integer> positionHolder = new Holder<>(-1);

        builder.setNegativeButton(getResources().getString(R.string.snooze_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.alarms_select), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which1) {
                Logger.info("SpeakeraiSpeakersFragment","snooze(), which1=" + which1);

                int sel2 = ((AlertDialog)dialog).getListView().getSelectedItemPosition();

                Logger.info("SpeakeraiSpeakersFragment","snooze(), sel2=" + sel2);
                Logger.info("SpeakeraiSpeakersFragment","snooze(), pos3=" + positionHolder.getValue());

                if(positionHolder.getValue() == -1) {
                    dialog.dismiss();
                } else {
                    // The index matches the stations list that the adapter displays.
                    Integer stationId = stations.get(positionHolder.getValue()).getId();

                    SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                    OkHttpHandler<SpeakersInfo> handler = new OkHttpHandler<SpeakersInfo>(getActivity(), pref, new UpdateSpeakersList(getActivity(), new Handler(), new Function() {
                        @Override
                        public Object apply(Object o) {
                            if ("speakers".equals(pref.getString("initPageSpeakerai", "haul"))) {
                                refreshUI();
                            }
                            return null;
                        }
                    }), new TypeReference<SpeakersInfo>() { }, SpeakersInfo.class);

                    SpeakerStationTrack st = SpeakerStationTrack.builder().stationId(stationId).build();
                    // Same body as the start request; only the last path segment differs.
                    String url = "https://api.backend.example/v1/speaker/models/" + String.valueOf(speakerId) + "/stop";
                    handler.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().method(Method.POST).url(url).postBody(st).isAuth(true).build()
                    );
                    dialog.dismiss();

                    // Immediate redraw from the cache; the callback redraws again once the reply
                    // arrives.
                    refreshUI();
                }
            }
        });

        builder.setAdapter(stationAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.show();
        alert.getListView().setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                private View previousView;
                private int colorOrg = Color.TRANSPARENT;
                private int colorSelected = 0xFF6200EE;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Records the tapped row and moves the highlight to it from the previous row.
                    positionHolder.setValue(pos);
                    if(previousView != null) {
                        previousView.setBackgroundColor(colorOrg);
                    }
                    view.setBackgroundColor(colorSelected);
                    previousView = view;
                }
            }
        );
    }

}
