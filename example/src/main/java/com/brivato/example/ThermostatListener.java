/*
 * Callback that a thermostat calls with itself and its new target.
 */
package com.brivato.example;

public interface ThermostatListener {
    void onTargetChanged(Thermostat thermostat, double target);
}
