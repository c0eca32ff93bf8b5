/*
 * Error reply holder whose message, payload, timestamp and type are all plain strings.
 */
package com.rh.pojo.backend;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ApiErrorResponse {

	private String message;
	private String payload;
	private String timestamp;
	private String type;

}
