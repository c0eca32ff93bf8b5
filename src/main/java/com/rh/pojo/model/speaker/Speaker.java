/*
 * Plain Lombok data holder for a speaker's display and tracking attributes; it does not extend
 * ApiResponse, so generated equality covers exactly its own fields.
 */
package com.rh.pojo.model.speaker;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Speaker {
    private Integer speakerId;
    private String title;
    private String icon;
    private String status;
    private String trackedStations;
    /**
     * Stored apart from the trackedStations string; nothing here keeps the count consistent with
     * that string.
     */
    private Integer trackedStationsCount;
    private Double maxProbability;
    private Boolean isMy;
    private Boolean showHaul;
}
