/*
 * Hosts the Speaker AI tab and swaps its child pages in and out of the contSpeaker container. On
 * resume it sets the toolbar, hides the player and records "speakerai" as "initPage" in the
 * "rhpreferences" file. It then calls refreshUI, which reads "initPageSpeakerai" (default "haul")
 * and shows the matching page. Child pages receive this fragment through their constructor or
 * through from(); they change pages by writing a new key and calling refreshUI again. onStop
 * removes the current child, so the next resume builds a fresh one.
 */
package com.rh.ui.speakerai;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rh.MainActivity;
import com.rh.R;
import com.rh.databinding.FragmentSpeakeraiBinding;
import com.rh.utils.Logger;

public class SpeakeraiFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is only valid while the view exists.
     */
    private FragmentSpeakeraiBinding binding;
    /**
     * Container view for the child page; page swaps address it by R.id.contSpeaker through the
     * activity's fragment manager, not through this field.
     */
    private LinearLayout contSpeaker;
    /**
     * Last candidates page built by refreshUI. It stays set after another page replaces it, so
     * every later refreshUI still calls stopMedia on it.
     */
    private SpeakeraiCandidatesFragment fragmentCandidates;

    /**
     * Needed so the system can re-create the fragment.
     */
    public SpeakeraiFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("SpeakeraiFragment","onCreateView()");

        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = FragmentSpeakeraiBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();
        contSpeaker = binding.contSpeaker;
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("SpeakeraiFragment","onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("SpeakeraiFragment","onResume()");
        ((MainActivity)getActivity()).getToolbarTitle().setText("Radio Hub");
        ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.sai_subtitle));
        ((MainActivity)getActivity()).getToolbarCont().removeAllViews();
        ((MainActivity)getActivity()).showPlayer(false);

        // Saved to the shared "rhpreferences" file that the child pages also read and write.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("initPage", "speakerai");
        // commit() writes synchronously, so the value is stored before refreshUI runs.
        editor.commit();

        refreshUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info("SpeakeraiFragment","onStop()");

        // Child pages are added to the activity's fragment manager, not this fragment's child
        // manager, so the lookup goes there. commitAllowingStateLoss is used because onStop can
        // run after state is saved, where commit() would throw.
        Fragment childFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contSpeaker);
        if(childFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(childFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        Logger.info("SpeakeraiFragment","onDestroyView()");
    }

    /**
     * The Speaker AI tab's fragment, the navigation host's current page. A child page that the
     * system re-created through its no-argument constructor finds its parent here.
     */
    static SpeakeraiFragment from(FragmentActivity activity) {
        // Walks the nav host to its current page and casts it. The cast only succeeds while the
        // Speaker AI tab is that page.
        return (SpeakeraiFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Chooses the child page from "initPageSpeakerai". For example, with "speakers" stored and a
     * haul page in the container, it sets the speakers subtitle and replaces the haul page with a
     * new speakers page. If a speakers page is already there, nothing changes. An unknown key
     * matches no case and leaves the container as it is.
     */
    public void refreshUI() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // Stops candidate media before any page change, including when the same page stays.
        if(fragmentCandidates != null) {
            fragmentCandidates.stopMedia();
        }
        String speakeraiPage = pref.getString("initPageSpeakerai", "haul");
        // Null after onStop has removed the child, so the case below then always builds a new
        // page.
        Fragment contFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contSpeaker);
        Logger.info("SpeakeraiFragment","refreshUI(), speakeraiPage = " + speakeraiPage + ", contFragment = " + (contFragment != null ? contFragment.getClass().getName() : "ISNULL"));

        switch (speakeraiPage) {
            case "haul" : {
                // Skipping the replace keeps repeated calls from rebuilding a page that is already
                // shown; this fragment and its children call this method on each resume and on
                // callbacks.
                if (contFragment instanceof SpeakeraiHaulFragment) {
                    // do nothing
                } else {
                    ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.sai_subtitle));
                    SpeakeraiHaulFragment fragmentHaul = new SpeakeraiHaulFragment(this);
                    // commit() is asynchronous; the new page's view is created later by the
                    // fragment manager.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contSpeaker, fragmentHaul).commit();
                }
                break;
            }
            case "speakers" : {
                if (contFragment instanceof SpeakeraiSpeakersFragment) {
                    // do nothing
                } else {
                    ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.sai_subtitle_speakers));
                    SpeakeraiSpeakersFragment fragmentSpeakers = new SpeakeraiSpeakersFragment(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contSpeaker, fragmentSpeakers).commit();
                }
                break;
            }
            case "trainYoutube" : {
                if (contFragment instanceof SpeakeraiYoutubeFragment) {
                    // do nothing
                } else {
                    ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.sai_subtitle_train_1));
                    SpeakeraiYoutubeFragment fragmentYoutube = new SpeakeraiYoutubeFragment(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contSpeaker, fragmentYoutube).commit();
                }
                break;
            }
            case "trainYoutubeInfo" : {
                if (contFragment instanceof SpeakeraiYoutubeInfoFragment) {
                    // do nothing
                } else {
                    ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.sai_subtitle_train_2));
                    SpeakeraiYoutubeInfoFragment fragmentYoutubeInfo = new SpeakeraiYoutubeInfoFragment(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contSpeaker, fragmentYoutubeInfo).commit();
                }
                break;
            }
            case "trainCandidates" : {
                if (contFragment instanceof SpeakeraiCandidatesFragment) {
                    // do nothing
                } else {
                    ((MainActivity)getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.sai_subtitle_train_3));
                    // Kept so the next refreshUI can stop its media.
                    fragmentCandidates = new SpeakeraiCandidatesFragment(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contSpeaker, fragmentCandidates).commit();
                }
                break;
            }
        }
    }

}
