/*
 * Plain id and title pair with Lombok accessors, builder and both constructors.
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
public class City {

    private Integer id;
    private String title;

}
