package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate methods that should be ignored by bridge.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.METHOD })
public @interface Ignore {
}
