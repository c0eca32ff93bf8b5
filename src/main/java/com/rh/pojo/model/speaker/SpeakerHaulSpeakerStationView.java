/*
 * Turns a flat list of haul entities into one speaker's recording groups at one station.
 * fillRecordingGroups filters the hauls, keeps one group per groupId sorted newest first, then
 * sets each group's start, end and recordings and stores the list in recordingsGroups.
 */
package com.rh.pojo.model.speaker;

import com.rh.consts.Consts;
import com.rh.database.entity.HaulEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerHaulSpeakerStationView {
    private Integer stationId;
    private String title;

    private List<SpeakerHaulSpeakerStationRecordingGroupView> recordingsGroups;

    /**
     * The get calls below always find a value, since each group was built from at least one
     * filtered haul with that groupId.
     */
    @SuppressWarnings("ConstantConditions")
    public void fillRecordingGroups(Integer speakerId, Integer stationId, List<HaulEntity> shas) {

        var filteredHauls = shas.stream().filter(f -> f.getSpeakerId().equals(speakerId) && f.getStationId().equals(stationId)).collect(Collectors.toList());

        // one group per groupId, newest first
        var groups = filteredHauls.stream()
                .map(shaEntity -> SpeakerHaulSpeakerStationRecordingGroupView.builder()
                        .groupId(shaEntity.getGroupId())
                        .haulAt(shaEntity.getHaulAt())
                        .haulAtEnd(shaEntity.getHaulAt() + Consts.SPEAKERAI_HAUL_USER_DURATION_MS.intValue())
                        .recordings(new ArrayList<>())
                        .build())
                .collect(Collectors.toMap(
                        SpeakerHaulSpeakerStationRecordingGroupView::getGroupId,
                        Function.identity(),
                        (existing, replacement) -> existing
                ))
                .values().stream()
                .sorted(Comparator.comparing(SpeakerHaulSpeakerStationRecordingGroupView::getHaulAt).reversed()).collect(Collectors.toList());

        // The sort order was set from the first haul seen per groupId and is not redone after the
        // times below change.
        groups.forEach(shsr -> {
            // Start is the earliest haul time in the group; hauls at 1000 and 4000 give a start of
            // 1000.
            shsr.setHaulAt(filteredHauls.stream().filter(shaEntity -> shaEntity.getGroupId().equals(shsr.getGroupId())).sorted(Comparator.comparing(HaulEntity::getHaulAt))
                    .map(HaulEntity::getHaulAt).findFirst().get());

            // End is the latest haul time plus the fixed duration constant, so those same hauls
            // end at 4000 plus that duration.
            shsr.setHaulAtEnd(filteredHauls.stream().filter(shaEntity -> shaEntity.getGroupId().equals(shsr.getGroupId())).sorted(Comparator.comparing(HaulEntity::getHaulAt).reversed()).map(shaEntity -> shaEntity.getHaulAt() + Consts.SPEAKERAI_HAUL_USER_DURATION_MS.intValue()).findFirst().get());
            // Recordings come from all of shas matched only on groupId, without the speaker and
            // station filter applied above.
            shsr.fillRecordings(shas.stream().filter(shaEntity -> shaEntity.getGroupId().equals(shsr.getGroupId())).collect(Collectors.toList()));
        });
        this.recordingsGroups = groups;
    }
}
