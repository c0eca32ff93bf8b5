/*
 * Base reply holding a single success flag through hand-written accessors.
 */
package com.rh.pojo.backend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class ApiResponse {

	/**
	 * Boxed Boolean, so it starts as null rather than false.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private Boolean isOk;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public void setIsOk(final Boolean isOk) {
		this.isOk = isOk;
	}

	public Boolean getIsOk() {
		return this.isOk;
	}

}
