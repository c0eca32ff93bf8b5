/*
 * Lombok data holder for one file entry: a numeric download id, file name and url.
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
public class SpeakeraiDownloadFile {
    private Long downloadId;

    private String fileName;

    private String url;
}
