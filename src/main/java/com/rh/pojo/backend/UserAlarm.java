/*
 * Lombok data holder grouping a timezone string with a list of Alarm entries.
 */
package com.rh.pojo.backend;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserAlarm {
    private String timezone;
    private List<Alarm> alarms;
}
