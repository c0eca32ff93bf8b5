/*
 * Lombok data holder for one speaker in a haul response: id, title, icon, highest probability, an
 * isMy flag and per-station views.
 */
package com.rh.pojo.model.speaker;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerHaulSpeakerView {
    private Integer speakerId;
    private String title;
    private String icon;
    private Double maxProbability;

    private Boolean isMy;

    private List<SpeakerHaulSpeakerStationView> stations;
}
