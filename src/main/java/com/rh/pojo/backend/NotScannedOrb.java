/*
 * Lombok data holder adding a station id and media URL to the inherited success flag.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class NotScannedOrb extends ApiResponse {

    private Integer stationId;
    private String mediaUrl;

}
