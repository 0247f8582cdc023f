package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate object handler classes. Bridge reads annotations to determine
 * name of handler C structure and name of C handler header file.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface ObjectHandler {
    /** Handler to be implemented */
    Class<?> value();
    /** Name of C structure to populate with methods implemented by handler */
    String cStruct();
    /** Name of C header file where providing C structure is defined */
    String cHeader();
}
