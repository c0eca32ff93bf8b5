package com.rh.pojo.model;

import com.rh.pojo.backend.ApiResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * User Pojo, which is responsible for storing the user details like user name, password, country code and country text.
 *
 * @see ApiResponse
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
@EqualsAndHashCode(callSuper = false)
public class User extends ApiResponse {

    /**
     * equals and hashCode compare only these four fields; inherited ApiResponse state is ignored.
     */
    private String username;

    private String password;

    private String countryCode;

    private String countryText;
}
