/*
 * ApiResponse subclass carrying one string; its generated equals and hashCode compare only value
 * and ignore inherited fields.
 */
package com.rh.pojo.backend;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Value extends ApiResponse {
    private String value;
}
