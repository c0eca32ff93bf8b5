/*
 * Replaces the locally stored haul table with a fresh server result and then refreshes the screens
 * that show it. update flattens the nested speaker, station, recording group and recording
 * structure into one HaulEntity per recording on a new thread. It then writes the rows, trims
 * downloaded files to those still referenced, and posts a refresh back through the supplied
 * handler. Both fragments are checked for activity at each stage because either may become
 * inactive while the worker thread runs.
 */
package com.rh.ui.speakerai.updateui;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.rh.RadioHubApplication;
import com.rh.backend.UpdateUI;
import com.rh.database.dao.HaulDao;
import com.rh.database.entity.HaulEntity;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingGroupView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerView;
import com.rh.pojo.model.speaker.SpeakerHaulView;
import com.rh.ui.speakerai.SpeakeraiFragment;
import com.rh.ui.speakerai.SpeakeraiHaulFragment;
import com.rh.utils.Logger;
import com.rh.utils.SpeakeraiDownloadUtils;
import com.rh.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class UpdateHaulList implements UpdateUI<SpeakerHaulView>{
	
	/**
	 * fragment gates the whole update and, when it is a SpeakeraiHaulFragment, gets its loading
	 * indicator hidden; speakeraiFragment supplies the activity used for the database and the file
	 * cleanup, and is refreshed as well.
	 */
	private Fragment fragment = null;
	private SpeakeraiFragment speakeraiFragment = null;
	private Handler handler = null;

	public UpdateHaulList(Fragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler){
		this.fragment = fragment;
		this.speakeraiFragment = speakeraiFragment;
		this.handler = handler;
	}

	@Override
	public void update(SpeakerHaulView haulResult) {
		if(UIUtils.isFragmentInactive(this.fragment)) { return; }
		Logger.info("SpeakeraiHaulFragment", "UpdateHaulList.haul=" + haulResult);
		(new Thread(new Runnable() {
			public void run() {
				if(UIUtils.isFragmentInactive(speakeraiFragment)) { return; }
				HaulDao haulDao = ((RadioHubApplication)speakeraiFragment.getActivity().getApplication()).getDatabase().haulDao();
				// The table is cleared before inserting, so it ends up holding only this result;
				// if the thread stops between these two calls the table stays empty.
				haulDao.deleteAll();
				List<HaulEntity> haulEntities = new LinkedList<>();
				for(SpeakerHaulSpeakerView speaker : haulResult.getSpeakers())
					for(SpeakerHaulSpeakerStationView station : speaker.getStations())
						for(SpeakerHaulSpeakerStationRecordingGroupView group : station.getRecordingsGroups()) {
							// One random id per group, shared by all its recordings, so rows can
							// be regrouped later; the ids are new on every update. Example: groups
							// with 3 and 1 recordings give 4 rows carrying 2 distinct group ids.
							String uuidForGroup = UUID.randomUUID().toString();
							for(SpeakerHaulSpeakerStationRecordingView recording : group.getRecordings()) {
								HaulEntity haulEntity = new HaulEntity();
								haulEntity.setSpeakerId(speaker.getSpeakerId());
								haulEntity.setSpeakerTitle(speaker.getTitle());
								haulEntity.setSpeakerIcon(speaker.getIcon());
								haulEntity.setSpeakerMaxProbability(speaker.getMaxProbability());
								haulEntity.setIsMy(speaker.getIsMy() ? 1 : 0);
								haulEntity.setStationId(station.getStationId());
								haulEntity.setStationTitle(station.getTitle());
								haulEntity.setGroupId(uuidForGroup);
								haulEntity.setGroupStartAt(group.getHaulAt());
								haulEntity.setGroupEndAt(group.getHaulAtEnd());
								haulEntity.setHaulId(recording.getHaulId());
								haulEntity.setHaulAt(recording.getHaulAt());
								haulEntity.setMaxProbability(recording.getMaxProbability());
								haulEntity.setSyntheticalProbability(recording.getSyntheticalProbability());
								haulEntity.setProbabilityJson(recording.getProbabilityJson());
								haulEntity.setUrl(recording.getUrl());
								haulEntities.add(haulEntity);
							}
						}
				haulDao.insertAll(haulEntities);
				// Only the last path segment of each url is kept, so a url ending in /a/rec1.wav
				// yields rec1.wav; duplicates collapse in the set, and this set of
				// still-referenced names is handed to the cleanup.
				SpeakeraiDownloadUtils.cleanOldDownloadedFiles(
					speakeraiFragment.getActivity(),
					haulEntities.stream()
						.map(HaulEntity::getUrl)
						.map((url) -> url.substring(url.lastIndexOf("/") + 1)).collect(Collectors.toSet())
				);
				// Views are touched only inside this posted runnable, on the handler's thread, and
				// each fragment is rechecked there since it may have become inactive during the
				// database work.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!UIUtils.isFragmentInactive(speakeraiFragment))
							speakeraiFragment.refreshUI();
						if(fragment instanceof SpeakeraiHaulFragment &&!UIUtils.isFragmentInactive(fragment)) {
							((SpeakeraiHaulFragment)fragment).hideLoading();
							((SpeakeraiHaulFragment)fragment).refreshUI();
						}
					}
				});
			}
		})).start();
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
