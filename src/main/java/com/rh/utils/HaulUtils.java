/*
 * Builds the speaker-and-station tree for a haul from the flat rows stored in the local database.
 * getHaul runs getHaulImpl on a new thread, blocks the caller until that thread finishes, and
 * returns null if the build failed. getHaulImpl dedupes speakers by id and orders them. Then, for
 * each speaker, it dedupes and orders the stations and hands each station the rows that match both
 * ids.
 */
package com.rh.utils;

import android.content.Context;

import com.rh.database.AppDatabase;
import com.rh.database.entity.HaulEntity;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerView;
import com.rh.pojo.model.speaker.SpeakerHaulView;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;

public class HaulUtils {

  public static SpeakerHaulView getHaul(Context context, AppDatabase db) {

    // The latch is counted down after the catch, so the waiting caller is released even when the
    // query throws an Exception.
    CountDownLatch cdl = new CountDownLatch(1);
    MutableObject<SpeakerHaulView> haulMutable = new MutableObject<SpeakerHaulView>(null);
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  haulMutable.setValue(getHaulImpl(context, db));
                } catch (Exception e) {
                  Logger.error(context, "HaulUtils", e.getMessage(), e);
                }
                cdl.countDown();
              }
            })
        .start();

    // If the wait is interrupted, whatever the holder contains at that point is returned, which
    // may still be null.
    try {
      cdl.await();
    } catch (InterruptedException e) {
      Logger.error(context, "HaulUtils", e.getMessage(), e);
    }

    return haulMutable.getValue();
  }

  public static SpeakerHaulView getHaulImpl(Context context, AppDatabase db) {
    List<HaulEntity> haulEntities = db.haulDao().getAll();

    // Each row repeats its speaker's fields, and toMap keeps the first row seen for each
    // speakerId. The sort puts speakers with isMy true first (reversed Boolean order), then orders
    // by speakerId descending. For example, ids 1 and 2 (not mine) and 3 (mine) come out as 3, 2,
    // 1.
    List<SpeakerHaulSpeakerView> speakers =
        haulEntities.stream()
            .map(
                (HaulEntity he) ->
                    SpeakerHaulSpeakerView.builder()
                        .speakerId(he.getSpeakerId())
                        .title(he.getSpeakerTitle())
                        .icon(he.getSpeakerIcon())
                        .maxProbability(he.getSpeakerMaxProbability())
                        .isMy(he.getIsMy().intValue() == 1)
                        .build())
            .collect(
                Collectors.toMap(
                    SpeakerHaulSpeakerView::getSpeakerId, Function.identity(), (s1, s2) -> s1))
            .values()
            .stream()
            .sorted(
                Comparator.comparing(SpeakerHaulSpeakerView::getIsMy)
                    .reversed()
                    .thenComparing((s1, s2) -> s2.getSpeakerId().compareTo(s1.getSpeakerId())))
            .collect(Collectors.toList());
    speakers.forEach(
        (s) -> {
          // Stations are deduped per speaker the same way, keeping the first row per stationId,
          // and sorted by stationId descending. The full row list is filtered again for every
          // speaker and for every station.
          List<SpeakerHaulSpeakerStationView> stations =
              haulEntities.stream()
                  .filter((he) -> he.getSpeakerId().equals(s.getSpeakerId()))
                  .map(
                      (he) ->
                          SpeakerHaulSpeakerStationView.builder()
                              .stationId(he.getStationId())
                              .title(he.getStationTitle())
                              .build())
                  .collect(
                      Collectors.toMap(
                          SpeakerHaulSpeakerStationView::getStationId,
                          Function.identity(),
                          (s1, s2) -> s1))
                  .values()
                  .stream()
                  .sorted(
                      Comparator.comparing(SpeakerHaulSpeakerStationView::getStationId).reversed())
                  .collect(Collectors.toList());
          stations.forEach(
              (st) -> {
                st.fillRecordingGroups(
                    s.getSpeakerId(),
                    st.getStationId(),
                    haulEntities.stream()
                        .filter(
                            (he) ->
                                he.getSpeakerId().equals(s.getSpeakerId())
                                    && he.getStationId().equals(st.getStationId()))
                        .collect(Collectors.toList()));
              });
          s.setStations(stations);
        });
    return SpeakerHaulView.builder().speakers(speakers).build();
  }
}
