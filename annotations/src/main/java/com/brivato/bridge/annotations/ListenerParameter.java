/*
 * Declares, for runtime reflection, one parameter of a listener method: its Java type, templates
 * for converting it to native and releasing it, and its C type and name.
 */
package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(ListenerParameters.class)
public @interface ListenerParameter {
    int order() default 0;
    Class<?> value();
    String codeTemplateToNative() default "$T.MAPPER.toNative($N)";
    Class<?>[] toNativeParameters();
    String codeTemplateToRelease() default "$T.MAPPER.release($N)";
    Class<?>[] releaseParameters();


    String cTypeName();

    String cName() default "";
}
