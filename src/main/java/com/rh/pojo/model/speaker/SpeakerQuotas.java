/*
 * Holds four Integer counts on top of ApiResponse, with Lombok generating the accessors, builder
 * and constructors.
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SpeakerQuotas extends ApiResponse {
    private Integer available;
    private Integer ytinfo;
    private Integer diarize;
    private Integer track;
}
