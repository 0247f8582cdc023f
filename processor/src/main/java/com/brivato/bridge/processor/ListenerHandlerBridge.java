/*
 * Generates the native bridge that lets C code implement a Java listener interface with C function
 * pointers, and writes the matching declarations into a shared C header. of reads the
 * ListenerHandler annotation, and codeGenerate then writes a struct handle interface, a mapper, a
 * Utils class holding one shared MAPPER, one function-pointer interface per listener method, and a
 * bridge class. The bridge class has a C entry point that wraps the supplied pointers and a user
 * data pointer in an anonymous listener and hands it back as a native handle. For each value,
 * parameterTypeSpecs, parameterTypeSpec and returnTypeSpec choose the Java native type, the C type
 * and the conversion templates. codeGenerate pastes those choices into both the Java code and
 * cHeader, so the two sides stay in step.
 */
package com.brivato.bridge.processor;

import com.brivato.bridge.annotations.ListenerHandler;
import com.brivato.bridge.annotations.ListenerParameter;
import com.brivato.bridge.annotations.ListenerReturnType;
import com.brivato.bridge.annotations.ParameterName;
import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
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
import java.util.stream.Collectors;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

public class ListenerHandlerBridge extends BridgeClass {

    /**
     * The annotation's value names the listener interface (the origin) and cStruct names the C
     * struct. The annotated element becomes the specification class, whose methods may carry
     * ListenerReturnType, ListenerParameter and ParameterName.
     */
    static ListenerHandlerBridge of(Environment environment, TypeElement element, CHeader cHeader) {
        ListenerHandler handler = element.getAnnotation(ListenerHandler.class);
        TypeElement originClazz = environment.getClassElement(Environment.getTypeMirror(handler::value));
        return new ListenerHandlerBridge(environment, originClazz, element, handler.cStruct(), cHeader);
    }

    private ListenerHandlerBridge(Environment environment, TypeElement originClazz, TypeElement specificationClazz, String cStructName, CHeader cHeader) {
        super(environment, originClazz, specificationClazz, cStructName, cHeader);
    }

    @Override
    public void codeGenerate() {
        try {
            // Shared by every generated type here, so all of them resolve the same header through
            // the bridge's nested Directives class.
            AnnotationSpec directivesAnnotation = AnnotationSpec.builder(Environment.cContext)
                .addMember("value", "$T.Directives.class", bridgeClassName)
                .build();
            // The struct handle interface is parameterized with the listener type, and its C name
            // is declared in the header as a typedef struct right after it is written.
            JavaFile.builder(packageName,
                TypeSpec.interfaceBuilder(cStructClassName)
                    .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                    .addSuperinterface(ParameterizedTypeName.get(Environment.javaObjectHandler, originClassName))
                    .addAnnotation(directivesAnnotation)
                    .addAnnotation(AnnotationSpec.builder(Environment.cStruct)
                        .addMember("value", "$S", cStructName)
                        .build()
                    )
                    .build()
            ).build().writeTo(environment.processingEnv.getFiler());
            cHeader.addTypeDefStruct(this.cStructName);

            // The mapper subclass only overrides getSizeJavaObjectHandler, returning the SizeOf of
            // the struct interface written just above.
            JavaFile.builder(packageName,
                TypeSpec.classBuilder(mapperClassName)
                    .addModifiers(Modifier.PUBLIC)
                    .superclass(Environment.javaObjectHandlerMapper)
                    .addMethod(com.squareup.javapoet.MethodSpec.methodBuilder("getSizeJavaObjectHandler")
                        .addAnnotation(Override.class)
                        .addModifiers(Modifier.PROTECTED)
                        .returns(int.class)
                        .addStatement("return $T.get($T.class)", Environment.sizeOf, cStructClassName)
                        .build()
                    ).build()
            ).build().writeTo(environment.processingEnv.getFiler());

            // The single MAPPER instance is what the entry point below uses, and what other
            // bridges' templates such as "$T.MAPPER.toNative($N)" reach through utilsClassName.
            JavaFile.builder(packageName,
                TypeSpec
                    .classBuilder(utilsClassName)
                    .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                    .addField(FieldSpec
                        .builder(ParameterizedTypeName.get(Environment.javaObjectHandlerMapper, originClassName, cStructClassName), "MAPPER")
                        .addModifiers(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                        .initializer("new $T()", mapperClassName)
                        .build()
                    ).build()
            ).build().writeTo(environment.processingEnv.getFiler());

            // For a nested interface Outer.Inner both the Java entry point and its C prototype are
            // named "dxfg_Outer_Inner_new".
            StringBuilder cMethodNameBuilder = new StringBuilder("dxfg_");
            List<String> classNames = originClassName.simpleNames();
            for (int i = 0; i < classNames.size(); i++) {
                if (i > 0) {
                    cMethodNameBuilder.append("_");
                }
                cMethodNameBuilder.append(classNames.get(i));
            }
            cMethodNameBuilder.append("_new");
            // Fully qualified because the nested record MethodSpec shadows the JavaPoet name. The
            // body opens "return Utils.MAPPER.toNative(new Origin() {" here, and that stays open
            // until the closing code added after the method loop.
            com.squareup.javapoet.MethodSpec.Builder listenerConstructionBuilder = com.squareup.javapoet.MethodSpec.methodBuilder(cMethodNameBuilder.toString())
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(cStructClassName)
                .addParameter(Environment.isolateThread, "ignoreThread")
                .addAnnotation(AnnotationSpec.builder(Environment.cEntryPoint)
                    .addMember("name", "$S", cMethodNameBuilder.toString())
                    .addMember("exceptionHandler", "$T.class", Environment.exceptionHandlerReturnNullWord)
                    .build()
                )
                .addCode("return $T.MAPPER.toNative(\n", utilsClassName)
                .addCode("  new $T() {\n\n", originClassName);
            // The C prototype returns a pointer to the struct and takes the thread first. One
            // function parameter per listener method is appended in the loop, and user_data comes
            // last.
            CHeader.CFunctionBuilder constructorBuilder = cHeader.addFunction(cMethodNameBuilder.toString(), cStructName + "*")
                .addParameter("graal_isolatethread_t*", "thread");

            // Collected instead of written inside the loop because writeTo throws IOException,
            // which the forEach lambda cannot throw.
            List<TypeSpec> listeners = new ArrayList<>();
            // Each pair holds an origin method and its specification method, or null when there is
            // none. With null, no annotations apply and every value takes the default conversion.
            environment.methods(originClazz, specificationClazz).forEach(pair -> {
                MethodSpec method = pair.specMethod == null
                    ? new MethodSpec(pair.originMethod, returnTypeSpec(originClazz, pair.originMethod, null), parameterTypeSpecs(pair.originMethod.getParameters(), new ListenerParameter[0], new ParameterName[0]))
                    : new MethodSpec(pair.originMethod, returnTypeSpec(originClazz, pair.originMethod, pair.specMethod.getAnnotation(ListenerReturnType.class)), parameterTypeSpecs(pair.originMethod.getParameters(), pair.specMethod.getAnnotationsByType(ListenerParameter.class), pair.specMethod.getAnnotationsByType(ParameterName.class)));
                // Uses only the innermost simple name, so method onEvent of Outer.Inner gets
                // typedef "dxfg_Inner_function_onEvent". Its parameters are thread, the converted
                // parameters and user_data, the same order as invoke below.
                CHeader.TypeDefFunctionBuilder typeDefFunctionBuilder = cHeader.addTypeDefFunction("dxfg_" + originClassName.simpleName() + "_function_" + method.originalMethod().getSimpleName(), method.returnType().cTypeName());
                typeDefFunctionBuilder.addParameter("graal_isolatethread_t*", "thread");
                for (ParameterTypeSpec paramSpec : method.parameterTypeSpecs()) {
                    typeDefFunctionBuilder.addParameter(paramSpec.cTypeName(), paramSpec.name());
                }
                typeDefFunctionBuilder.addParameter("void*", "user_data");
                // Typed by the typedef just declared. Constructor parameters follow the order of
                // environment.methods, which is also the order of the Java entry point parameters.
                constructorBuilder.addParameter("dxfg_" + originClassName.simpleName() + "_function_" + method.originalMethod().getSimpleName(), " function_" + method.originalMethod().getSimpleName());

                String capitalizeOriginalMethodName = capitalize(method.originalMethod().getSimpleName().toString());
                // For origin Listener and method onEvent this is DxfgListenerFunctionOnEvent. The
                // CTypedef annotation ties it to dxfg_Listener_function_onEvent.
                ClassName listenerInterfaceName = ClassName.get(this.packageName, "Dxfg" + originClassName.simpleName() + "Function" + capitalizeOriginalMethodName);
                String listenerTypedefName = "dxfg_" + originClassName.simpleName() + "_function_" + method.originalMethod().getSimpleName().toString();
                // invoke mirrors the C typedef: the isolate thread, each parameter's native type,
                // then userData. Its return is the native return type, which is int for void and
                // boolean.
                com.squareup.javapoet.MethodSpec.Builder methodBuilder = com.squareup.javapoet.MethodSpec.methodBuilder("invoke")
                    .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                    .addAnnotation(Environment.invokeCFunctionPointer)
                    .addParameter(Environment.isolateThread, "thread");

                for (ParameterTypeSpec paramSpec : method.parameterTypeSpecs()) {
                    methodBuilder.addParameter(paramSpec.type(), paramSpec.name());
                }

                methodBuilder.addParameter(Environment.voidPointer, "userData");
                methodBuilder.returns(method.returnType().type());

                TypeSpec listenerInterface = TypeSpec.interfaceBuilder(listenerInterfaceName)
                    .addModifiers(Modifier.PUBLIC)
                    .addAnnotation(directivesAnnotation)
                    .addAnnotation(AnnotationSpec.builder(Environment.cTypedef)
                        .addMember("name", "$S", listenerTypedefName)
                        .build()
                    )
                    .addSuperinterface(Environment.cFunctionPointer)
                    .addMethod(methodBuilder.build())
                    .build();
                listeners.add(listenerInterface);
                // Placed in the same position as the C constructor parameter, so the Java and C
                // signatures line up.
                listenerConstructionBuilder.addParameter(listenerInterfaceName, "function" + capitalizeOriginalMethodName);
                listenerConstructionBuilder.addCode("    @$T\n", Override.class);
                // Uses the erased original types, so the method overrides the raw listener method.
                listenerConstructionBuilder.addCode("    public $T $L($L)", method.returnType().originalType(), method.originalMethod().getSimpleName(), method.parameterTypeSpecs().stream().map(p -> String.format("final %s %s", p.originalType(), p.name())).collect(Collectors.joining(", ")));
                listenerConstructionBuilder.addCode(" {\n");
                // For a bridged parameter event this emits "<struct> eventNative =
                // <Utils>.MAPPER.toNative(event);". The name is always the last template argument
                // and fills the final $N.
                for (ParameterTypeSpec parameterTypeSpec : method.parameterTypeSpecs()) {
                    listenerConstructionBuilder.addCode("      $T $L = ", parameterTypeSpec.type(), parameterTypeSpec.name() + "Native");
                    listenerConstructionBuilder.addCode(parameterTypeSpec.codeTemplateToNative() + ";\n", parameterTypeSpec.toNativeParameters().toArray());
                }

                String functionName = "function" + capitalizeOriginalMethodName;
                // A non-void method keeps the value of invoke as "returnNative" and returns it,
                // converted back, once the arguments are released. A void method discards it.
                boolean returnsValue = method.originalMethod().getReturnType().getKind() != TypeKind.VOID;
                if (returnsValue) {
                    listenerConstructionBuilder.addCode("      $T returnNative = $L.invoke(\n", method.returnType().type(), functionName);
                } else {
                    listenerConstructionBuilder.addCode("      $L.invoke(\n", functionName);
                }
                // The callback receives the isolate thread current at call time, not the thread
                // given to the entry point. userData is the entry point's own parameter, captured
                // by the anonymous class.
                listenerConstructionBuilder.addCode("          $T.getCurrentThread(),\n", Environment.currentIsolate);
                for (ParameterTypeSpec parameterTypeSpec : method.parameterTypeSpecs()) {
                    listenerConstructionBuilder.addCode("          $L,\n", parameterTypeSpec.name() + "Native");
                }
                listenerConstructionBuilder.addCode("          userData\n");
                listenerConstructionBuilder.addCode("      );\n");

                // Runs after invoke, so the native copies stay valid while C uses them. Primitives
                // have an empty release template and are skipped.
                for (ParameterTypeSpec parameterTypeSpec : method.parameterTypeSpecs()) {
                    if (parameterTypeSpec.codeTemplateRelease().isEmpty()) continue;
                    List<Object> releaseParameters = new ArrayList<>(parameterTypeSpec.releaseParameters());
                    // The native local is appended last to fill the template's final $N, e.g.
                    // "<Utils>.MAPPER.release(eventNative)".
                    releaseParameters.add(parameterTypeSpec.name() + "Native");
                    listenerConstructionBuilder.addCode("      " + parameterTypeSpec.codeTemplateRelease() + ";\n", releaseParameters.toArray());
                }
                // For boolean this emits "return returnNative != 0;". For String it emits "return
                // CTypeConversion.toJavaString(returnNative);".
                if (returnsValue) {
                    List<Object> toJavaParameters = new ArrayList<>(method.returnType().toJavaParameters());
                    toJavaParameters.add("returnNative");
                    listenerConstructionBuilder.addCode("      return " + method.returnType().codeTemplateToJava() + ";\n", toJavaParameters.toArray());
                }

                listenerConstructionBuilder.addCode("    }\n\n");
            });
            // Added after every function parameter so the C prototype ends with user_data,
            // matching the Java entry point, where userData is also added last, below.
            constructorBuilder.addParameter("void*", "user_data");

            // Written after the loop because they sit outside the lambda and writeTo may throw.
            for (TypeSpec listener : listeners) {
                JavaFile.builder(packageName, listener).build().writeTo(environment.processingEnv.getFiler());
            }

            // Closes the anonymous class opened above and the toNative call wrapping it.
            listenerConstructionBuilder.addCode("});\n")
                .addParameter(Environment.voidPointer, "userData");

            // The nested Directives class reports one header: the quoted absolute path of
            // cHeader.headerPath resolved against the project.path system property. That property
            // is read when the generated method runs.
            TypeSpec.Builder classBuilder = TypeSpec.classBuilder(bridgeClassName)
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(directivesAnnotation)
                .addType(TypeSpec.classBuilder("Directives")
                    .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                    .addSuperinterface(Environment.cContext.nestedClass("Directives"))
                    .addMethod(com.squareup.javapoet.MethodSpec.methodBuilder("getHeaderFiles")
                        .addAnnotation(Override.class)
                        .addModifiers(Modifier.PUBLIC)
                        .returns(ParameterizedTypeName.get(List.class, String.class))
                        .addStatement("return $T.singletonList(\"\\\"\" + $T.of($T.getProperty(\"project.path\"), \"" + cHeader.headerPath + "\").toAbsolutePath() + \"\\\"\")",
                            Collections.class, Path.class, System.class)
                        .build()).build())
                .addMethod(listenerConstructionBuilder.build());

            // Written last, after every type its entry point refers to.
            JavaFile.builder(packageName, classBuilder.build())
                .build().writeTo(environment.processingEnv.getFiler());
        } catch (IOException e) {
            // Reported as a compile error. Files and header entries produced before the failure
            // remain, and nothing after it is generated.
            environment.processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Failed to generate Java file: " + e.getMessage());
        }
    }


    /**
     * "onEvent" becomes "OnEvent". An empty string makes substring throw.
     */
    private String capitalize(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * For parameter index i, the first ListenerParameter and the first ParameterName whose order
     * equals i apply. Any index with no match gets null and therefore default handling, and
     * annotations with out-of-range orders are ignored.
     */
    public List<ParameterTypeSpec> parameterTypeSpecs(List<? extends VariableElement> originParameters, ListenerParameter[] specParameters, ParameterName[] parameterNames) {
        List<ParameterTypeSpec> parameterTypeSpecs = new ArrayList<>(originParameters.size());
        for (int i = 0; i < originParameters.size(); i++) {
            int finalI = i;
            parameterTypeSpecs.add(parameterTypeSpec(originParameters.get(finalI), Arrays.stream(specParameters).filter(p -> p.order() == finalI).findFirst().orElse(null), Arrays.stream(parameterNames).filter(p -> p.order() == finalI).findFirst().orElse(null)));
        }
        return parameterTypeSpecs;
    }

    /**
     * A ParameterName value overrides a ListenerParameter cName, which overrides the declared
     * name, and empty strings count as absent. With declared name e, cName "event" and
     * ParameterName "ev", the result is "ev".
     */
    private static String getName(VariableElement originParameter, ListenerParameter parSpec, ParameterName parameterName) {
        String result = originParameter.getSimpleName().toString();
        if (parSpec != null && parSpec.cName() != null && !parSpec.cName().isEmpty()) {
            result = parSpec.cName();
        }
        if (parameterName != null && parameterName.value() != null && !parameterName.value().isEmpty()) {
            result = parameterName.value();
        }
        return result;
    }

    /**
     * Builds one parameter's Java native type, its C type, and the templates with their arguments
     * for conversion into native form and for release afterwards.
     */
    private ParameterTypeSpec parameterTypeSpec(VariableElement originParameter, ListenerParameter parSpec, ParameterName parameterName) {
        TypeName typeName;
        List<Object> releaseParameters = new ArrayList<>();
        List<Object> toNativeParameters = new ArrayList<>();
        String name = getName(originParameter, parSpec, parameterName);

        String codeTemplateToNative;
        String codeTemplateRelease;
        String cTypeName;

        // Without a ListenerParameter, the parameter's kind alone decides the mapping.
        if (parSpec == null) {
            if (originParameter.asType().getKind().isPrimitive()) {
                typeName = TypeName.get(originParameter.asType());
                // Primitives pass through unchanged, so the template is the name alone and nothing
                // is released.
                codeTemplateToNative = "$N";
                codeTemplateRelease = "";
                switch (originParameter.asType().getKind()) {
                    case INT:
                    case BOOLEAN:
                        cTypeName = "int32_t";
                        break;
                    case LONG:
                        cTypeName = "int64_t";
                        break;
                    case FLOAT:
                        cTypeName = "float";
                        break;
                    case DOUBLE:
                        cTypeName = "double";
                        break;
                    // Reached for byte, short and char, which have no C mapping here.
                    default:
                        throw new IllegalArgumentException("Unknown primitive type: " + typeName);
                }

                toNativeParameters.add(name);
            } else {
                // A non-primitive parameter needs a registered bridge. Its struct pointer is the
                // native type, and its Utils.MAPPER converts and releases the value.
                BridgeClass bridge = environment.getBridgeByParameter(originClazz, originParameter);
                typeName = bridge.cStructClassName;
                codeTemplateToNative = "$T.MAPPER.toNative($N)";
                codeTemplateRelease = "$T.MAPPER.release($N)";

                cTypeName = bridge.cStructName + "*";

                toNativeParameters.add(bridge.utilsClassName);
                toNativeParameters.add(name);

                // Release gets only the Utils class here; the native local name is appended when
                // the release code is emitted.
                releaseParameters.add(bridge.utilsClassName);
            }
        } else {
            // With a ListenerParameter, the annotation supplies the type, the templates and the C
            // type. The mapper parameter types it lists come before the name, matching the
            // template's argument order.
            typeName = Environment.getTypeName(parSpec::value);
            codeTemplateToNative = parSpec.codeTemplateToNative();
            codeTemplateRelease = parSpec.codeTemplateToRelease();
            cTypeName = parSpec.cTypeName();
            toNativeParameters.addAll(environment.getMapperParameterTypes(parSpec::toNativeParameters));
            toNativeParameters.add(name);

            releaseParameters.addAll(environment.getMapperParameterTypes(parSpec::releaseParameters));
        }

        // originalType is the erased declared type and is used for the overriding method's
        // signature.
        return new ParameterTypeSpec(name, TypeName.get(environment.processingEnv.getTypeUtils().erasure(originParameter.asType())), typeName, releaseParameters, toNativeParameters, codeTemplateToNative, codeTemplateRelease, cTypeName);
    }

    /**
     * Gives the original type, the native type returned by invoke, the C return type, and the
     * template turning the native value back into Java.
     */
    public ReturnTypeSpec returnTypeSpec(TypeElement enclosingClass, ExecutableElement method, ListenerReturnType annotation) {
        // Erased, as the parameters are, so that the override of the raw listener type compiles.
        TypeMirror typeMirror = environment.processingEnv.getTypeUtils().erasure(method.getReturnType());
        if (annotation != null) {
            // The annotation names no C type and no conversion, so the value of invoke is
            // returned as it is and the typedef returns void.
            TypeName typeName = Environment.getTypeName(annotation::value);
            return new ReturnTypeSpec(TypeName.get(typeMirror), typeName, "void", "$N", List.of());
        }

        TypeKind kind = typeMirror.getKind();
        // With no annotation, boolean and void both map to int in the Java invoke method. C
        // returns int32_t for boolean, 0 being false, and nothing for void.
        if (kind == TypeKind.BOOLEAN || kind == TypeKind.VOID) {
            return new ReturnTypeSpec(TypeName.get(typeMirror), TypeName.INT, kind == TypeKind.VOID ? "void" : "int32_t", "$N != 0", List.of());
        }

        // The C type is "int64_t" for long and the JavaPoet name otherwise, e.g. "double" for
        // double and "int" for int.
        if (kind.isPrimitive()) {
            return new ReturnTypeSpec(TypeName.get(typeMirror), TypeName.get(typeMirror),
                kind == TypeKind.LONG ? "int64_t" : TypeName.get(typeMirror).toString(), "$N", List.of());
        }

        // A String return maps to a C char pointer, copied into a Java string. Any other object
        // type needs a bridge registered for this method's return.
        if (environment.processingEnv.getTypeUtils().isSameType(typeMirror, environment.processingEnv.getElementUtils().getTypeElement("java.lang.String").asType())) {
            // The native side is a CCharPointer, turned into a Java String by
            // CTypeConversion.toJavaString.
            return new ReturnTypeSpec(TypeName.get(typeMirror), Environment.cCharPointer, "const char*", "$T.toJavaString($N)", List.of(Environment.cTypeConversion));
        }

        // Any other object type is converted back through the bridge registered for this method's
        // return, using its Utils.MAPPER.toJava.
        BridgeClass bridge = environment.getBridgeByReturn(enclosingClass, method);

        return new ReturnTypeSpec(TypeName.get(typeMirror), bridge.cStructClassName, bridge.cStructName + "*", "$T.MAPPER.toJava($N)", List.of(bridge.utilsClassName));

    }

    /**
     * toJavaParameters come before the "returnNative" argument that codeGenerate appends for the
     * final $N.
     */
    private record ReturnTypeSpec(TypeName originalType, TypeName type, String cTypeName, String codeTemplateToJava, List<Object> toJavaParameters) {
    }

    /**
     * Templates are JavaPoet format strings whose final $N is filled by the parameter name
     * (toNative) or by name + "Native" (release), appended after the listed arguments.
     */
    public record ParameterTypeSpec(String name, TypeName originalType, TypeName type, List<Object> releaseParameters,
                               List<Object> toNativeParameters, String codeTemplateToNative, String codeTemplateRelease, String cTypeName) {
    }

    /**
     * Named like JavaPoet's MethodSpec, which is why JavaPoet's builder is always written out in
     * full in this class.
     */
    public record MethodSpec(ExecutableElement originalMethod, ReturnTypeSpec returnType, List<ParameterTypeSpec> parameterTypeSpecs) {
    }
}
