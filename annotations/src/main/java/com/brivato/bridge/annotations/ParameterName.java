/*
 * Attaches one name string to a method for runtime reflection; the order defaults to zero when
 * omitted.
 */
package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ParameterName {
    int order() default 0;
    String value();
}
