/*
 * Holds a room name and a target temperature. Changing the target, either directly or by following
 * another thermostat, notifies the listener if one is set. It reports heating whenever the current
 * reading is below the target.
 */
package com.brivato.example;

import java.time.Duration;

public class Thermostat {

    private final String room;
    private double target;
    private ThermostatListener listener;

    public Thermostat(String room) {
        this.room = room;
    }

    public static Thermostat create(String room) {
        return new Thermostat(room);
    }

    public String getRoom() {
        return room;
    }

    public void setTarget(double target) {
        this.target = target;
        if (listener != null) {
            listener.onTargetChanged(this, target);
        }
    }

    public boolean isHeating(double current) {
        return current < target;
    }

    public Thermostat copy() {
        Thermostat copy = new Thermostat(room);
        copy.target = target;
        return copy;
    }

    public void follow(Thermostat other) {
        setTarget(other.target);
    }

    public void setListener(ThermostatListener listener) {
        this.listener = listener;
    }

    public Duration warmUpTime() {
        // Math.round gives whole minutes, so a target of 20.6 yields 21 minutes and a target of
        // 20.4 yields 20.
        return Duration.ofMinutes(Math.round(target));
    }
}
