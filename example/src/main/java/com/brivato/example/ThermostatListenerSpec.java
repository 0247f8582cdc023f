/*
 * Annotation-only spec asking for a C listener bridge for ThermostatListener, declared in
 * include/thermostat.h.
 */
package com.brivato.example;

import com.brivato.bridge.annotations.ListenerHandler;

@ListenerHandler(value = ThermostatListener.class, cStruct = "dxfg_thermostat_listener_t", cHeader = "include/thermostat.h")
public interface ThermostatListenerSpec {
}
