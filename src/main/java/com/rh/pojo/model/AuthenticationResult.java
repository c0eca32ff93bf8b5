/*
 * Holds token values read from JSON whose keys are capitalized, matched field by field.
 */
package com.rh.pojo.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationResult {

  /**
   * Explicit names keep the capitalized keys rather than names derived from Lombok getters.
   */
  @JsonProperty("AccessToken")
  private String AccessToken;

  @JsonProperty("ExpiresIn")
  private Integer ExpiresIn;

  @JsonProperty("IdToken")
  private String IdToken;

  @JsonProperty("RefreshToken")
  private String RefreshToken;

  @JsonProperty("TokenType")
  private String TokenType;

}
