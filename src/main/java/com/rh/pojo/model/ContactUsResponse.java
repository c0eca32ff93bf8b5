/*
 * Pairs a contactUsId with a response string, adding both to the inherited ApiResponse fields.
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
public class ContactUsResponse extends ApiResponse {

    private Integer contactUsId;
    private String response;

}
