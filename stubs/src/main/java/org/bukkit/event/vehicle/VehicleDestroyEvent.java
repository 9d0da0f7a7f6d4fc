// Stand-in for the Paper API: a vehicle was destroyed.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public class VehicleDestroyEvent extends Event {
    private final Vehicle vehicle;

    public VehicleDestroyEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
