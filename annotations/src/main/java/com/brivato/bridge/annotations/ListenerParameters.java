/*
 * Holds the repeated ListenerParameter annotations of one method, kept at runtime like the
 * annotations it holds.
 */
package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ListenerParameters {
    ListenerParameter[] value();
}
