/*
 * Language title with a Long count that is null until set, unlike a primitive.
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
public class Language {

    private String title;
    private Long count;

}
