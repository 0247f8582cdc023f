package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate return type of bridged methods.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.METHOD })
public @interface ReturnType {
    // SOURCE retention: only annotation processing sees this, and it is absent from class files
    // and reflection.
    Class<?> value();
    /**
     * Code template used to generate conversion of the returned value to the native type.
     */
    String mapperCodeTemplate() default "$T.MAPPER.toNative($N)";

    /**
     * Items of this array define generic parameters of mapper, whose codeTemplate above is used to instantiate it.
     */
    Class<?>[] mapperParameters();

    /**
     * C type name of the returned value.
     */
    String cTypeName();
}
