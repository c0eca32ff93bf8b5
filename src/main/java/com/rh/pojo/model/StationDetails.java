/*
 * Station response holding a playable media URL, extending ApiResponse for shared response fields.
 */
package com.rh.pojo.model;

import com.rh.pojo.backend.ApiResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@EqualsAndHashCode(callSuper = false)
public class StationDetails extends ApiResponse {

    private Integer id;
    private String title;
    private String imageUrl;
    private String mediaUrl;

}
