/*
 * Carries a country string alongside the inherited ApiResponse fields; the builder sets only
 * country.
 */
package com.rh.pojo.model;

import com.rh.pojo.backend.ApiResponse;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Address extends ApiResponse {

    private String country;

}
