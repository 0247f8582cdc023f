package com.brivato.bridge.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate parameters of bridged methods. Also Used to annotate getters of bridge class fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(Parameters.class)
public @interface Parameter {
    /** Order of parameter in bridged method call */
    int order() default 0;
    /** Java class that represents type of parameter from point of view of Java */
    Class<?> value();
    /**
     * Code template used to generate conversion of the native value to the Java type.
     * $T and $N are substituted by the generator.
     */
    String mapperCodeTemplateToJava() default "$T.MAPPER.toJava($N)";
    /** Items of this array define generic parameters of mapper, whose codeTemplate above is used to generate conversion code */
    Class<?>[] mapperParameters();

    // Native side

    /** C type of the parameter */
    String cTypeName();
    /** Name of the parameter on the C side */
    String cName() default "";
}
