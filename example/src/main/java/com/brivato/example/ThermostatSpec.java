/*
 * Annotation spec that bridges Thermostat to C as dxfg_thermostat_t in include/thermostat.h. It
 * overrides only the parameter of create and excludes warmUpTime.
 */
package com.brivato.example;

import com.brivato.bridge.annotations.Ignore;
import com.brivato.bridge.annotations.ObjectHandler;
import com.brivato.bridge.annotations.Parameter;
import com.brivato.bridge.annotations.ParameterName;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.CTypeConversion;

import java.time.Duration;

/**
 * Methods left out here are bridged as they are.
 */
@ObjectHandler(value = Thermostat.class, cStruct = "dxfg_thermostat_t", cHeader = "include/thermostat.h")
public interface ThermostatSpec {

    /**
     * The C caller passes a const char* named room_name. The bridge turns it into a String with
     * CTypeConversion.toJavaString before calling create.
     */
    @Parameter(value = CCharPointer.class, mapperCodeTemplateToJava = "$T.toJavaString($N)",
            mapperParameters = CTypeConversion.class, cTypeName = "const char*")
    @ParameterName("room_name")
    Thermostat create(String room);

    // C has no Duration.
    @Ignore
    Duration warmUpTime();
}
