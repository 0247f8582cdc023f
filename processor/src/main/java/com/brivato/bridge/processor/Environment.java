/*
 * Shared state and helpers for the processor. They cover a registry of bridges keyed by origin
 * class name, and lookup of the bridge for a parameter or return type after resolving type
 * variables. They also pair an origin class's public methods with their counterparts in a
 * specification class, read class values out of annotations and rewrite a header file's generated
 * section. Bridges register themselves when constructed and look each other up later through
 * getBridgeByParameter and getBridgeByReturn, so registration must come before those lookups. File
 * locations are found relative to the compiler's class output directory.
 */
package com.brivato.bridge.processor;

import com.brivato.bridge.annotations.Ignore;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.type.MirroredTypesException;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

public class Environment {

    /**
     * Names of GraalVM native-image and SDK types that generated code refers to.
     * ClassName.bestGuess splits package from class at the first segment starting with an
     * uppercase letter, so nothing is loaded.
     */
    public static final ClassName cContext = ClassName.bestGuess("org.graalvm.nativeimage.c.CContext");
    public static final ClassName cEntryPoint = ClassName.bestGuess("org.graalvm.nativeimage.c.function.CEntryPoint");
    public static final ClassName cFunctionPointer = ClassName.bestGuess("org.graalvm.nativeimage.c.function.CFunctionPointer");
    public static final ClassName invokeCFunctionPointer = ClassName.bestGuess("org.graalvm.nativeimage.c.function.InvokeCFunctionPointer");
    public static final ClassName cStruct = ClassName.bestGuess("org.graalvm.nativeimage.c.struct.CStruct");
    public static final ClassName sizeOf = ClassName.bestGuess("org.graalvm.nativeimage.c.struct.SizeOf");
    public static final ClassName cTypedef = ClassName.bestGuess("org.graalvm.nativeimage.c.type.CTypedef");
    public static final ClassName cCharPointer = ClassName.bestGuess("org.graalvm.nativeimage.c.type.CCharPointer");
    public static final ClassName cTypeConversion = ClassName.bestGuess("org.graalvm.nativeimage.c.type.CTypeConversion");
    public static final ClassName voidPointer = ClassName.bestGuess("org.graalvm.nativeimage.c.type.VoidPointer");
    public static final ClassName isolateThread = ClassName.bestGuess("org.graalvm.nativeimage.IsolateThread");
    public static final ClassName currentIsolate = ClassName.bestGuess("org.graalvm.nativeimage.CurrentIsolate");
    public static final ClassName javaObjectHandler = ClassName.bestGuess("com.brivato.sdk.javac.JavaObjectHandler");
    public static final ClassName nativeUtils = ClassName.bestGuess("com.brivato.sdk.NativeUtils");
    public static final ClassName javaObjectHandlerMapper = ClassName.bestGuess("com.brivato.sdk.mappers.JavaObjectHandlerMapper");
    public static final ClassName exceptionHandlerReturnNullWord = ClassName.bestGuess("com.brivato.sdk.exception.ExceptionHandlerReturnNullWord");
    public static final ClassName exceptionHandlerReturnMinusOne = ClassName.bestGuess("com.brivato.sdk.exception.ExceptionHandlerReturnMinusOne");

    /**
     * Keyed by the qualified name passed to register; lookups use the string form of a
     * TypeElement.
     */
    private final Map<String, BridgeClass> bridges = new HashMap<>();
    public final ProcessingEnvironment processingEnv;

    public Environment(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
    }

    /**
     * enclosingClass may be a subclass of the method's declarer, as in getBridgeByReturn: type
     * variables of the declarer resolve to the type arguments the subclass supplies.
     */
    public BridgeClass getBridgeByParameter(TypeElement enclosingClass, VariableElement originParameter) {
        // The parameter's enclosing element is cast to its method, and in the message that
        // method's enclosing element is cast to its type, so the parameter must belong to a method
        // declared in a class.
        final TypeMirror type = resolveGenericType(
                enclosingClass,
                (ExecutableElement) originParameter.getEnclosingElement(),
                originParameter.asType()
        );

        TypeElement classElement = getClassElement(type);
        // A type with no element, such as a primitive, gives a null element and so the same error
        // as an unregistered class.
        BridgeClass bridgeClass = classElement == null ? null : bridges.get(classElement.toString());
        if (bridgeClass == null) {
            // The message shows the declared type before resolution, so a type variable appears
            // under its own name.
            String msg = "No bridge found for class: " + originParameter.asType()
                    + ". Parameter '" + originParameter.getSimpleName()
                    + "' in method " + ((TypeElement) originParameter.getEnclosingElement().getEnclosingElement()).getQualifiedName() + "#" + originParameter.getEnclosingElement().getSimpleName();
            throw new IllegalStateException(msg);
        }
        return bridgeClass;
    }

    public BridgeClass getBridgeByReturn(TypeElement enclosingClass, ExecutableElement method) {
        // Same lookup as getBridgeByParameter but for the return type; a void or primitive return
        // has no element and ends in the exception.
        TypeMirror returnType = resolveGenericType(enclosingClass, method, method.getReturnType());
        TypeElement classElement = getClassElement(returnType);
        BridgeClass bridgeClass = classElement == null ? null : bridges.get(classElement.toString());
        if (bridgeClass == null) {
            String msg = "No bridge found for class: " + returnType
                    + ". Return method " + ((TypeElement) method.getEnclosingElement()).getQualifiedName() + "#" + method.getSimpleName();
            throw new IllegalStateException(msg);
        }
        return bridgeClass;
    }

    public TypeMirror resolveGenericType(TypeElement clazz, ExecutableElement method, TypeMirror type) {
        // Only a bare type variable is resolved; a generic type such as List<T> is returned
        // unchanged.
        if (type.getKind() == TypeKind.TYPEVAR) {
            type = resolveTypeVar((TypeVariable) type, clazz, method);
        }
        return type;
    }

    /**
     * A method type variable becomes its upper bound: <T extends Foo> gives Foo. A class type
     * variable is found by walking superclasses from startClass until the method's
     * declarer appears. For example, A extends B<Foo>, with B<T> declaring m(T), gives Foo.
     */
    private TypeMirror resolveTypeVar(TypeVariable typeVar, TypeElement startClass, ExecutableElement method) {
        // First check method's type parameters
        for (TypeParameterElement typeParam : method.getTypeParameters()) {
            if (processingEnv.getTypeUtils().isSameType(typeVar, typeParam.asType())) {
                // Return the upper bound of the type variable
                return typeVar.getUpperBound();
            }
        }

        // Then check enclosing class's type parameters
        TypeElement enclosingClass = (TypeElement) method.getEnclosingElement();
        // Starts from the start class's own declared type, whose type arguments are its own type
        // variables.
        TypeMirror enclosingType = startClass.asType();

        // Stops once a superclass is not a declared type, as with the NONE type above
        // java.lang.Object or above an interface.
        while (enclosingType.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) enclosingType;
            if (processingEnv.getTypeUtils().isSameType(declaredType.asElement().asType(), enclosingClass.asType())) {
                // Found the enclosing class in type hierarchy
                List<? extends TypeMirror> typeArguments = declaredType.getTypeArguments();
                List<? extends TypeParameterElement> superTypeParams = enclosingClass.getTypeParameters();

                for (int i = 0; i < superTypeParams.size(); i++) {
                    if (processingEnv.getTypeUtils().isSameType(typeVar, superTypeParams.get(i).asType())) {
                        if (i < typeArguments.size()) {
                            // Walked from the declarer itself, the argument is the type variable
                            // again, which, like any variable left unresolved, gives its bound.
                            TypeMirror typeArgument = typeArguments.get(i);
                            return typeArgument.getKind() == TypeKind.TYPEVAR
                                    ? ((TypeVariable) typeArgument).getUpperBound() : typeArgument;
                        }
                    }
                }
                // The declarer was found, so walking stops; a variable that matched none of its
                // parameters falls through to its bound.
                break;
            }
            // getSuperclass returns the superclass as written in the extends clause, so its type
            // arguments are the ones this class supplies.
            enclosingType = ((TypeElement) declaredType.asElement()).getSuperclass();
        }

        // If we can't resolve the type variable, return the upper bound
        return typeVar.getUpperBound();
    }


    /*
     * Methods iteration
     */

    public static class PairMethods {
        /**
         * The origin method and its counterpart in the specification class, or null when the
         * specification declares none.
         */
        public final ExecutableElement originMethod;
        public final ExecutableElement specMethod;
        private PairMethods(ExecutableElement originMethod, ExecutableElement specMethod) {
            this.originMethod = originMethod;
            this.specMethod = specMethod;
        }
    }


    /**
     * Walks the origin class and then its superclasses, subclass first, stopping before
     * java.lang.Object; interfaces are not walked. Each public method yields one pair, except that
     * a method whose specification counterpart carries Ignore yields none.
     */
    public List<PairMethods> methods(TypeElement originClazz, TypeElement specificationClazz) {
        try {
            List<PairMethods> pairMethods = new ArrayList<>();
            Set<String> processedMethods = new HashSet<>();
            
            // Get all methods from the class hierarchy, starting from the class itself and moving up
            TypeElement currentOriginClass = originClazz;
            while (currentOriginClass != null && !currentOriginClass.getQualifiedName().contentEquals("java.lang.Object")) {
                for (Element element : currentOriginClass.getEnclosedElements()) {
                    if (element.getKind() == ElementKind.METHOD) {
                        ExecutableElement originMethod = (ExecutableElement) element;
                        
                        // Skip methods that are not public
                        if (!originMethod.getModifiers().contains(Modifier.PUBLIC)) {
                            continue;
                        }

                        // Skip if we've already processed this method signature
                        String methodSignature = getMethodSignature(originMethod);
                        // Signatures use erased parameter types, so an override shadows the
                        // superclass method it overrides: the subclass copy, seen first, is the
                        // one paired.
                        if (processedMethods.contains(methodSignature)) {
                            continue;
                        }
                        // Recorded before the Ignore check, so an ignored method also hides
                        // same-signature methods of its superclasses.
                        processedMethods.add(methodSignature);

                        // Look for matching method in specification class
                        ExecutableElement specMethod = findMatchingMethod(originMethod, specificationClazz);
                        
                        // A missing counterpart still produces a pair, with specMethod null, so
                        // callers must handle a missing specification.
                        if (specMethod == null) {
                            pairMethods.add(new PairMethods(originMethod, null));
                        } else if (specMethod.getAnnotation(Ignore.class) == null) {
                            pairMethods.add(new PairMethods(originMethod, specMethod));
                        }
                    }
                }
                
                // Move up to the next superclass
                TypeMirror superclass = currentOriginClass.getSuperclass();
                if (superclass.getKind() == TypeKind.NONE) {
                    currentOriginClass = null;
                } else {
                    currentOriginClass = (TypeElement) processingEnv.getTypeUtils().asElement(superclass);
                }
            }
            return pairMethods;
        } catch (Throwable e) {
            // Any failure, errors included, is rethrown wrapped in a RuntimeException with the
            // cause kept.
            throw new RuntimeException("Error processing methods", e);
        }
    }
    
    /**
     * Only methods declared directly in the specification class are searched, not inherited ones,
     * and the first match by areMethodsEqual wins.
     */
    private ExecutableElement findMatchingMethod(ExecutableElement originMethod, TypeElement specificationClazz) {
        for (Element element : specificationClazz.getEnclosedElements()) {
            if (element.getKind() == ElementKind.METHOD) {
                ExecutableElement specMethod = (ExecutableElement) element;
                if (areMethodsEqual(specMethod, originMethod)) {
                    return specMethod;
                }
            }
        }
        return null;
    }
    
    private String getMethodSignature(ExecutableElement method) {
        // For foo(List<String> a, int b) this gives "foo(java.util.List,int)". A method without
        // parameters gives "foo()", because its last character is then '(' and nothing is trimmed.
        StringBuilder sb = new StringBuilder(method.getSimpleName());
        sb.append('(');
        for (VariableElement parameter : method.getParameters()) {
            sb.append(processingEnv.getTypeUtils().erasure(parameter.asType()).toString()).append(',');
        }
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * Matches by name, parameter count and erased parameter types only. Return types, modifiers
     * and generic arguments are not compared, so List<String> and List<Integer> match.
     */
    private boolean areMethodsEqual(ExecutableElement method1, ExecutableElement method2) {
        // Check method name
        if (!method1.getSimpleName().equals(method2.getSimpleName())) {
            return false;
        }

        // Check parameter count
        List<? extends VariableElement> params1 = method1.getParameters();
        List<? extends VariableElement> params2 = method2.getParameters();
        
        if (params1.size() != params2.size()) {
            return false;
        }
        
        // check each parameter type
        for (int i = 0; i < params1.size(); i++) {
            TypeMirror type1 = params1.get(i).asType();
            TypeMirror type2 = params2.get(i).asType();
            if (!processingEnv.getTypeUtils().isSameType(processingEnv.getTypeUtils().erasure(type1), processingEnv.getTypeUtils().erasure(type2))) {
                return false;
            }
        }

        return true;
    }

    /*
     * Utils methods
     */

    public String getPackageOf(TypeElement element) {
        PackageElement packageElement = processingEnv.getElementUtils().getPackageOf(element);
        // The unnamed package gives an empty string instead of a name.
        return packageElement.isUnnamed() ? "" : packageElement.getQualifiedName().toString();
    }

    /**
     * The type comes from the MirroredTypeException that reading a Class-valued annotation member
     * throws during processing. A void mirror, and a runnable that throws nothing, both give null.
     */
    public static TypeMirror getTypeMirror(Runnable runnable) {
        try {
            runnable.run();
        } catch (MirroredTypeException mte) {
            TypeMirror typeMirror = mte.getTypeMirror();
            if (typeMirror.getKind() == TypeKind.VOID) {
                return null;
            }
            return typeMirror;
        }
        return null;
    }

    /**
     * Null for types with no element, such as primitives or void. A type whose element is not a
     * TypeElement, such as a type variable, fails the cast and is rethrown with the type's kind in
     * the message.
     */
    public TypeElement getClassElement(TypeMirror typeMirror) {
        try {
            return (TypeElement) processingEnv.getTypeUtils().asElement(typeMirror);
        } catch (ClassCastException e) {
            throw new RuntimeException("Could not get class element for type: " + typeMirror.getKind() + " " + typeMirror);
        }
    }

    public static TypeName getTypeName(Runnable runnable) {
        TypeMirror typeMirror = getTypeMirror(runnable);
        // Null whenever getTypeMirror gives null, so an absent value and a void value both map to
        // null.
        return typeMirror == null ? null : TypeName.get(typeMirror);
    }

    /**
     * Same technique for a Class[]-valued member, read from MirroredTypesException in the order
     * the exception lists the types. If the runnable throws nothing, no types can be read and a
     * RuntimeException is thrown.
     */
    public List<TypeName> getMapperParameterTypes(Runnable runnable) {
        try {
            runnable.run();
        } catch(MirroredTypesException mte) {
            // MirroredTypeException is a subclass of MirroredTypesException, so a single
            // Class-valued member is caught here too and lists its one type.
            return mte.getTypeMirrors().stream()
                    .map(TypeName::get)
                    .collect(Collectors.toList());
        }
        throw new RuntimeException("This should never happen");
    }

    public void register(String qualifiedName, BridgeClass bridgeClass) {
        bridges.put(qualifiedName, bridgeClass);
    }


    /**
     * Replaces the lines between the start and end markers of the header at headerPath, resolved
     * against the project root, and keeps the markers and everything outside them. Problems are
     * reported as compiler diagnostics and never thrown. A missing root, file or marker pair gives
     * a mandatory warning and leaves the file unchanged, and an I/O error gives an error.
     */
    public void modifyHeaderFile(String headerPath, List<String> newLines) {
        try {
            String projectRoot = getProjectRootPath();
            if (projectRoot == null) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.MANDATORY_WARNING, "Could not determine project root path");
                return;
            }

            Path filePath = Paths.get(projectRoot).resolve(headerPath);
            if (!Files.exists(filePath)) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.MANDATORY_WARNING, "Header file does not exist: " + filePath);
                return;
            }

            List<String> existingLines = Files.readAllLines(filePath);

            int startPoint = -1;
            int endPoint = -1;
            // The scan stops at the first end marker. A start marker after it is never seen, and
            // of several start markers before it the last one counts.
            for (int i = 0; i < existingLines.size(); i++) {
                if (existingLines.get(i).trim().equals("// GENERATED_DEFINITIONS_START")) {
                    startPoint = i + 1; // Start after the marker
                } else if (existingLines.get(i).trim().equals("// GENERATED_DEFINITIONS_END")) {
                    endPoint = i;
                    break;
                }
            }

            // Example: lines [a, START, x, y, END, b] give startPoint 2 and endPoint 4, so the
            // result is [a, START] + newLines + [END, b]. An end marker before any start leaves
            // startPoint at -1 and takes the warning branch.
            if (startPoint != -1 && endPoint != -1) {
                List<String> modifiedLines = new ArrayList<>(existingLines.subList(0, startPoint));
                modifiedLines.addAll(newLines);
                modifiedLines.addAll(existingLines.subList(endPoint, existingLines.size()));
                // Read and written as UTF-8, the file is rewritten whole, with each line ending in
                // the platform line separator.
                Files.write(filePath, modifiedLines);
            } else {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.MANDATORY_WARNING, 
                    "Could not find generated definitions section (marked by '// GENERATED_DEFINITIONS_START' and '// GENERATED_DEFINITIONS_END' comments) in header file: " + filePath);
            }
        } catch (IOException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Error modifying header file: " + e.getMessage());
        }
    }


    /**
     * Only prints the generated source as a NOTE diagnostic; no file is written.
     */
    public void printGeneratedClass(String packageName, TypeSpec typeSpec) {
        JavaFile javaFile = JavaFile.builder(packageName, typeSpec)
                .build();
        
        processingEnv.getMessager().printMessage(
            Diagnostic.Kind.NOTE,
            "Generated class:\n" + javaFile
        );
    }

    private String getProjectRootPath() {
        // The "dummy" resource in CLASS_OUTPUT is used only for its URI, which places it directly
        // inside the class output directory.
        try {
            // Get the URI of the output directory
            URI classesUri = processingEnv.getFiler().getResource(StandardLocation.CLASS_OUTPUT, "", "dummy").toUri();
            // Convert URI to file path
            String classesPath = Paths.get(classesUri).toString();
            processingEnv.getMessager().printNote("classesPath = " + classesPath);
            // For a class output directory a/b/c/d, the resource path is a/b/c/d/dummy, and three
            // getParent calls give a/b, two levels above the output directory.
            Path path = Paths.get(classesPath).getParent().getParent().getParent();
            return path != null ? path.toString() : null;
        } catch (IOException e) {
            // An I/O failure gives an error diagnostic and null, which modifyHeaderFile turns into
            // its warning and early return.
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Error determining project root: " + e.getMessage());
            return null;
        }
    }
}
