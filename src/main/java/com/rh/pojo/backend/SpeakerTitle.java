/*
 * Lombok data holder pairing a speaker id with a title string, both possibly null.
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
public class SpeakerTitle {
    private Integer speakerId;
    private String title;
}
