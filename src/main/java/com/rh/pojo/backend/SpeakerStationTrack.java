/*
 * Lombok data holder carrying a single station id, built by builder or constructors.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerStationTrack {
    private Integer stationId;
}
