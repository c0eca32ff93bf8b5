/*
 * Carries only a speaker id in an ApiResponse subtype for a model training start; Lombok builds
 * accessors and builder, and equality skips the inherited fields.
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
public class ModelTrainStart extends ApiResponse {

    private Integer speakerId;
}
