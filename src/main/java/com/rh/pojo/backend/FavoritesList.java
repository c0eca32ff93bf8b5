/*
 * Lombok data holder wrapping one list of integer favourite ids, null until set.
 */
package com.rh.pojo.backend;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FavoritesList {

    private List<Integer> favoritesIds;

}
