/*
 * Lombok-generated data holder for one recording: haul id, timestamp, maximum and synthetical
 * probabilities, a probability JSON string and a URL.
 */
package com.rh.pojo.model.speaker;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerHaulSpeakerStationRecordingView {
    private Integer haulId;
    private Long haulAt;
    private Double maxProbability;
    private Double syntheticalProbability;
    private String probabilityJson;
    private String url;
}
