/*
 * Lombok data holder for a list of tracker groups; the no-args constructor leaves it null.
 */
package com.rh.pojo.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SpeakeraiHaulDownloadingTracker {
    private List<SpeakeraiHaulDownloadingTrackerGroup> groups;
}
