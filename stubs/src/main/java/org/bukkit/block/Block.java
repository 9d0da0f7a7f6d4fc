// Stand-in for the Paper API: one block of a world, with its type, its data and, for a hopper or chest, its inventory.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.type.RedstoneRail;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockData data = new BlockData();
    private InventoryHolder state;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    /** Gives the block the data and the inventory of its new type, as placing it would. */
    public void setType(Material type) {
        this.type = type;
        data = switch (type) {
            case RAIL -> new Rail();
            case POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL -> new RedstoneRail();
            default -> new BlockData();
        };
        state = type != Material.HOPPER && type != Material.CHEST ? null : new InventoryHolder() {
            private final Inventory inventory = new Inventory(type == Material.HOPPER ? 5 : 27, this);

            @Override
            public Inventory getInventory() {
                return inventory;
            }
        };
    }

    public BlockData getBlockData() {
        return data;
    }

    /** The container of a hopper or chest, whose inventory is this block's own; null for other blocks. */
    public InventoryHolder getState() {
        return state;
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.modX, face.modY, face.modZ);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
