/*
 * Lombok data holder tying file-name and url lists to two LinearLayout views and a status.
 */
package com.rh.pojo.pojo;

import android.widget.LinearLayout;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class SpeakeraiHaulDownloadingTrackerGroup {
    public enum Status {
        DOWNLOADING, DOWNLOADED, NOT_DOWNLOADED
    }

    private List<String> fileNames;

    private List<String> urls;

    private LinearLayout playView;

    private LinearLayout downloadView;

    /**
     * Null unless set; the builder gives no default.
     */
    private Status status;
}
