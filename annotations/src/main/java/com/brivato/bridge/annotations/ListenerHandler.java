package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate Handler implementations (aka Listener that receives callbacks from native code) classes. Starting from the target interface Java class name
 * and methods implemented by handler, bridge will generate a bridge class. Bridge reads annotations to determine
 * name of handler C structure and name of C handler header file.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface ListenerHandler {
    /** Handler to be implemented */
    Class<?> value();
    /** Name of C structure to populate with methods implemented by handler */
    String cStruct();
    /** Name of C header file where providing C structure is defined */
    String cHeader();
}
