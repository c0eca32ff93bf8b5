/*
 * Lombok data holder for an alarm's hour, minute, station, repeat setting, single-shot time and
 * on/off switch.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Alarm {

    private Integer hour;
    private Integer minute;
    private Integer stationId;
    private String repeat;
    private Long onceTime;
    private Boolean onOff;

}
