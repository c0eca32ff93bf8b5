/*
 * Lombok data holder wrapping a single ylink string, with builder and both constructors.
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
public class YoutubeInfoRequest {
    private String ylink;
}
