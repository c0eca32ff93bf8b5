/*
 * Bundles haul recordings into one group with an id and a start and end time; fillRecordings turns
 * HaulEntity rows into recording views and stores them ordered by haul time.
 */
package com.rh.pojo.model.speaker;

import com.rh.database.entity.HaulEntity;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerHaulSpeakerStationRecordingGroupView {

    private String groupId;
    /**
     * Not derived by fillRecordings; set through the builder or setters independently of the
     * recordings.
     */
    private Long haulAt;
    private Long haulAtEnd;
    private List<SpeakerHaulSpeakerStationRecordingView> recordings;

    /**
     * Replaces any existing list; an empty input gives an empty list. A null haulAt makes the
     * comparator throw. The sort is stable, so haul times 300, 100, 200 come out 100, 200, 300 and
     * ties keep input order.
     */
    public void fillRecordings(List<HaulEntity> shas) {
        this.recordings = shas.stream().map(sha -> SpeakerHaulSpeakerStationRecordingView.builder()
                .haulId(sha.getHaulId())
                .haulAt(sha.getHaulAt())
                .url(sha.getUrl())
                .maxProbability(sha.getMaxProbability())
                .syntheticalProbability(sha.getSyntheticalProbability())
                .probabilityJson(sha.getProbabilityJson())
                .build()).sorted(Comparator.comparing(SpeakerHaulSpeakerStationRecordingView::getHaulAt))
                .collect(Collectors.toList());
    }
}
