/*
 * Speeds up, slows down or caps minecarts that carry a player, based on the powered rail under the
 * cart, the block beneath the rail and the rider's main-hand item, with every threshold read from
 * the plugin config. Each move event that brings a cart into a new block leads to one speed
 * evaluation, found by comparing block coordinates with the last location recorded per cart UUID.
 * That evaluation may scan the track ahead for curves and slopes, then either caps max speed or
 * scales velocity. On ascending rails the boost uses its own multiplier and is clamped by the
 * uphill or downhill limit.
 */
package com.dormemex.enhancedRails;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.type.RedstoneRail;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class RailListener implements Listener {

	/**
	 * Last location processed for each minecart UUID; an entry is written when a cart enters a new
	 * block and removed when that cart is destroyed.
	 */
	private final HashMap<UUID, Location> minecartLocations = new HashMap<>();
	private final EnhancedRails plugin;
	
	public RailListener(EnhancedRails plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * Does nothing for carts without passengers, on blocks other than powered rails, or on
	 * unpowered rails. Config values are read again on every call, so edits to the loaded config
	 * apply to the next block a cart enters.
	 */
	private void handleSuperSpeed(Minecart minecart) {
		if (!plugin.getConfig().getBoolean("super-speed.enabled", false))
    		return;
		var superMultiplier = plugin.getConfig().getDouble("super-speed-parameters.flat-speed-multiplier", 2.0d);
		var slopeMultiplier = plugin.getConfig().getDouble("super-speed-parameters.slope-speed-multiplier", 1.1d);
		var superMaxSpeed = plugin.getConfig().getDouble("super-speed-parameters.flat-max-speed", 4.0d);
		var slopeMaxSpeed = plugin.getConfig().getDouble("super-speed-parameters.slope-max-speed", 2.0d);
    	if (!minecart.getLocation().getBlock().getType().equals(Material.POWERED_RAIL)) return;
    	// This cast relies on the check above: the block is a powered rail, whose data is a
    	// RedstoneRail.
    	var railData = (RedstoneRail) minecart.getLocation().getBlock().getBlockData();
        if (!railData.isPowered()) return;

        var hasSuperSpeed = false;
        var hasSlowDown = false;
        var slowDownSpeed = 0.0d;
        List<Entity> passengers = minecart.getPassengers();
        if (!passengers.isEmpty()) {
            for (var passenger : passengers) {
                // Non-player passengers are skipped, and the break at the end of this body means
                // only the first player passenger decides the outcome.
                if (!(passenger instanceof Player player)) continue;
            	if (plugin.getConfig().getBoolean("special-item.enabled", true)) {
                	ItemStack handItem = player.getInventory().getItemInMainHand();
            		var customName = "";
                    if (handItem.hasItemMeta() &&
                    		handItem.getItemMeta().displayName() != null) {
                    	var nameComponent = handItem.getItemMeta().displayName();
                    	customName = PlainTextComponentSerializer.plainText().serialize(Objects.requireNonNull(nameComponent));
                    }
                	// Upper-casing lets the config give the material in any case, since it is
                	// compared with the upper-case Material enum name.
                	var materialItemName = plugin.getConfig().getString("special-item.material", "TRIAL_KEY").toUpperCase();
                	var customItemName = plugin.getConfig().getString("special-item.custom-name", "Super Speed Key");
                    // Check if the player is holding the special item
                    if (handItem.getType().name().equals(materialItemName) &&
                            (customName.isEmpty() || customItemName.equals(customName))) {
                        // An item with no display name matches on material alone; a named item
                        // must also match the configured name exactly.
                        hasSuperSpeed = true;
                    }
                } else if (plugin.getConfig().getBoolean("special-block.enabled", true)) {
                    // The special-block check is reached only when the special-item feature is
                    // disabled, because it is the else branch of that test.
                    var blockBelow = minecart.getLocation().getBlock().getRelative(0, -1, 0).getType();
		            if (blockBelow.name().equals(plugin.getConfig().getString("special-block.material", "SMOOTH_STONE").toUpperCase())) {
		                hasSuperSpeed = true;
		            }
                }
            	// Slow-down is checked whether or not super speed was granted, and it wins below:
            	// with the defaults, gravel under the rail caps max speed at 0.4 and sand at 0.2.
            	if (plugin.getConfig().getBoolean("slow-down-parameters.enabled", true)) {
		            var blockBelow = minecart.getLocation().getBlock().getRelative(0, -1, 0).getType();
		            if (blockBelow.name().equals(plugin.getConfig().getString("slow-down-parameters.block1-material", "GRAVEL").toUpperCase())) {
		            	hasSlowDown = true;
		            	slowDownSpeed = plugin.getConfig().getDouble("slow-down-parameters.block1-max-speed", 0.4d);
		            } else if (blockBelow.name().equals(plugin.getConfig().getString("slow-down-parameters.block2-material", "SAND").toUpperCase())) {
		            	hasSlowDown = true;
		            	slowDownSpeed = plugin.getConfig().getDouble("slow-down-parameters.block2-max-speed", 0.2d);
		            }
            	}
                break;
            }
            if (hasSlowDown) {
                minecart.setMaxSpeed(slowDownSpeed);
            } else if (hasSuperSpeed) {
                var autoSlowdownTriggered = false;
                
                // Auto-slowdown logic for corners and slopes
                if (plugin.getConfig().getBoolean("auto-slowdown.enabled", true)) {
                    var lookAheadDistance = plugin.getConfig().getInt("auto-slowdown.look-ahead-blocks", 3);
                    var obstacleDistance = scanAheadForObstacles(minecart, lookAheadDistance);
                    
                    // Any positive distance means a curve or ascending rail lies within the
                    // look-ahead, so only the speed cap is lowered and the current velocity is
                    // left as it is.
                    if (obstacleDistance > 0) {
                        // Obstacle/corner detected - slow down immediately
                        var safeSpeed = plugin.getConfig().getDouble("auto-slowdown.safe-speed", 0.4d);
                        minecart.setMaxSpeed(safeSpeed);
                        autoSlowdownTriggered = true;
                    }
                }
                
                // Apply normal super-speed if no auto-slowdown was triggered
                if (!autoSlowdownTriggered) {
                    var currentVelocity = minecart.getVelocity();
                    // Cloning keeps the cart's own velocity vector unscaled; with the defaults a
                    // flat speed of 0.4 becomes 0.8.
                    var newVelocity = currentVelocity.clone().multiply(superMultiplier);
                    var shape = railData.getShape();
                    var isSlope = (shape == Rail.Shape.ASCENDING_EAST || shape == Rail.Shape.ASCENDING_WEST
                                || shape == Rail.Shape.ASCENDING_NORTH || shape == Rail.Shape.ASCENDING_SOUTH);
                    // The cap depends on the powered rail's own shape: 2.0 on an ascending rail
                    // and 4.0 otherwise, with the defaults.
                    var targetMaxSpeed = isSlope ? slopeMaxSpeed : superMaxSpeed;

                    // Check if minecart is on a slope
                    if (detectMinecartSlope(minecart) != 0) {
                        // On a slope the flat-multiplied velocity is discarded and the current
                        // velocity is scaled by the slope multiplier instead, then clamped.
                        // Example: 0.5 times 1.1 gives 0.55, below the default uphill limit of
                        // 0.8, so it is kept.
                        newVelocity = clampSlopeVelocity(minecart, currentVelocity.multiply(slopeMultiplier));
                    }
                    minecart.setVelocity(newVelocity);
                    minecart.setMaxSpeed(targetMaxSpeed);
                }
            } else {
                // A player rider without the item or block condition gets the cap reset to 0.4, so
                // an earlier boost or slow-down does not carry over.
                minecart.setMaxSpeed(0.4d);
            }
        }
	}

	// Compares two locations by world and block coordinates
	private boolean isSameLocation(Location locationA, Location locationB) {
	    return locationA.getWorld().equals(locationB.getWorld()) &&
	            locationA.getBlockX() == locationB.getBlockX() &&
	            locationA.getBlockY() == locationB.getBlockY() &&
	            locationA.getBlockZ() == locationB.getBlockZ();
	}
	
	private boolean isAscending(Rail.Shape shape) {
		return shape == Rail.Shape.ASCENDING_EAST || shape == Rail.Shape.ASCENDING_WEST ||
                shape == Rail.Shape.ASCENDING_NORTH || shape == Rail.Shape.ASCENDING_SOUTH;
	}
	
	private boolean isCurvedRail(Rail.Shape shape) {
		return shape == Rail.Shape.NORTH_EAST || shape == Rail.Shape.NORTH_WEST ||
               shape == Rail.Shape.SOUTH_EAST || shape == Rail.Shape.SOUTH_WEST;
	}
	
	private boolean isRailBlock(Material material) {
		return material == Material.RAIL || 
			   material == Material.POWERED_RAIL ||
			   material == Material.DETECTOR_RAIL ||
			   material == Material.ACTIVATOR_RAIL;
	}
	
	/**
	 * Scan ahead along the rail path to detect corners or slopes
	 * Returns: distance to obstacle (positive number) or -1 if no obstacle detected
	 */
	private int scanAheadForObstacles(Minecart minecart, int maxDistance) {
	    var currentBlock = minecart.getLocation().getBlock();
	    var velocity = minecart.getVelocity();
	    
	    // Determine movement direction (simplified: X or Z dominant)
	    // The + or - indicates direction along that axis
	    var dx = 0;
	    var dz = 0;
	    
	    // The scan follows the dominant horizontal axis; on a tie, including a stopped cart, it
	    // follows Z, and a Z velocity that is not positive gives -1 (north).
	    if (Math.abs(velocity.getX()) > Math.abs(velocity.getZ())) {
	        dx = velocity.getX() > 0 ? 1 : -1;
	    } else {
	        dz = velocity.getZ() > 0 ? 1 : -1;
	    }
	    
	    if (dx == 0 && dz == 0) {
	        return -1; // No clear direction
	    }
	    
	    var currentX = currentBlock.getX();
	    var currentY = currentBlock.getY();
	    var currentZ = currentBlock.getZ();
	    
	    // Scan ahead along the direction of movement
	    for (var distance = 1; distance <= maxDistance; distance++) {
	        currentX += dx;
	        currentZ += dz;
	        
	        // Get the block at the next position
	        var nextBlock = currentBlock.getWorld().getBlockAt(currentX, currentY, currentZ);
	        var blockAbove = currentBlock.getWorld().getBlockAt(currentX, currentY + 1, currentZ);
	        var blockBelow = currentBlock.getWorld().getBlockAt(currentX, currentY - 1, currentZ);
	        
	        // Check for rail blocks at different elevations
	        Block railBlock = null;
	        // The same level is tried first, then one block up, then one block down, and the
	        // tracked height follows the rail so the scan can follow a track that rises or falls.
	        if (isRailBlock(nextBlock.getType())) {
	            railBlock = nextBlock;
	        } else if (isRailBlock(blockAbove.getType())) {
	            railBlock = blockAbove;
	            currentY++;
	        } else if (isRailBlock(blockBelow.getType())) {
	            railBlock = blockBelow;
	            currentY--;
	        }
	        
	        if (railBlock == null) {
	            return -1; // No rail found - end of track
	        }
	        
	        // All four types accepted by isRailBlock carry Rail block data, so this cast holds for
	        // any block found above.
	        var rail = (Rail) railBlock.getBlockData();
	        var shape = rail.getShape();
	        
	        // Check for curved rails
	        if (isCurvedRail(shape)) {
	            
	            return distance; // Return immediately when corner detected
	        }
	        
	        // Check for ascending rails
	        if (isAscending(shape)) {
	            return distance; // Return immediately when slope detected
	        }
	        
	        // Realign the scan direction with a straight rail's axis
	        if (shape == Rail.Shape.NORTH_SOUTH) {
	            dz = velocity.getZ() > 0 ? 1 : -1;
	            dx = 0;
	        } else if (shape == Rail.Shape.EAST_WEST) {
	            dx = velocity.getX() > 0 ? 1 : -1;
	            dz = 0;
	        }
	    }
	    
	    return -1; // No obstacle detected
	}
	
	@EventHandler
    public void onVehicleMove(VehicleMoveEvent event) {
        if (event.getVehicle() instanceof Minecart minecart) {
    		var currentLoc = minecart.getLocation();
    		var minecartId = minecart.getUniqueId();

            // The block comparison skips the many move events fired inside one block, so speed
            // handling runs once per block entered.
            if (minecartLocations.containsKey(minecartId) && isSameLocation(minecartLocations.get(minecartId), currentLoc)) {
                return;  // Minecart is still on the same block, no need to process further
            }

            // The full location is stored, but only its block coordinates and world matter in the
            // next comparison.
            minecartLocations.put(minecartId, currentLoc);

            handleSuperSpeed(minecart);
        }
    }
	
	@EventHandler
	public void onVehicleDestroy(VehicleDestroyEvent event) {
	    if (event.getVehicle() instanceof Minecart minecart) {
	        // Drops the destroyed cart's entry so the map does not keep locations for carts that
	        // no longer exist.
	        minecartLocations.remove(minecart.getUniqueId());
	    }
	}
	
	private void debugMsg(String msg) {
		EnhancedRails.getPlugin(EnhancedRails.class).getLogger().info(msg);
	}
	
	/**
     * Detects if the minecart is currently on a rail block that faces uphill or downhill.
     * @param minecart The minecart to check
     * @return int 1 if uphill, -1 if downhill, 0 if flat
     */
    public int detectMinecartSlope(Minecart minecart) {
        Block block = minecart.getLocation().getBlock();
        if (
            block.getType() == Material.POWERED_RAIL ||
            block.getType() == Material.DETECTOR_RAIL ||
            block.getType() == Material.ACTIVATOR_RAIL ||
            block.getType() == Material.RAIL
        ) {
            // Only the four rail types reach this cast, and each of them has Rail block data.
            Rail rail = (Rail) block.getBlockData();
            Rail.Shape shape = rail.getShape();

            if (shape == Rail.Shape.ASCENDING_EAST || shape == Rail.Shape.ASCENDING_WEST ||
                shape == Rail.Shape.ASCENDING_NORTH || shape == Rail.Shape.ASCENDING_SOUTH) {
                // Use the minecart's velocity direction to tell uphill from downhill
                Vector velocity = minecart.getVelocity();
                // A zero component sets neither of its two direction flags, so a cart with no
                // motion along the slope's axis falls through to 0. Example: on ASCENDING_EAST, an
                // X velocity of 0.5 returns 1 and an X velocity of -0.5 returns -1.
                boolean goingEast = velocity.getX() > 0;
                boolean goingWest = velocity.getX() < 0;
                boolean goingNorth = velocity.getZ() < 0;
                boolean goingSouth = velocity.getZ() > 0;

                // If the direction of travel matches uphill, return 1
                if ((shape == Rail.Shape.ASCENDING_EAST && goingEast) ||
                    (shape == Rail.Shape.ASCENDING_WEST && goingWest) ||
                    (shape == Rail.Shape.ASCENDING_NORTH && goingNorth) ||
                    (shape == Rail.Shape.ASCENDING_SOUTH && goingSouth)) {
                    return 1; // uphill
                }
                // If moving against the slope, treat as downhill
                if ((shape == Rail.Shape.ASCENDING_EAST && goingWest) ||
                    (shape == Rail.Shape.ASCENDING_WEST && goingEast) ||
                    (shape == Rail.Shape.ASCENDING_NORTH && goingSouth) ||
                    (shape == Rail.Shape.ASCENDING_SOUTH && goingNorth)) {
                    return -1; // downhill
                }
            }
        }
        return 0; // flat rail or not a slope
    }
	// Limits the horizontal speed on slopes to the configured uphill/downhill maximum
    public Vector clampSlopeVelocity(Minecart minecart, Vector newVelocity) {
        // The passed vector is returned unchanged when no clamping is needed, keeping its vertical
        // component.
        Vector velocity = newVelocity;
        double xVel = velocity.getX();
        double zVel = velocity.getZ();

        int slope = detectMinecartSlope(minecart);

        // Example: X 1.2 and Z 1.6 give a horizontal speed of 2.0. Uphill, with a limit of 0.8,
        // the factor is 0.4, which gives (0.48, 0, 0.64).
        double horizontalSpeed = Math.sqrt(xVel*xVel + zVel*zVel);
        double maxSlopeSpeed = 0;
        if (slope == 1) { // uphill
            maxSlopeSpeed = plugin.getConfig().getDouble("super-speed-parameters.max-uphill-velocity", 0.8d);
        } else if (slope == -1) { // downhill
            maxSlopeSpeed = plugin.getConfig().getDouble("super-speed-parameters.max-downhill-velocity", 2.0d);
        } else {
            // Ascending rails crossed with no motion along their axis are also reported as 0 and
            // returned here unchanged.
            return velocity; // not a slope
        }
        if (horizontalSpeed > maxSlopeSpeed) {
            // Scale down the horizontal components proportionally
            double scalingFactor = maxSlopeSpeed / horizontalSpeed;
            xVel *= scalingFactor;
            zVel *= scalingFactor;
            // A new vector is built only when scaling happens, and its Y component is 0 rather
            // than the incoming vertical speed.
            velocity = new Vector(xVel, 0, zVel); // vertical velocity is set to 0
        }

        return velocity;
    }

	
}
