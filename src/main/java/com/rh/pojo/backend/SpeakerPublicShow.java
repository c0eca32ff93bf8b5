/*
 * Lombok data holder carrying one Boolean flag, whose boxed type lets it stay null.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpeakerPublicShow {
    private Boolean toShow;
}
