/*
 * Lombok data holder pairing an integer speaker id with a string candidate id.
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
public class ModelTrainRequest {

    private Integer speakerId;
    private String candidateId;

}
