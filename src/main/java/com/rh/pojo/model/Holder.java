/*
 * Mutable box for one value of type T, replaceable through the generated setter.
 */
package com.rh.pojo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Holder<T> {

    private T value;

}
