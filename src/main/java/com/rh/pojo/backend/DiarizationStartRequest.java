/*
 * Lombok data holder with one string field, yid, and nothing else.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DiarizationStartRequest {

    private String yid;

}
