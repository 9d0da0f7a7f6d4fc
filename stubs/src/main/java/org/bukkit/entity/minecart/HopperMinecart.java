// Stand-in for the Paper API: a minecart with a five-slot inventory.
package org.bukkit.entity.minecart;

import org.bukkit.Location;
import org.bukkit.entity.Minecart;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HopperMinecart extends Minecart implements InventoryHolder {
    private final Inventory inventory = new Inventory(5, this);

    public HopperMinecart(Location location) {
        super(location);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
