package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate return type of bridged methods.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD})
public @interface ListenerReturnType {
    /** Class that provides logic to convert return value of bridged method between Java and native type */
    Class<?> value();
}
