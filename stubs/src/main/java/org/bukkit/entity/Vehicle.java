// Stand-in for the Paper API: an entity that carries passengers.
package org.bukkit.entity;

import org.bukkit.Location;

public class Vehicle extends Entity {
    public Vehicle(Location location) {
        super(location);
    }
}
