/*
 * Holds string, length and flag fields on top of ApiResponse, with Lombok generating the
 * accessors, builder and constructors.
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
public class YoutubeInfo extends ApiResponse {
    /**
     * One declaration yields three String fields.
     */
    private String yid, title, imageUrl;
    private Integer length;
    private String verdict;
    private Boolean isAcceptable;
}
