/*
 * Base of every bridge generator: the constructor derives the names of the classes a bridge emits,
 * stores its inputs and registers the bridge in the shared Environment, and subclasses produce
 * their output in codeGenerate. Registration happens during construction and is keyed by the
 * origin class's qualified name. Once constructed, a bridge can therefore be found by other
 * bridges while they generate.
 */
package com.brivato.bridge.processor;

import com.squareup.javapoet.ClassName;

import javax.lang.model.element.TypeElement;

public abstract class BridgeClass {

    protected final Environment environment;

    protected final TypeElement originClazz;

    protected final TypeElement specificationClazz;

    protected final String packageName;

    protected final String cStructName;

    protected final CHeader cHeader;

    protected final ClassName originClassName;
    protected final ClassName bridgeClassName;
    protected final ClassName cStructClassName;
    protected final ClassName mapperClassName;
    protected final ClassName utilsClassName;

    protected BridgeClass(Environment environment, TypeElement originClazz, TypeElement specificationClazz, String cStructName, CHeader cHeader) {
        // For a specification class com.x.Foo this gives package com.x.bridge, and the names below
        // become FooBridge, FooCStruct, FooMapper and FooUtils in that package.
        String packageName = environment.getPackageOf(specificationClazz) + ".bridge";
        String simpleClassName = specificationClazz.getSimpleName().toString();
        this.environment = environment;
        this.originClazz = originClazz;
        this.specificationClazz = specificationClazz;
        this.packageName = packageName;
        this.cStructName = cStructName;
        this.cHeader = cHeader;
        originClassName = ClassName.bestGuess(originClazz.getQualifiedName().toString());
        bridgeClassName = ClassName.get(packageName, simpleClassName + "Bridge");
        cStructClassName = ClassName.get(packageName, simpleClassName + "CStruct");
        mapperClassName = ClassName.get(packageName, simpleClassName + "Mapper");
        utilsClassName = ClassName.get(packageName, simpleClassName + "Utils");
        // A later bridge registered under the same qualified name replaces the earlier one.
        environment.register(originClazz.getQualifiedName().toString(), this);
    }


    /*
    * Final product generate
    */

    abstract public void codeGenerate();
}
