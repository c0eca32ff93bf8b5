/*
 * Lombok-generated data holder pairing a speaker id with a maximum probability, both nullable.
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
public class SpeakerMaxProbability {
    private Integer speakerId;
    private Double maxProbability;
}
