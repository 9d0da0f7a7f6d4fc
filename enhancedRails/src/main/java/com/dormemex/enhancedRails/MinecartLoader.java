package com.dormemex.enhancedRails;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.util.Vector;

/**
 * Pushes a hopper minecart off a station. A station is a powered rail at a track end with the
 * configured block beyond it, plus either a hopper below (unloading) or a hopper or chest above
 * (loading).
 */
public class MinecartLoader implements Listener {
    private final EnhancedRails plugin;

    public MinecartLoader(EnhancedRails plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event) {
        if (event.getVehicle() instanceof HopperMinecart hopperMinecart) {
            
            // Move events arrive on every tick the cart moves; comparing block coordinates runs
            // the station checks once per block entered.
            if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
                    event.getFrom().getBlockY() == event.getTo().getBlockY() &&
                    event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
                return; // Not a block move, ignore this bit
            }

            if (!plugin.getConfig().getBoolean("minecart-loader.enabled", true)) {
                return;
            }
            
            processMinecart(hopperMinecart);
        }
    }

    @EventHandler
    public void onInventoryMoveItem(org.bukkit.event.inventory.InventoryMoveItemEvent event) {
        if (!plugin.getConfig().getBoolean("minecart-loader.enabled", true)) {
            return;
        }
        
        var source = event.getSource().getHolder();
        // A holder may be null, and instanceof then simply fails. When both ends are hopper
        // minecarts, only the source cart is rechecked.
        var destination = event.getDestination().getHolder();
        
        //send signal to the minecart, along the lines of "Hey, this has changed"
        if (source instanceof HopperMinecart hopperMinecart) {
            //delay by a tick to allow the item transfer to finish
            // Rechecking after a transfer lets a parked cart leave as soon as it fills or empties,
            // since a parked cart gets no move events.
            new org.bukkit.scheduler.BukkitRunnable() {
                @Override
                public void run() {
                    processMinecart(hopperMinecart);
                }
            }.runTaskLater(plugin, 1L);
        } else if (destination instanceof HopperMinecart hopperMinecart) {
            //delay by a tick to allow the item transfer to finish
            new org.bukkit.scheduler.BukkitRunnable() {
                @Override
                public void run() {
                    processMinecart(hopperMinecart);
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    private void processMinecart(HopperMinecart hopperMinecart) {
        Block railBlock = hopperMinecart.getLocation().getBlock();
        if (railBlock.getType() != Material.POWERED_RAIL) {
            return;
        }
        if (plugin.getConfig().getBoolean("minecart-loader.debug", false)) {
            plugin.getLogger().info("We're on the right block");
        }
        if (!isAtRailEnd(railBlock)) {
            return;
        }

        // Check if special block requirement is met
        if (!checkSpecialBlockRequirement(railBlock)) {
            return;
        }
        if (plugin.getConfig().getBoolean("minecart-loader.debug", false)) {
            plugin.getLogger().info("Special block req passed");
        }

        // A hopper below together with a container above matches neither branch, so such a cart is
        // not pushed from here.
        Block blockBelow = railBlock.getRelative(BlockFace.DOWN);
        Block blockAbove = railBlock.getRelative(BlockFace.UP);

        // if theres a hopper below and no hopper or chest above
        if (blockBelow.getType() == Material.HOPPER
                && blockAbove.getType() != Material.HOPPER
                && blockAbove.getType() != Material.CHEST) {
            checkUnloaderConditions(hopperMinecart);
            // if theres a hopper or chest above and no hopper or chest below
        } else if ((blockAbove.getType() == Material.HOPPER || blockAbove.getType() == Material.CHEST)
                && blockBelow.getType() != Material.HOPPER
                && blockBelow.getType() != Material.CHEST) {
            checkLoaderConditions(hopperMinecart);
        }
    }

    /**
     * Counts rails on the four sides at the same height, whether or not they connect to this one.
     * A rail with track only to the south counts 1 and is an end. A straight rail between two
     * rails counts 2, and so does an end rail with a parallel track beside it.
     */
    private boolean isAtRailEnd(Block railBlock) {
        int adjacentRailCount = 0;
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            Block adjacent = railBlock.getRelative(face);
            if (adjacent.getType() == Material.POWERED_RAIL ||
                    adjacent.getType() == Material.RAIL ||
                    adjacent.getType() == Material.ACTIVATOR_RAIL ||
                    adjacent.getType() == Material.DETECTOR_RAIL) {
                adjacentRailCount++;
            }
        }
        return adjacentRailCount <= 1; //rail with 1 or 0 adjacent tracks is at the end
    }

    private boolean checkSpecialBlockRequirement(Block railBlock) {
        if (!plugin.getConfig().getBoolean("minecart-loader.special-block.enabled", true)) {
            return true; // Special block requirement is disabled
        }

        // Upper-casing lets "smooth_stone" match the enum name. A name that is not a Material
        // never matches, so the requirement fails.
        String specialBlockMaterial = plugin.getConfig().getString("minecart-loader.special-block.material", "SMOOTH_STONE").toUpperCase();
        
        // Find the rail orientation
        org.bukkit.block.data.Rail rail = (org.bukkit.block.data.Rail) railBlock.getBlockData();
        org.bukkit.block.data.Rail.Shape shape = rail.getShape();

        // Use helper method to find the actual end of the rail
        Block endBlock = findEndBlock(railBlock, shape);
        
        if (endBlock != null && plugin.getConfig().getBoolean("minecart-loader.debug", false)) {
            plugin.getLogger().info("End block found: " + endBlock.getType().name());
        }
        
        return endBlock != null && endBlock.getType().name().equals(specialBlockMaterial);
    }

    /**
     * Unloading pushes only once the cart is completely empty.
     */
    private void checkUnloaderConditions(HopperMinecart hopperMinecart) {
        if (isInventoryEmpty(hopperMinecart.getInventory())) {
            pushMinecart(hopperMinecart);
        }
    }

    /**
     * Loading pushes when the cart is full, or when the container above has run dry and the cart
     * holds something. An empty cart under an empty container keeps waiting.
     */
    private void checkLoaderConditions(HopperMinecart hopperMinecart) {
        Block railBlock = hopperMinecart.getLocation().getBlock();
        Block blockAbove = railBlock.getRelative(BlockFace.UP);
        if (plugin.getConfig().getBoolean("minecart-loader.debug", false)) {
            plugin.getLogger().info("In check loader");
        }
        if (isInventoryFull(hopperMinecart.getInventory())) {
            pushMinecart(hopperMinecart);
        } else if ((blockAbove.getType() == Material.HOPPER || blockAbove.getType() == Material.CHEST) && 
                   blockAbove.getState() instanceof InventoryHolder) {
            InventoryHolder containerAbove = (InventoryHolder) blockAbove.getState();
            
            // Push if the above container is empty AND the minecart has items
            if (isInventoryEmpty(containerAbove.getInventory()) && !isInventoryEmpty(hopperMinecart.getInventory())) {
                pushMinecart(hopperMinecart);
            }
        }
    }

    /**
     * Finds the first non-rail block next to the rail, checking the directions allowed by its shape.
     * @param railBlock The current rail block
     * @param shape The shape of the rail (orientation)
     * @return The first adjacent non-rail block, or null if not found
     */
    private Block findEndBlock(Block railBlock, org.bukkit.block.data.Rail.Shape shape) {
        // Returns the first non-rail neighbour in the listed order. Straight and ascending rails
        // look only along their axis. Curves check all four sides in N, E, S, W order, so the side
        // found first need not be one the curve points to.
        BlockFace[] directions;
        
        // Determine which directions to check based on rail orientation
        switch (shape) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH:
                directions = new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH};
                break;
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST:
                directions = new BlockFace[]{BlockFace.EAST, BlockFace.WEST};
                break;
            default:
                // For curved rails, check all directions
                directions = new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
                break;
        }

        // Check each direction for the end of the track
        for (BlockFace direction : directions) {
            Block currentBlock = railBlock.getRelative(direction);
            
            // If there's no rail in this direction, that block is the end
            if (isRailEnd(railBlock, direction)) {
                return currentBlock;
            }
        }

        // Every checked direction continues with rails
        return null;
    }

    /**
     * Checks if the block next to the given one in a direction is not a rail.
     * @param block The block to check from
     * @param direction The direction to look in
     * @return true if this is the end of the rail (no rail continuing)
     */
    private boolean isRailEnd(Block block, BlockFace direction) {
        Block adjacentBlock = block.getRelative(direction);
        return adjacentBlock.getType() != Material.POWERED_RAIL && 
               adjacentBlock.getType() != Material.RAIL &&
               adjacentBlock.getType() != Material.ACTIVATOR_RAIL &&
               adjacentBlock.getType() != Material.DETECTOR_RAIL;
    }

    /**
     * An empty slot reads as null; an inventory with no slots counts as empty.
     */
    private boolean isInventoryEmpty(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Full means every slot holds a stack at that item's own maximum, e.g. all five
     * hopper-minecart slots at 64 cobblestone. One slot at 63, or one empty slot, makes it not
     * full.
     */
    private boolean isInventoryFull(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) return false;
            if (inventory.getItem(i).getAmount() < inventory.getItem(i).getMaxStackSize()) return false;
        }
        return true;
    }

    private void pushMinecart(HopperMinecart hopperMinecart) {
        Block railBlock = hopperMinecart.getLocation().getBlock();
        
        // Only a cart on a powered rail is pushed; elsewhere its velocity is left untouched.
        if (railBlock.getType() != Material.POWERED_RAIL) {
            return;
        }

        // Calculate push direction from the adjacent rails
        Vector pushVector = determinePushDirection(railBlock, hopperMinecart);

        // Apply the push with configurable strength
        double pushStrength = plugin.getConfig().getDouble("minecart-loader.push-strength", 0.6);
        // multiply scales the vector in place, so the debug line logs the scaled vector.
        hopperMinecart.setVelocity(pushVector.multiply(pushStrength));
        
        if (plugin.getConfig().getBoolean("minecart-loader.debug", false)) {
            plugin.getLogger().info("Pushing minecart with vector: " + pushVector);
        }
    }

    /**
     * Determines which direction to push the minecart based on rail shape and open paths.
     * Prioritizes open paths over closed ones, uses rail shape as fallback.
     */
    private Vector determinePushDirection(Block railBlock, Minecart minecart) {
        // First try to find open paths
        org.bukkit.block.data.Rail rail = (org.bukkit.block.data.Rail) railBlock.getBlockData();
        org.bukkit.block.data.Rail.Shape shape = rail.getShape();

        BlockFace[] directions = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        
        // Check for open paths first
        for (BlockFace direction : directions) {
            if (isPathOpen(railBlock, direction)) {
                // Return the movement direction towards the open path
                switch (direction) {
                    case NORTH: return new Vector(0, 0, -1);
                    case SOUTH: return new Vector(0, 0, 1);
                    case EAST: return new Vector(1, 0, 0);
                    case WEST: return new Vector(-1, 0, 0);
                }
            }
        }

        // If no open paths found, fall back to rail shape
        switch (shape) {
            case NORTH_SOUTH:
            case ASCENDING_NORTH:
            case ASCENDING_SOUTH:
                return new Vector(0, 0, 1); // Default north-south
            default:
                return new Vector(1, 0, 0); // Default east-west
        }
    }

    /**
     * Checks if there's a rail in the given direction.
     */
    private boolean isPathOpen(Block railBlock, BlockFace direction) {
        Block adjacentBlock = railBlock.getRelative(direction);
        return adjacentBlock.getType() == Material.POWERED_RAIL ||
               adjacentBlock.getType() == Material.RAIL ||
               adjacentBlock.getType() == Material.ACTIVATOR_RAIL ||
               adjacentBlock.getType() == Material.DETECTOR_RAIL;
    }
}
