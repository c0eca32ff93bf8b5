/*
 * Generic page of results that also carries the shared ApiResponse fields; Lombok generates
 * accessors, builder and constructors.
 */
package com.rh.pojo.model;

import com.rh.pojo.backend.ApiResponse;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hash code compare only content, page and pageSize, since callSuper is false.
 */
@Data
@Builder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@ToString
public class Page<T> extends ApiResponse {

    private List<T> content;
    private Integer page;
    private Integer pageSize;


}
