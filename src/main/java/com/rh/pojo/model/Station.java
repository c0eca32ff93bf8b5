/*
 * Plain station listing record with genres and FM frequency; unlike the response models, it does
 * not extend ApiResponse.
 */
package com.rh.pojo.model;

import java.util.List;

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
public class Station {

    private Integer id;
    private String title;
    private String imageUrl;
    private String country;
    /**
     * Holds several genre names per station.
     */
    private List<String> genres;
    private String fmFrequency;
}
