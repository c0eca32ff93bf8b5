/*
 * Token JSON bound by Jackson under capitalised key names.
 */
package com.rh.pojo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class Token {

    /**
     * The explicit names keep the JSON keys capitalised, which Lombok's getter-derived property
     * names would not give.
     */
    @JsonProperty("AuthenticationResult")
    private AuthenticationResult AuthenticationResult;

    /**
     * Typed Object so any JSON shape binds here.
     */
    @JsonProperty("ChallengeParameters")
    private Object ChallengeParameters;


}
