#ifndef THERMOSTAT_H
#define THERMOSTAT_H

#include "dxfg_java_object_handler.h"

// GENERATED_DEFINITIONS_START
typedef struct dxfg_thermostat_t { dxfg_java_object_handler handler; } dxfg_thermostat_t;
typedef struct dxfg_thermostat_listener_t { dxfg_java_object_handler handler; } dxfg_thermostat_listener_t;
typedef void (*dxfg_ThermostatListener_function_onTargetChanged)(graal_isolatethread_t* thread, dxfg_thermostat_t* thermostat, double target, void* user_data);
dxfg_thermostat_t* dxfg_Thermostat_create(graal_isolatethread_t* thread, const char* room_name);
const char* dxfg_Thermostat_getRoom(graal_isolatethread_t* thread, dxfg_thermostat_t* source);
int32_t dxfg_Thermostat_setTarget(graal_isolatethread_t* thread, dxfg_thermostat_t* source, double target);
int32_t dxfg_Thermostat_isHeating(graal_isolatethread_t* thread, dxfg_thermostat_t* source, double current);
dxfg_thermostat_t* dxfg_Thermostat_copy(graal_isolatethread_t* thread, dxfg_thermostat_t* source);
int32_t dxfg_Thermostat_follow(graal_isolatethread_t* thread, dxfg_thermostat_t* source, dxfg_thermostat_t* other);
int32_t dxfg_Thermostat_setListener(graal_isolatethread_t* thread, dxfg_thermostat_t* source, dxfg_thermostat_listener_t* listener);
dxfg_thermostat_listener_t* dxfg_ThermostatListener_new(graal_isolatethread_t* thread, dxfg_ThermostatListener_function_onTargetChanged  function_onTargetChanged, void* user_data);
// GENERATED_DEFINITIONS_END

#endif // THERMOSTAT_H
