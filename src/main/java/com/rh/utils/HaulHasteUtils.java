/*
 * Turns the per-fragment probability scores of speaker recordings into time ranges (excerpts)
 * where the score is above 0.5. Each recording's JSON array is scanned fragment by fragment: a run
 * of high scores opens an excerpt and the first low score closes it. Both edges are then shifted
 * by linear interpolation between neighbouring scores. Any failure, such as bad JSON or an array
 * that is too short, is logged and makes the whole call return null.
 */
package com.rh.utils;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.consts.Consts;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerView;
import com.rh.pojo.pojo.Excerpt;

import java.util.ArrayList;
import java.util.List;

public class HaulHasteUtils {

  /**
   * Gives one fragment per six seconds of haul duration, using integer division. For example, a
   * 60000 ms duration gives 10 fragments of 6000 ms each.
   */
  private static final Integer FRAGMENT_COUNT = Consts.SPEAKERAI_HAUL_DURATION_MS.intValue() / 1000
      / 6;
  private static final Integer FRAGMENT_LENGTH_MS =
      Consts.SPEAKERAI_HAUL_DURATION_MS.intValue() / FRAGMENT_COUNT;

  public static List<Excerpt> getExcerpts(
      SpeakerHaulSpeakerView speaker, List<SpeakerHaulSpeakerStationRecordingView> recordingViews) {

    ObjectMapper objectMapper = new ObjectMapper();

    try {
      List<Excerpt> excerpts = new ArrayList<>();
      for (SpeakerHaulSpeakerStationRecordingView recordingView : recordingViews) {

        List<Double> probs =
            objectMapper.readValue(
                recordingView.getProbabilityJson(), new TypeReference<List<Double>>() {});
        Excerpt excerpt = null;
        // Only the first FRAGMENT_COUNT scores are read, and any extra entries are ignored.
        for (int i = 0; i < FRAGMENT_COUNT; i++) {
          if (probs.get(i) > 0.5) {
            if (excerpt == null) {
              excerpt =
                  Excerpt.builder()
                      .haulId(recordingView.getHaulId())
                      .url(recordingView.getUrl())
                      .start(i * FRAGMENT_LENGTH_MS.longValue())
                      .end((i + 1) * FRAGMENT_LENGTH_MS.longValue() - 1)
                      .build();
              // The start is moved back from the fragment boundary by x fragments, where x is how
              // far the previous score has risen from the one before it toward the current score.
              // For example, scores 0.1, 0.3, 0.9 give x = 0.25, so with 6000 ms fragments and i =
              // 5 the start is 30000 - 1500 = 28500 ms.
              if (i >= 2) {
                // do linear interpolation
                double p0 = probs.get(i - 2);
                double p1 = probs.get(i - 1);
                double p2 = probs.get(i);
                double x = (p1 - p0) / (p2 - p0);
                if (x < 0) {
                  x = 0;
                }
                if (x > 1) {
                  x = 1;
                }

                excerpt.setStart((long) (FRAGMENT_LENGTH_MS * i - x * FRAGMENT_LENGTH_MS));
              } else if (i >= 1) {
                // do linear interpolation
                double p1 = probs.get(i - 1);
                // At fragment 1 only one earlier score exists, so the fixed baseline 0.15 is used
                // in place of p0. At fragment 0 the start stays at 0.
                double p2 = probs.get(i);
                double x = (p1 - 0.15) / (p2 - 0.15);
                if (x < 0) {
                  x = 0;
                }
                if (x > 1) {
                  x = 1;
                }

                excerpt.setStart((long) (FRAGMENT_LENGTH_MS * i - x * FRAGMENT_LENGTH_MS));
              }
            } else {
              excerpt.setEnd((i + 1) * FRAGMENT_LENGTH_MS.longValue() - 1);
            }
          } else {
            // excerpt can only be non-null from fragment 1 onward, so i - 1 is always a valid
            // index here.
            if (excerpt != null) {
              // The end is pushed past the last high fragment's boundary by x fragments, mirroring
              // the start calculation with the next score as the baseline. The last fragment uses
              // 0.15 instead, because no score follows it.
              if (i <= FRAGMENT_COUNT - 2) {
                // do linear interpolation
                double p0 = probs.get(i + 1);
                double p1 = probs.get(i);
                double p2 = probs.get(i - 1);
                double x = (p1 - p0) / (p2 - p0);
                if (x < 0) {
                  x = 0;
                }
                if (x > 1) {
                  x = 1;
                }

                excerpt.setEnd((long) (FRAGMENT_LENGTH_MS * i - 1 + x * FRAGMENT_LENGTH_MS));
              } else if (i <= FRAGMENT_COUNT - 1) {
                // do linear interpolation
                double p1 = probs.get(i);
                double p2 = probs.get(i - 1);
                double x = (p1 - 0.15) / (p2 - 0.15);
                if (x < 0) {
                  x = 0;
                }
                if (x > 1) {
                  x = 1;
                }

                excerpt.setEnd((long) (FRAGMENT_LENGTH_MS * i - 1 + x * FRAGMENT_LENGTH_MS));
              }

              excerpts.add(excerpt);
              excerpt = null;
            }
          }
        }
        // An excerpt still open after the last fragment keeps its end at the final fragment
        // boundary.
        if (excerpt != null) {
          excerpts.add(excerpt);
        }
      }
      return excerpts;
    } catch (Exception e) {
      Log.e("HaulHasteUtils", e.getMessage(), e);
    }

    return null;
  }
}
