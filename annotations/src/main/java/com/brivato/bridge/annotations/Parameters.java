/*
 * Java builds this automatically when Parameter appears more than once on a method; both use
 * RUNTIME retention, which the repeatable setup requires.
 */
package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for repeated {@link Parameter} annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Parameters {
    Parameter[] value();
}
