/*
 * Carries one Boolean flag, available, on top of ApiResponse, with Lombok generating the accessors
 * and builder.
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
public class YoutubeAvailable extends ApiResponse {
    /**
     * Boxed, so it may be null.
     */
    private Boolean available;
}
