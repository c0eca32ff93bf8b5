/*
 * Lombok data holder for an error record: a numeric status, a message and a stack trace as text.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class ErrorLog {

    private Integer status;
    private String message;
    private String stacktrace;

}
