/*
 * Wraps one contactUsId number in an ApiResponse; equals and hashCode ignore inherited fields.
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
public class ContactUsId extends ApiResponse {

    private Integer contactUsId;

}
