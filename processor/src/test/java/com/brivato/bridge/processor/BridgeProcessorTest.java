/*
 * Compiles small throwaway projects with javac and the bridge processor, then checks the C header
 * section and the Java bridge sources the processor writes. Each test lays out sources and a
 * header in a temporary folder through TestProject, compiles, and compares either the lines
 * between the generation markers or substrings of generated classes with their whitespace folded.
 * The thermostat and thermostatListener fixtures are shared, and the listener fixture builds on
 * the thermostat project. Failure cases expect the processor's exception to arrive as the cause of
 * a RuntimeException thrown by compile.
 */
package com.brivato.bridge.processor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static javax.tools.Diagnostic.Kind.ERROR;
import static javax.tools.Diagnostic.Kind.MANDATORY_WARNING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BridgeProcessorTest {

    /**
     * Header named by the fixtures' specs and read back through section, so declarations from
     * several specs meet in one file.
     */
    private static final String HEADER = "include/bridge.h";

    /**
     * Prefixed to spec sources whose annotations name GraalVM C types or sdk classes such as
     * NativeUtils, since TestProject.source adds only the annotations import.
     */
    private static final String IMPORTS = "import org.graalvm.nativeimage.c.type.*;\nimport com.brivato.sdk.*;\n";

    /**
     * Thermostat extends Device with an empty ObjectHandler spec, so the inherited getName gets
     * bridged alongside the declared methods. The header starts with nothing but the two marker
     * lines.
     */
    private static TestProject thermostat(Path root) throws IOException {
        return new TestProject(root)
                .source("Device", "public class Device { public String getName() { return null; } }")
                .source("Thermostat", """
                        public class Thermostat extends Device {
                            public static Thermostat create(double target) { return new Thermostat(); }
                            public boolean isHeating(double current) { return false; }
                            public Thermostat copy() { return this; }
                            public void follow(Thermostat other) {}
                        }
                        """)
                .source("ThermostatSpec", """
                        @ObjectHandler(value = Thermostat.class, cStruct = "dxfg_thermostat_t", cHeader = "include/bridge.h")
                        public interface ThermostatSpec {}
                        """)
                .write(HEADER, TestProject.MARKERS);
    }

    /**
     * The listener's callback takes a Thermostat, so its C typedef has to borrow dxfg_thermostat_t
     * from the thermostat spec.
     */
    private static TestProject thermostatListener(Path root) throws IOException {
        return thermostat(root)
                .source("ThermostatListener", "public interface ThermostatListener { void onChange(Thermostat thermostat, double value); }")
                .source("ThermostatListenerSpec", """
                        @ListenerHandler(value = ThermostatListener.class, cStruct = "dxfg_listener_t", cHeader = "include/bridge.h")
                        public interface ThermostatListenerSpec {}
                        """);
    }

    /**
     * Checks that one spec yields four classes in p.bridge named after the spec, and that the
     * header section holds exactly the struct followed by one function per method, with the
     * inherited getName last.
     */
    @Test
    void objectHandlerWritesBridgeClassesAndHeader(@TempDir Path root) throws IOException {
        TestProject project = thermostat(root);

        // The error diagnostics serve as the failure message, so a failed compile shows its
        // reason.
        assertTrue(project.compile(), project.messages(ERROR));
        // Classes land under target/classes because TestProject passes -d there, and generated
        // types sit in package p.bridge.
        for (String name : List.of("Bridge", "CStruct", "Mapper", "Utils")) {
            assertTrue(Files.exists(root.resolve("target/classes/p/bridge/ThermostatSpec" + name + ".class")), name);
        }
        // The list is compared whole and in order. boolean becomes int32_t, void follow also
        // returns an int32_t status, and a String return becomes const char*. Each instance
        // function takes the isolate thread and then the receiver as source.
        assertEquals(List.of(
                "typedef struct dxfg_thermostat_t { dxfg_java_object_handler handler; } dxfg_thermostat_t;",
                "dxfg_thermostat_t* dxfg_Thermostat_create(graal_isolatethread_t* thread, double target);",
                "int32_t dxfg_Thermostat_isHeating(graal_isolatethread_t* thread, dxfg_thermostat_t* source, double current);",
                "dxfg_thermostat_t* dxfg_Thermostat_copy(graal_isolatethread_t* thread, dxfg_thermostat_t* source);",
                "int32_t dxfg_Thermostat_follow(graal_isolatethread_t* thread, dxfg_thermostat_t* source, dxfg_thermostat_t* other);",
                "const char* dxfg_Thermostat_getName(graal_isolatethread_t* thread, dxfg_thermostat_t* source);"
        ), project.section(HEADER));
    }

    /**
     * Checks generated bodies: bridged objects pass through the spec's Utils.MAPPER, strings
     * through NativeUtils.MAPPER_STRING, and booleans through a ternary.
     */
    @Test
    void objectHandlerMapsReceiverAndTypes(@TempDir Path root) throws IOException {
        TestProject project = thermostat(root);
        assertTrue(project.compile(), project.messages(ERROR));
        // The generated method folds whitespace to single spaces, which is why the expected
        // snippets are written on one line.
        String bridge = project.generated("ThermostatSpecBridge");

        assertTrue(bridge.contains("ThermostatSpecCStruct dxfg_Thermostat_create(IsolateThread ignoredThread, double target) {"
                + " Thermostat result = (Thermostat) Thermostat.create(target); return ThermostatSpecUtils.MAPPER.toNative(result);"), bridge);
        // A true result leaves as 1 and false as 0.
        assertTrue(bridge.contains("int dxfg_Thermostat_isHeating(IsolateThread ignoredThread, ThermostatSpecCStruct source, double current) {"
                + " boolean result = (boolean) ThermostatSpecUtils.MAPPER.toJava(source).isHeating(current); return result ? 1 : 0;"), bridge);
        assertTrue(bridge.contains("CCharPointer dxfg_Thermostat_getName(IsolateThread ignoredThread, ThermostatSpecCStruct source) {"
                + " String result = (String) ThermostatSpecUtils.MAPPER.toJava(source).getName(); return NativeUtils.MAPPER_STRING.toNative(result);"), bridge);
        // A void method returns EXECUTE_SUCCESSFULLY, which is 0, after the call, and its
        // Thermostat argument is unwrapped with toJava first.
        assertTrue(bridge.contains(".follow(ThermostatSpecUtils.MAPPER.toJava(other)); return ExceptionHandlerReturnMinusOne.EXECUTE_SUCCESSFULLY;"), bridge);
    }

    /**
     * Checks listener output: a function class per callback, a bridge class, typedefs ending in
     * user_data, and a _new constructor taking each function plus user_data.
     */
    @Test
    void listenerHandlerWritesFunctionPointersAndConstructor(@TempDir Path root) throws IOException {
        // Gauge adds a generic listener whose type variable is bounded by Thermostat, with
        // callbacks returning boolean, String and that type variable.
        TestProject project = thermostatListener(root)
                .source("Gauge", "public interface Gauge<T extends Thermostat> { boolean accept(double value); String label(); T next(); }")
                .source("GaugeSpec", """
                        @ListenerHandler(value = Gauge.class, cStruct = "dxfg_gauge_t", cHeader = "include/bridge.h")
                        public interface GaugeSpec {}
                        """);

        assertTrue(project.compile(), project.messages(ERROR));
        // The function class name is Dxfg, then the listener name, then Function, then the
        // capitalized method name.
        assertTrue(Files.exists(root.resolve("target/classes/p/bridge/DxfgThermostatListenerFunctionOnChange.class")));
        assertTrue(Files.exists(root.resolve("target/classes/p/bridge/ThermostatListenerSpecBridge.class")));
        List<String> section = project.section(HEADER);
        assertTrue(section.contains("typedef void (*dxfg_ThermostatListener_function_onChange)(graal_isolatethread_t* thread,"
                + " dxfg_thermostat_t* thermostat, double value, void* user_data);"), section.toString());
        assertTrue(section.contains("dxfg_listener_t* dxfg_ThermostatListener_new(graal_isolatethread_t* thread,"
                + " dxfg_ThermostatListener_function_onChange function_onChange, void* user_data);"), section.toString());
        String bridge = project.generated("ThermostatListenerSpecBridge");
        // The Thermostat argument is wrapped in a fresh handle struct just before the C call and
        // released right after it, so the struct C receives is freed once the callback returns.
        assertTrue(bridge.contains("ThermostatSpecCStruct thermostatNative = ThermostatSpecUtils.MAPPER.toNative(thermostat);"
                + " double valueNative = value; functionOnChange.invoke( CurrentIsolate.getCurrentThread(), thermostatNative, valueNative, userData );"
                + " ThermostatSpecUtils.MAPPER.release(thermostatNative);"), bridge);
        // A boolean callback result travels to Java as int32_t.
        assertTrue(section.contains("typedef int32_t (*dxfg_Gauge_function_accept)(graal_isolatethread_t* thread, double value, void* user_data);"),
                section.toString());
        assertTrue(section.contains("typedef const char* (*dxfg_Gauge_function_label)(graal_isolatethread_t* thread, void* user_data);"),
                section.toString());
        // T resolves to its bound Thermostat, so next returns dxfg_thermostat_t*.
        assertTrue(section.contains("typedef dxfg_thermostat_t* (*dxfg_Gauge_function_next)(graal_isolatethread_t* thread, void* user_data);"),
                section.toString());
        String gauge = project.generated("GaugeSpecBridge");
        // Any nonzero value from C reads as true.
        assertTrue(gauge.contains("int returnNative = functionAccept.invoke( CurrentIsolate.getCurrentThread(), valueNative, userData );"
                + " return returnNative != 0;"), gauge);
        // A String result from C is copied into Java with toJavaString.
        assertTrue(gauge.contains("return CTypeConversion.toJavaString(returnNative);"), gauge);
        assertTrue(gauge.contains("return ThermostatSpecUtils.MAPPER.toJava(returnNative);"), gauge);
    }

    /**
     * Checks three things: only the text between the markers is replaced, the generated lines are
     * grouped by kind, and a second compile leaves the file byte-identical.
     */
    @Test
    void headerSectionIsSharedSortedAndRewrittenInPlace(@TempDir Path root) throws IOException {
        TestProject project = thermostatListener(root)
                .write(HEADER, "#pragma once\n// GENERATED_DEFINITIONS_START\nint old;\n// GENERATED_DEFINITIONS_END\nint after;\n");

        assertTrue(project.compile(), project.messages(ERROR));
        String header = project.read(HEADER);
        assertTrue(header.startsWith("#pragma once\n// GENERATED_DEFINITIONS_START\n"), header);
        assertTrue(header.endsWith("\n// GENERATED_DEFINITIONS_END\nint after;\n"), header);
        assertFalse(header.contains("int old;"), header);
        // Each line is classified by its prefix, and distinct keeps first-appearance order. The
        // result shows that the first struct precedes the first function pointer typedef, which in
        // turn precedes the first function.
        List<String> kinds = project.section(HEADER).stream()
                .map(line -> line.startsWith("typedef struct") ? "struct" : line.startsWith("typedef void") ? "pointer" : "function")
                .distinct().toList();
        assertEquals(List.of("struct", "pointer", "function"), kinds);
        // Both specs name the same header, so the two structs share one section.
        assertTrue(header.contains("typedef struct dxfg_listener_t"), header);
        assertTrue(header.contains("typedef struct dxfg_thermostat_t"), header);

        // Compiling the unchanged sources again must reproduce the file exactly.
        assertTrue(project.compile(), project.messages(ERROR));
        assertEquals(header, project.read(HEADER));
    }

    /**
     * Checks that a header without markers and a header path that does not exist only raise
     * mandatory warnings. The compile still succeeds, and neither file is created or changed.
     */
    @Test
    void headerWithoutMarkersOrMissingIsLeftAlone(@TempDir Path root) throws IOException {
        // Writing HEADER again replaces the fixture's marker lines with a single unrelated line.
        TestProject project = thermostat(root)
                .write(HEADER, "int kept;\n")
                .source("ThermostatListener", "public interface ThermostatListener { void onChange(double value); }")
                .source("ThermostatListenerSpec", """
                        @ListenerHandler(value = ThermostatListener.class, cStruct = "dxfg_listener_t", cHeader = "include/missing.h")
                        public interface ThermostatListenerSpec {}
                        """);

        assertTrue(project.compile(), project.messages(ERROR));
        String warnings = project.messages(MANDATORY_WARNING);
        assertTrue(warnings.contains("Could not find generated definitions section"), warnings);
        assertTrue(warnings.contains("Header file does not exist"), warnings);
        assertEquals("int kept;\n", project.read(HEADER));
        // The processor must not create a missing header.
        assertFalse(Files.exists(root.resolve("include/missing.h")));
    }

    /**
     * Checks how spec members shape the output. It covers one Parameter per position with an
     * optional cName, ParameterName overriding the C name, ReturnType with a mapping template,
     * Ignore dropping a method, and ListenerParameter with conversion and release templates.
     */
    @Test
    void specAnnotationsShapeNamesConversionsAndMethods(@TempDir Path root) throws IOException {
        TestProject project = new TestProject(root)
                .source("Clock", """
                        public class Clock {
                            public void setZone(String zone, String label, String note) {}
                            public java.time.Duration uptime() { return null; }
                            public Object internal() { return null; }
                        }
                        """)
                .source("ClockSpec", IMPORTS + """
                        @ObjectHandler(value = Clock.class, cStruct = "dxfg_clock_t", cHeader = "include/bridge.h")
                        public interface ClockSpec {
                            @Parameter(order = 0, value = CCharPointer.class, mapperCodeTemplateToJava = "$T.toJavaString($N)",
                                    mapperParameters = CTypeConversion.class, cTypeName = "const char*", cName = "zone_c")
                            @Parameter(order = 1, value = CCharPointer.class, mapperCodeTemplateToJava = "$T.toJavaString($N)",
                                    mapperParameters = CTypeConversion.class, cTypeName = "const char*", cName = "label_c")
                            @Parameter(order = 2, value = CCharPointer.class, mapperCodeTemplateToJava = "$T.utf8ToJavaString($N)",
                                    mapperParameters = CTypeConversion.class, cTypeName = "const char*")
                            @ParameterName(order = 0, value = "zone_name")
                            void setZone(String zone, String label, String note);

                            @ReturnType(value = CCharPointer.class, mapperCodeTemplate = "$T.MAPPER_STRING.toNative($N.toString())",
                                    mapperParameters = NativeUtils.class, cTypeName = "const char*")
                            java.time.Duration uptime();

                            @Ignore
                            Object internal();
                        }
                        """)
                .source("Alarm", "public interface Alarm { void ring(String message); }")
                .source("AlarmSpec", IMPORTS + """
                        @ListenerHandler(value = Alarm.class, cStruct = "dxfg_alarm_t", cHeader = "include/bridge.h")
                        public interface AlarmSpec {
                            @ListenerParameter(value = CCharPointer.class, codeTemplateToNative = "$T.MAPPER_STRING.toNative($N)",
                                    toNativeParameters = NativeUtils.class, codeTemplateToRelease = "$T.free($N)",
                                    releaseParameters = org.graalvm.nativeimage.UnmanagedMemory.class, cTypeName = "const char*")
                            void ring(String message);
                        }
                        """)
                .write(HEADER, TestProject.MARKERS);

        assertTrue(project.compile(), project.messages(ERROR));
        List<String> section = project.section(HEADER);
        // Traced by position: at 0, ParameterName zone_name wins over cName zone_c. At 1, cName
        // gives label_c. At 2, with no override, the Java name note is kept.
        assertTrue(section.contains("int32_t dxfg_Clock_setZone(graal_isolatethread_t* thread, dxfg_clock_t* source,"
                + " const char* zone_name, const char* label_c, const char* note);"), section.toString());
        assertTrue(section.contains("const char* dxfg_Clock_uptime(graal_isolatethread_t* thread, dxfg_clock_t* source);"), section.toString());
        assertTrue(section.contains("typedef void (*dxfg_Alarm_function_ring)(graal_isolatethread_t* thread, const char* message, void* user_data);"),
                section.toString());
        // Ignore removes internal from both the header and the generated class.
        assertFalse(section.toString().contains("internal"), section.toString());
        String clock = project.generated("ClockSpecBridge");
        // $T is filled with the class from mapperParameters and $N with the C parameter name, so
        // the first template becomes CTypeConversion.toJavaString(zone_name).
        assertTrue(clock.contains(".setZone(CTypeConversion.toJavaString(zone_name), CTypeConversion.toJavaString(label_c),"
                + " CTypeConversion.utf8ToJavaString(note));"), clock);
        // In a ReturnType template, $N stands for result, the local that holds the Java return
        // value.
        assertTrue(clock.contains("return NativeUtils.MAPPER_STRING.toNative(result.toString());"), clock);
        assertFalse(clock.contains("internal"), clock);
        String alarm = project.generated("AlarmSpecBridge");
        // The listener argument is converted before the C call, and the release template frees it
        // afterwards.
        assertTrue(alarm.contains("CCharPointer messageNative = NativeUtils.MAPPER_STRING.toNative(message);"), alarm);
        assertTrue(alarm.contains("UnmanagedMemory.free(messageNative);"), alarm);
    }

    /**
     * Checks type variable resolution in two forms. T, inherited through Shelf extends
     * Holder<Thermostat>, becomes Thermostat, and both a method bound and a class bound on
     * Thermostat map to dxfg_thermostat_t*.
     */
    @Test
    void typeVariablesResolveThroughOriginClassAndBounds(@TempDir Path root) throws IOException {
        TestProject project = thermostat(root)
                .source("Holder", "public class Holder<T> { public void put(T item) {} public T get() { return null; } }")
                .source("Shelf", "public class Shelf extends Holder<Thermostat> { public <U extends Thermostat> void adopt(U unit) {} }")
                .source("ShelfSpec", """
                        @ObjectHandler(value = Shelf.class, cStruct = "dxfg_shelf_t", cHeader = "include/bridge.h")
                        public interface ShelfSpec {}
                        """)
                .source("Crate", "public class Crate<T extends Thermostat> { public void store(T item) {} public T take() { return null; } }")
                .source("CrateSpec", """
                        @ObjectHandler(value = Crate.class, cStruct = "dxfg_crate_t", cHeader = "include/bridge.h")
                        public interface CrateSpec {}
                        """);

        assertTrue(project.compile(), project.messages(ERROR));
        List<String> section = project.section(HEADER);
        assertTrue(section.contains("int32_t dxfg_Shelf_put(graal_isolatethread_t* thread, dxfg_shelf_t* source, dxfg_thermostat_t* item);"),
                section.toString());
        assertTrue(section.contains("dxfg_thermostat_t* dxfg_Shelf_get(graal_isolatethread_t* thread, dxfg_shelf_t* source);"), section.toString());
        assertTrue(section.contains("int32_t dxfg_Shelf_adopt(graal_isolatethread_t* thread, dxfg_shelf_t* source, dxfg_thermostat_t* unit);"),
                section.toString());
        // The Java entry point also takes ThermostatSpecCStruct for the resolved item.
        assertTrue(project.generated("ShelfSpecBridge").contains("ShelfSpecCStruct source, ThermostatSpecCStruct item)"));
        assertTrue(section.contains("int32_t dxfg_Crate_store(graal_isolatethread_t* thread, dxfg_crate_t* source, dxfg_thermostat_t* item);"),
                section.toString());
        assertTrue(section.contains("dxfg_thermostat_t* dxfg_Crate_take(graal_isolatethread_t* thread, dxfg_crate_t* source);"), section.toString());
    }

    /**
     * Checks that a parameter type with no spec, and a byte parameter in a listener, both abort
     * compilation with an exception.
     */
    @Test
    void unbridgedParameterAndUnknownPrimitiveFailTheCompile(@TempDir Path root) throws IOException {
        // Separate roots keep each failing project from compiling the other's sources.
        TestProject lamp = new TestProject(root.resolve("lamp"))
                .source("Lamp", "public class Lamp { public void dim(java.time.Duration time) {} }")
                .source("LampSpec", """
                        @ObjectHandler(value = Lamp.class, cStruct = "dxfg_lamp_t", cHeader = "include/bridge.h")
                        public interface LampSpec {}
                        """)
                .write(HEADER, TestProject.MARKERS);
        String message = assertThrows(RuntimeException.class, lamp::compile).getCause().getMessage();
        // The message quotes the parameter name and names the method as class#method.
        assertTrue(message.contains("No bridge found for class") && message.contains("'time'") && message.contains("p.Lamp#dim"), message);

        TestProject beeper = new TestProject(root.resolve("beeper"))
                .source("Beeper", "public interface Beeper { void beep(byte level); }")
                .source("BeeperSpec", """
                        @ListenerHandler(value = Beeper.class, cStruct = "dxfg_beeper_t", cHeader = "include/bridge.h")
                        public interface BeeperSpec {}
                        """)
                .write(HEADER, TestProject.MARKERS);
        // A listener callback taking byte is rejected as an unknown primitive type.
        message = assertThrows(RuntimeException.class, beeper::compile).getCause().getMessage();
        assertTrue(message.contains("Unknown primitive type"), message);
    }

    /**
     * Checks a listener nested inside a class, and a ReturnType that maps Duration to a primitive.
     */
    @Test
    void nestedListenerEntryPointAndPrimitiveReturnTypeHandler(@TempDir Path root) throws IOException {
        TestProject project = new TestProject(root)
                .source("Boiler", """
                        public class Boiler {
                            public interface Listener { void onBoil(double temperature); }
                            public java.time.Duration heatUp() { return null; }
                        }
                        """)
                .source("BoilerSpec", """
                        @ObjectHandler(value = Boiler.class, cStruct = "dxfg_boiler_t", cHeader = "include/bridge.h")
                        public interface BoilerSpec {
                            @ReturnType(value = long.class, mapperCodeTemplate = "$N.toMillis()", mapperParameters = {}, cTypeName = "int64_t")
                            java.time.Duration heatUp();
                        }
                        """)
                .source("BoilerListenerSpec", """
                        @ListenerHandler(value = Boiler.Listener.class, cStruct = "dxfg_boiler_listener_t", cHeader = "include/bridge.h")
                        public interface BoilerListenerSpec {}
                        """)
                .write(HEADER, TestProject.MARKERS);

        assertTrue(project.compile(), project.messages(ERROR));
        List<String> section = project.section(HEADER);
        // The nested name Boiler.Listener becomes Boiler_Listener in the C function name.
        assertTrue(section.stream().anyMatch(line -> line.startsWith("dxfg_boiler_listener_t* dxfg_Boiler_Listener_new(")), section.toString());
        assertTrue(project.generated("BoilerListenerSpecBridge").contains("name = \"dxfg_Boiler_Listener_new\""));
        assertTrue(section.contains("int64_t dxfg_Boiler_heatUp(graal_isolatethread_t* thread, dxfg_boiler_t* source);"), section.toString());
        String boiler = project.generated("BoilerSpecBridge");
        // Since the mapped return is the primitive long, the entry point uses the handler that
        // returns -1 on exception rather than a null pointer.
        assertTrue(boiler.contains("name = \"dxfg_Boiler_heatUp\", exceptionHandler = ExceptionHandlerReturnMinusOne.class"), boiler);
        // The template $N.toMillis() becomes result.toMillis().
        assertTrue(boiler.contains("return result.toMillis();"), boiler);
    }
}
