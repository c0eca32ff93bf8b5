/*
 * Holds one candidate's id, integer duration and mp3 URL as an ApiResponse subtype; Lombok
 * generates accessors, builder and constructors, and equality ignores inherited response fields.
 */
package com.rh.pojo.model.speaker;

import com.rh.pojo.backend.ApiResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CandidateInfo extends ApiResponse {

    private String candidateId;
    private Integer duration;
    private String mp3url;
}
