/*
 * API response carrying the speaker views; extending ApiResponse, it also carries whatever fields
 * that base class declares.
 */
package com.rh.pojo.model.speaker;

import com.rh.pojo.backend.ApiResponse;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerHaulView extends ApiResponse {
    private List<SpeakerHaulSpeakerView> speakers;
}
