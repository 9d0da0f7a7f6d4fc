// Stand-in for the Paper API: a minecart and its max speed.
package org.bukkit.entity;

import org.bukkit.Location;

public class Minecart extends Vehicle {
    private double maxSpeed = 0.4;

    public Minecart(Location location) {
        super(location);
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
