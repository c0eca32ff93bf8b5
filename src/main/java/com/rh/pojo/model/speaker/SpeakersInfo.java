/*
 * Wraps a list of Speaker objects in an ApiResponse, with Lombok generating the accessors, builder
 * and constructors.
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SpeakersInfo extends ApiResponse {
    /**
     * Null unless set.
     */
    private List<Speaker> speakers;
}
