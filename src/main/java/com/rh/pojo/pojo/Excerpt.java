/*
 * Lombok-generated data holder pairing a haul id and url with start and end values.
 */
package com.rh.pojo.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class Excerpt {
    private Integer haulId;

    private String url;

    private Long start;

    private Long end;
}
