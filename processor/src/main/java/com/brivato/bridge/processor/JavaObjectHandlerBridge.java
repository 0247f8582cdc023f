/*
 * Generates, during annotation processing, the Java sources and C header entries that expose one
 * Java class's methods as native entry points. `of` reads the ObjectHandler annotation to find the
 * origin class and the C struct name. `codeGenerate` then writes four sources: a C struct
 * interface, a mapper subclass, a utils class holding a static MAPPER, and a bridge class with one
 * entry point per origin/specification method pair. Each method's return and parameter types
 * become ReturnTypeSpec and ParameterTypeSpec records, each holding a Java type, a C type string
 * and a JavaPoet template with its arguments. `createMethodSpec` splices these into a call
 * statement and a return statement, and adds the matching C function to the shared CHeader.
 */
package com.brivato.bridge.processor;

import com.brivato.bridge.annotations.ObjectHandler;
import com.brivato.bridge.annotations.Parameter;
import com.brivato.bridge.annotations.ParameterName;
import com.brivato.bridge.annotations.ReturnType;
import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

import static com.brivato.bridge.processor.Environment.cCharPointer;
import static com.brivato.bridge.processor.Environment.cContext;
import static com.brivato.bridge.processor.Environment.cEntryPoint;
import static com.brivato.bridge.processor.Environment.cStruct;
import static com.brivato.bridge.processor.Environment.exceptionHandlerReturnMinusOne;
import static com.brivato.bridge.processor.Environment.exceptionHandlerReturnNullWord;
import static com.brivato.bridge.processor.Environment.getTypeMirror;
import static com.brivato.bridge.processor.Environment.getTypeName;
import static com.brivato.bridge.processor.Environment.isolateThread;
import static com.brivato.bridge.processor.Environment.javaObjectHandler;
import static com.brivato.bridge.processor.Environment.javaObjectHandlerMapper;
import static com.brivato.bridge.processor.Environment.nativeUtils;
import static com.brivato.bridge.processor.Environment.sizeOf;

/**
 * Every name it builds on (packageName, bridgeClassName, cStructClassName, mapperClassName,
 * utilsClassName, originClassName, cStructName, cHeader) comes from BridgeClass.
 */
public class JavaObjectHandlerBridge extends BridgeClass {

    /**
     * The element must carry ObjectHandler; otherwise handler is null and the next line throws.
     * The annotation's class value is read as a TypeMirror through getTypeMirror and resolved to
     * the origin class element.
     */
    static JavaObjectHandlerBridge of(Environment environment, TypeElement element, CHeader cHeader) {
        ObjectHandler handler = element.getAnnotation(ObjectHandler.class);
        TypeElement originClazz = environment.getClassElement(getTypeMirror(handler::value));

        return new JavaObjectHandlerBridge(environment, originClazz, element, handler.cStruct(), cHeader);
    }

    private JavaObjectHandlerBridge(Environment environment, TypeElement originClazz, TypeElement specificationClazz,
                                    String cStructName, CHeader cHeader)
    {
        super(environment, originClazz, specificationClazz, cStructName, cHeader);
    }

    @Override
    public void codeGenerate() {
        try {
            // The same Directives annotation goes on both the struct interface and the bridge
            // class, so both resolve the C header through the single nested Directives class
            // generated below.
            AnnotationSpec directivesAnnotation = AnnotationSpec.builder(cContext)
                    .addMember("value", "$T.Directives.class", bridgeClassName).build();

            // Create the C struct interface
            JavaFile
                    .builder(packageName,
                            TypeSpec.interfaceBuilder(cStructClassName)
                                    .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                                    .addSuperinterface(ParameterizedTypeName.get(javaObjectHandler, originClassName))
                                    .addAnnotation(directivesAnnotation)
                                    .addAnnotation(AnnotationSpec.builder(cStruct).addMember("value", "$S", cStructName).build())
                                    .build()
                    ).build().writeTo(environment.processingEnv.getFiler());
            // The typedef is registered only after the interface source is written; if writeTo
            // throws, the header gets no typedef and the catch below reports the error.
            cHeader.addTypeDefStruct(cStructName);

            // Create the mapper class
            JavaFile
                    .builder(packageName,
                            TypeSpec.classBuilder(mapperClassName)
                                    .addModifiers(Modifier.PUBLIC)
                                    .superclass(javaObjectHandlerMapper)
                                    .addMethod(com.squareup.javapoet.MethodSpec.methodBuilder("getSizeJavaObjectHandler")
                                            .addAnnotation(Override.class)
                                            .addModifiers(Modifier.PROTECTED)
                                            .returns(int.class).addStatement("return $T.get($T.class)", sizeOf, this.cStructClassName)
                                            .build()
                                    ).build()
                    ).build().writeTo(environment.processingEnv.getFiler());

            // Create the utils class
            JavaFile
                    .builder(packageName,
                            TypeSpec.classBuilder(utilsClassName)
                                    .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                                    .addField(FieldSpec
                                            .builder(ParameterizedTypeName.get(javaObjectHandlerMapper, originClassName, cStructClassName),
                                                    "MAPPER")
                                            .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                                            .initializer("new $T()", mapperClassName).build()
                                    ).build()
                    ).build().writeTo(environment.processingEnv.getFiler());

            // Create mapping methods
            TypeSpec.Builder classBuilder = TypeSpec.classBuilder(bridgeClassName)
                    .addModifiers(Modifier.PUBLIC)
                    .addAnnotation(directivesAnnotation)
                    .addType(TypeSpec.classBuilder("Directives")
                            .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                            .addSuperinterface(cContext.nestedClass("Directives"))
                            .addMethod(com.squareup.javapoet.MethodSpec.methodBuilder("getHeaderFiles")
                                    .addAnnotation(Override.class)
                                    .addModifiers(Modifier.PUBLIC)
                                    .returns(ParameterizedTypeName.get(List.class, String.class))
                                    .addStatement("return $T.singletonList(\"\\\"\" + $T.of($T.getProperty(\"project.path\"), \"" + cHeader.headerPath +"\").toAbsolutePath() + \"\\\"\")",
                                            Collections.class, Path.class, System.class)
                                    .build()
                            ).build());

            // Iterate through all methods
            environment.methods(originClazz, specificationClazz).forEach(pair -> {
                // Each pair yields exactly one generated static entry point.
                MethodSpec methodSpec;

                // With no specification method, there are no overrides: empty annotation arrays
                // and a null ReturnType make every type take its default mapping.
                if (pair.specMethod == null) {
                    methodSpec = new MethodSpec(pair.originMethod,
                            returnTypeSpec(originClazz, pair.originMethod, null),
                            parameterTypeSpecs(pair.originMethod.getParameters(),
                                    new Parameter[0], new ParameterName[0])
                    );
                } else {
                    methodSpec = new MethodSpec(pair.originMethod,
                            returnTypeSpec(originClazz, pair.originMethod, pair.specMethod.getAnnotation(ReturnType.class)),
                            parameterTypeSpecs(pair.originMethod.getParameters(),
                                    pair.specMethod.getAnnotationsByType(Parameter.class),
                                    pair.specMethod.getAnnotationsByType(ParameterName.class))
                    );
                }

                // The same cStructClassName, originClassName and utilsClassName are passed for
                // every method, so all entry points convert `source` through this class's own
                // MAPPER.
                classBuilder.addMethod(createMethodSpec(methodSpec, cStructClassName, originClassName, utilsClassName));
            });

            // The bridge class is written only after every method is added; an IOException from
            // any earlier writeTo skips the remaining files and turns into one compiler error.
            JavaFile.builder(packageName, classBuilder.build()).build().writeTo(environment.processingEnv.getFiler());
        } catch (IOException e) {
            environment.processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Failed to generate Java file: " + e.getMessage());
        }
    }

    private com.squareup.javapoet.MethodSpec createMethodSpec(MethodSpec methodSpec,
                                        ClassName cStructClassName, ClassName originClassName, ClassName utilsClassName) {
        // Get the original method name
        ExecutableElement originalMethod = methodSpec.originalMethod();
        String originMethodName = originalMethod.getSimpleName().toString();

        // Create C method name, using the class names and the method name
        StringBuilder cMethodNameBuilder = new StringBuilder("dxfg_");
        List<String> classNames = originClassName.simpleNames();
        for (int i = 0; i < classNames.size(); i++) {
            if (i > 0) {
                cMethodNameBuilder.append("_");
            }
            cMethodNameBuilder.append(classNames.get(i));
        }
        cMethodNameBuilder.append('_').append(originMethodName);

        String cMethodName = cMethodNameBuilder.toString();
        ReturnTypeSpec returnTypeSpec = methodSpec.returnType();

        // Every C function gets the isolate thread pointer as its first argument, matching the
        // IsolateThread parameter added to the Java entry point.
        CHeader.CFunctionBuilder cFunctionBuilder = cHeader
                .addFunction(cMethodName, returnTypeSpec.cType())
                .addParameter("graal_isolatethread_t*", "thread");

        // The exported name equals the C header name, and the exception handler class depends on
        // the return type: a -1 handler for primitives and void, a null-word handler otherwise.
        com.squareup.javapoet.MethodSpec.Builder methodBuilder = com.squareup.javapoet.MethodSpec.methodBuilder(cMethodName)
                .addAnnotation(AnnotationSpec.builder(cEntryPoint)
                        .addMember("name", "$S", cMethodName)
                        .addMember("exceptionHandler", "$T.class", returnTypeSpec.exceptionHandler())
                        .build()
                )
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(returnTypeSpec.type())
                .addParameter(isolateThread, "ignoredThread");

        // Only instance methods need a receiver; it arrives as a pointer to this class's C struct
        // and is converted back to the Java object in the call below.
        if (!originalMethod.getModifiers().contains(Modifier.STATIC)) {
            methodBuilder.addParameter(cStructClassName, "source");
            cFunctionBuilder.addParameter(cStructName + "*", "source");
        }

        // Add parameters
        for (ParameterTypeSpec parameterTypeSpec : methodSpec.parameterTypeSpecs()) {
            // Java and C parameters are added in the same loop, so their positions always line up.
            methodBuilder.addParameter(parameterTypeSpec.type(), parameterTypeSpec.name());
            cFunctionBuilder.addParameter(parameterTypeSpec.cType(), parameterTypeSpec.name());
        }

        // Declare the result variable for non-void methods
        StringBuilder resultStatementBuilder = new StringBuilder();
        List<Object> resultStatementParameters = new ArrayList<>();
        // The result variable is declared and cast with the raw type, so a resolved return type
        // such as List<String> becomes List; void methods get no variable.
        if (originalMethod.getReturnType().getKind() != TypeKind.VOID) {
            resultStatementBuilder.append("$T result = ($T) ");
            resultStatementParameters.add(getRawType(returnTypeSpec.originalType()));
            resultStatementParameters.add(getRawType(returnTypeSpec.originalType()));
        }

        // Create execute for the origin method
        if (originalMethod.getModifiers().contains(Modifier.STATIC)) {
            // Static methods are called on the origin class directly; instance methods are called
            // on the object that MAPPER.toJava returns for `source`.
            resultStatementBuilder.append("$T.$L(");
            resultStatementParameters.add(originClassName);
            resultStatementParameters.add(originMethodName);
        } else {
            resultStatementBuilder.append("$T.MAPPER.toJava($N).$L(");
            resultStatementParameters.add(utilsClassName);
            resultStatementParameters.add("source");
            resultStatementParameters.add(originMethodName);
        }

        // Fill parameters for origin method
        for (int i = 0; i < methodSpec.parameterTypeSpecs().size(); i++) {
            // Each parameter's template consumes its own argument list in order. For example,
            // "$T.MAPPER.toJava($N)" takes the utils class and then the parameter name, so the
            // template and its list must always stay paired.
            resultStatementBuilder.append(methodSpec.parameterTypeSpecs().get(i).mapperCodeTemplateToJava());
            resultStatementParameters.addAll(methodSpec.parameterTypeSpecs().get(i).parameters());
            if (i < methodSpec.parameterTypeSpecs().size() - 1) {
                resultStatementBuilder.append(", ");
            }
        }
        resultStatementBuilder.append(')');

        // Return statement
        StringBuilder returnStatementBuilder = new StringBuilder();
        List<Object> returnStatementParameters = new ArrayList<>();
        // A void method's C return is EXECUTE_SUCCESSFULLY from the -1 handler class, matching the
        // int32_t declared for void.
        if (originalMethod.getReturnType().getKind() == TypeKind.VOID) {
            returnStatementBuilder.append("return $T.EXECUTE_SUCCESSFULLY");
            returnStatementParameters.add(exceptionHandlerReturnMinusOne);
        } else {
            returnStatementBuilder.append("return ");
            // The template's arguments come first and "result" is added last, so the final $N of
            // any return template must stand for the result.
            returnStatementBuilder.append(returnTypeSpec.mapperCodeTemplate());
            // Fix boolean type (for C there are no boolean type)
            if (originalMethod.getReturnType().getKind() == TypeKind.BOOLEAN) {
                // This is appended after the template whenever the Java method returns boolean,
                // even with a ReturnType annotation; with the default "$N" it gives "return result
                // ? 1 : 0".
                returnStatementBuilder.append(" ? 1 : 0");
            }
            returnStatementParameters.addAll(returnTypeSpec.parameters());
            returnStatementParameters.add("result");
        }

        // Build method
        CodeBlock.Builder statementBlock = CodeBlock.builder()
                .addStatement(resultStatementBuilder.toString(), resultStatementParameters.toArray())
                .addStatement(returnStatementBuilder.toString(), returnStatementParameters.toArray());
        return methodBuilder.addCode(statementBlock.build()).build();
    }

    /**
     * Strips type arguments from a parameterized type, so List<String> becomes List; every other
     * TypeName comes back unchanged.
     */
    public static TypeName getRawType(TypeName typeName) {
        if (typeName instanceof ParameterizedTypeName) {
            return ((ParameterizedTypeName) typeName).rawType;
        }
        return typeName;
    }

    /**
     * Annotations are matched to parameters by order(), the zero-based position. The first
     * annotation with a matching order wins, duplicates are ignored, and a position with no
     * annotation gets null and its default mapping.
     */
    public List<ParameterTypeSpec> parameterTypeSpecs(List<? extends VariableElement> originParameters,
                                                      Parameter[] specParameters, ParameterName[] parameterNames) {
        List<ParameterTypeSpec> parameterTypeSpecs = new ArrayList<>(originParameters.size());
        for (int i = 0; i < originParameters.size(); i++) {
            int finalI = i;
            parameterTypeSpecs.add(
                    parameterTypeSpec(
                            originParameters.get(finalI),
                            Arrays.stream(specParameters).filter(p -> p.order() == finalI).findFirst().orElse(null),
                            Arrays.stream(parameterNames).filter(p -> p.order() == finalI).findFirst().orElse(null)
                    )
            );
        }
        return parameterTypeSpecs;
    }

    /**
     * Priority is ParameterName, then Parameter.cName, then the Java parameter name; null or empty
     * annotation values leave the earlier choice in place.
     */
    private static String getName(VariableElement originParameter, Parameter parSpec, ParameterName parameterName) {
        String result;

        // Default name
        result = originParameter.getSimpleName().toString();

        // Naming from parameter annotation
        if ((parSpec != null) && (parSpec.cName() != null) && (!parSpec.cName().isEmpty())) {
            result = parSpec.cName();
        }

        // Naming from parameterName annotation
        if ((parameterName != null) && (parameterName.value() != null) && (!parameterName.value().isEmpty())) {
            result = parameterName.value();
        }

        return result;
    }

    private ParameterTypeSpec parameterTypeSpec(VariableElement originParameter, Parameter parSpec,
                                                ParameterName parameterName)
    {
        TypeName typeName;
        String cType;
        String mapperCodeTemplateToJava;
        List<Object> parameters = new ArrayList<>();
        String name = getName(originParameter, parSpec, parameterName);

        // Without a Parameter annotation, primitives pass through unchanged. Their C type is
        // int32_t for int and boolean, int64_t for long, and the Java keyword for other
        // primitives, so double stays "double".
        if (parSpec == null) {
            if (originParameter.asType().getKind().isPrimitive()) {
                typeName = TypeName.get(originParameter.asType());
                cType = switch (originParameter.asType().getKind()) {
                    case INT, BOOLEAN -> "int32_t";
                    case LONG -> "int64_t";
                    default -> typeName.toString();
                };
                mapperCodeTemplateToJava = "$N";
                parameters.add(name);
            } else {
                // A non-primitive parameter must have its own bridge; it travels as a pointer to
                // that bridge's struct and is converted with that bridge's utils MAPPER, not this
                // class's.
                BridgeClass bridge = environment.getBridgeByParameter(originClazz, originParameter);
                typeName = bridge.cStructClassName;
                cType = bridge.cStructName + "*";
                mapperCodeTemplateToJava = "$T.MAPPER.toJava($N)";
                parameters.add(bridge.utilsClassName);
                parameters.add(name);
            }
        } else {
            // With a Parameter annotation, the annotation supplies the Java type, the C type and
            // the template. The mapper parameter types come first and the name last, so the
            // template's last placeholder must be the name.
            typeName = getTypeName(parSpec::value);
            cType = parSpec.cTypeName();
            mapperCodeTemplateToJava = parSpec.mapperCodeTemplateToJava();
            parameters.addAll(environment.getMapperParameterTypes(parSpec::mapperParameters));
            parameters.add(name);
        }

        return new ParameterTypeSpec(name, typeName, cType, parameters, mapperCodeTemplateToJava);
    }

    public ReturnTypeSpec returnTypeSpec(TypeElement enclosingClass, ExecutableElement originalMethod, ReturnType annotation) {
        // The return type is resolved against the enclosing class first, so a type variable
        // declared by a generic supertype is mapped as its concrete type.
        TypeMirror typeMirror = environment.resolveGenericType(enclosingClass, originalMethod, originalMethod.getReturnType());

        if (annotation == null) {
            TypeKind kind = typeMirror.getKind();
            // Boolean and void both become Java int and C int32_t with the -1 handler; the return
            // statement then returns 0 or 1 for booleans and EXECUTE_SUCCESSFULLY for void.
            if (kind == TypeKind.BOOLEAN || kind == TypeKind.VOID) {
                // For both Java boolean and void types, use int for C
                return new ReturnTypeSpec(TypeName.get(typeMirror), TypeName.INT, "int32_t",
                        exceptionHandlerReturnMinusOne, "$N",
                        Collections.emptyList());
            } else if (kind.isPrimitive()) {
                // Other primitives keep their Java type; only long gets a fixed C name (int64_t),
                // while the others use the Java keyword, for example "double".
                return new ReturnTypeSpec(TypeName.get(typeMirror), TypeName.get(typeMirror),
                        kind == TypeKind.LONG ? "int64_t" : TypeName.get(typeMirror).toString(),
                        exceptionHandlerReturnMinusOne, "$N",
                        Collections.emptyList());
            } else if (environment.processingEnv.getTypeUtils().isSameType(typeMirror, environment.processingEnv.getElementUtils().getTypeElement("java.lang.String").asType())) {
                // A String return becomes a CCharPointer declared as const char*, produced by
                // NativeUtils.MAPPER_STRING.toNative, with the null-word handler.
                return new ReturnTypeSpec(TypeName.get(typeMirror), cCharPointer, "const char*",
                        exceptionHandlerReturnNullWord, "$T.MAPPER_STRING.toNative($N)",
                        Collections.singletonList(nativeUtils));
            } else {
                // Any other object type needs a bridge registered for this method's return and is
                // returned as a pointer to that bridge's struct, converted by its utils MAPPER.
                BridgeClass bridge = environment.getBridgeByReturn(enclosingClass, originalMethod);
                return new ReturnTypeSpec(TypeName.get(typeMirror), bridge.cStructClassName,
                        bridge.cStructName + "*", exceptionHandlerReturnNullWord,
                        "$T.MAPPER.toNative($N)", Collections.singletonList(bridge.utilsClassName));
            }
        }

        // The annotation fully replaces the entry point's Java type, C type and template, while
        // the resolved type is still kept as originalType for the result variable.
        TypeName typeName = getTypeName(annotation::value);
        String mapperCodeTemplate = annotation.mapperCodeTemplate();
        String cType = annotation.cTypeName();

        // As without the annotation, a primitive type gets the -1 exception handler and any other
        // type the null-word one.
        return new ReturnTypeSpec(TypeName.get(typeMirror), typeName, cType,
                typeName.isPrimitive() ? exceptionHandlerReturnMinusOne : exceptionHandlerReturnNullWord,
                mapperCodeTemplate, environment.getMapperParameterTypes(annotation::mapperParameters));
    }

    /**
     * `parameters` holds the template arguments in placeholder order, and `name` is used for both
     * the Java and the C parameter.
     */
    private record ParameterTypeSpec(String name, TypeName type, String cType,
                                     List<Object> parameters, String mapperCodeTemplateToJava) {}

    /**
     * Because this record is named MethodSpec, JavaPoet's MethodSpec has to be written fully
     * qualified throughout the class.
     */
    private record MethodSpec(ExecutableElement originalMethod, ReturnTypeSpec returnType, List<ParameterTypeSpec> parameterTypeSpecs) {}

    /**
     * originalType declares and casts the result variable, type is the entry point's Java return
     * type, and parameters precede "result" when filling mapperCodeTemplate.
     */
    private record ReturnTypeSpec(TypeName originalType, TypeName type, String cType, ClassName exceptionHandler,
                                  String mapperCodeTemplate, List<TypeName> parameters) {}

}
