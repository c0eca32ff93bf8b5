/*
 * Groups a list of CandidateInfo entries under one speaker id as an ApiResponse subtype; generated
 * equality and hashing compare only these two fields, not inherited ones.
 */
package com.rh.pojo.model.speaker;

import com.rh.pojo.backend.ApiResponse;

import java.util.List;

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
public class CandidatesInfo extends ApiResponse {

    private Integer speakerId;
    private List<CandidateInfo> candidates;
}
