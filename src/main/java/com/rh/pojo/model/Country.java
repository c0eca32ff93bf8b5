/*
 * Country record with id, title and a code2 string, each left null when not set.
 */
package com.rh.pojo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Country {

    private Integer id;
    private String code2;
    private String title;

}
