/*
 * Boosts or slows minecarts on powered rails, driven by Bukkit vehicle events and the plugin
 * configuration. Move events are filtered through a map of each minecart's last block location, so
 * a minecart is processed only when it enters a different block. Destroy events remove that entry.
 * On a powered, switched-on rail with passengers, the first player passenger decides the outcome:
 * a slow-down block beneath caps max speed, a matching held item or block grants a velocity boost,
 * and otherwise max speed resets to 0.4. On slopes the boost is rebuilt from the unboosted
 * velocity and clamped horizontally.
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
     * Last recorded location per minecart UUID; only the world and the integer block coordinates
     * of each entry are ever compared.
     */
    private final HashMap<UUID, Location> minecartLocations = new HashMap<>();

    private final EnhancedRails plugin;

    public RailListener(EnhancedRails plugin) {
        this.plugin = plugin;
    }

    /**
     * Handle super speed mechanic
     * @param minecart The minecart to process
     */
    private void handleSuperSpeed(Minecart minecart) {
        // Defaults to false, so nothing happens unless super-speed.enabled is set true.
        if(!plugin.getConfig().getBoolean("super-speed.enabled", false)) return;

        double superMultiplier = plugin.getConfig().getDouble("super-speed-parameters.flat-speed-multiplier", 2.0);
        double slopeMultiplier = plugin.getConfig().getDouble("super-speed-parameters.slope-speed-multiplier", 1.1);
        double superMaxSpeed = plugin.getConfig().getDouble("super-speed-parameters.flat-max-speed", 4.0);
        double slopeMaxSpeed = plugin.getConfig().getDouble("super-speed-parameters.slope-max-speed", 2.0);

        // This type check is what makes the RedstoneRail cast below valid.
        if(!minecart.getLocation().getBlock().getType().equals(Material.POWERED_RAIL)) return;
        RedstoneRail railData = (RedstoneRail) minecart.getLocation().getBlock().getBlockData();
        if(!railData.isPowered()) return;
        boolean hasSuperSpeed = false;
        boolean hasSlowDown = false;
        double slowDownSpeed = 0;
        List<Entity> passengers = minecart.getPassengers();
        // An empty minecart keeps whatever max speed an earlier call set.
        if(!passengers.isEmpty()) {
            for (Entity passenger : passengers) {
                if (passenger instanceof Player) {
                    Player player = (Player) passenger;
                    // The held item takes precedence: the block-below check runs only when
                    // special-item is disabled. An item matches when its material name equals the
                    // uppercased config value and it either has no display name or its plain-text
                    // name equals custom-name exactly. For example, an unnamed TRIAL_KEY
                    // qualifies.
                    if (plugin.getConfig().getBoolean("special-item.enabled", true)) {
                        ItemStack handItem = player.getInventory().getItemInMainHand();
                        String customName = "";
                        if (handItem.hasItemMeta() && handItem.getItemMeta().displayName() != null) {
                            customName = PlainTextComponentSerializer.plainText().serialize(Objects.requireNonNull(handItem.getItemMeta().displayName()));
                        }
                        String materialItemName = plugin.getConfig().getString("special-item.material", "TRIAL_KEY").toUpperCase();
                        String customItemName = plugin.getConfig().getString("special-item.custom-name", "Super Speed Key");
                        if (handItem.getType().name().equals(materialItemName) && (customName.isEmpty() || customItemName.equals(customName))) {
                            hasSuperSpeed = true;
                        }
                    } else if (plugin.getConfig().getBoolean("special-block.enabled", true)) {
                        Material blockBelow = minecart.getLocation().getBlock().getRelative(0, -1, 0).getType();
                        if (blockBelow.name().equals(plugin.getConfig().getString("special-block.material", "SMOOTH_STONE").toUpperCase())) {
                            hasSuperSpeed = true;
                        }
                    }
                    // Slow-down is evaluated independently of super speed. block1 is tested first,
                    // so if both materials are configured the same, block1's speed applies.
                    if(plugin.getConfig().getBoolean("slow-down-parameters.enabled", true)) {
                        Material blockBelow = minecart.getLocation().getBlock().getRelative(0, -1, 0).getType();
                        if(blockBelow.name().equals(plugin.getConfig().getString("slow-down-parameters.block1-material", "GRAVEL").toUpperCase())){
                            hasSlowDown = true;
                            slowDownSpeed = plugin.getConfig().getDouble("slow-down-parameters.block1-max-speed", 0.4);
                        } else if(blockBelow.name().equals(plugin.getConfig().getString("slow-down-parameters.block2-material", "SAND").toUpperCase())){
                            hasSlowDown = true;
                            slowDownSpeed = plugin.getConfig().getDouble("slow-down-parameters.block2-max-speed", 0.2);
                        }
                    }
                    // Only the first player passenger is considered; any later players are
                    // ignored.
                    break;
                }
            }
            // Slow-down wins over super speed. A non-player-only passenger list sets neither flag
            // and falls through to the 0.4 reset.
            if(hasSlowDown) {
                minecart.setMaxSpeed(slowDownSpeed);
            } else if(hasSuperSpeed) {
                Vector currentVelocity = minecart.getVelocity();
                // Cloning leaves currentVelocity unscaled for the slope branch. For example, (0.4,
                // 0, 0) with a multiplier of 2.0 becomes (0.8, 0, 0) here.
                Vector newVelocity = currentVelocity.clone().multiply(superMultiplier);
                Rail.Shape shape = railData.getShape();
                boolean isSlope = isAscending(shape);
                // Slope status comes from the rail shape alone. This picks slope-max-speed
                // (default 2.0) or flat-max-speed (default 4.0).
                double targetMaxSpeed = isSlope ? slopeMaxSpeed : superMaxSpeed;
                // When the slope direction is known, the flat boost is discarded. Velocity becomes
                // the current velocity times slope-multiplier, clamped. For example, a downhill x
                // of -1.0 times 1.1 gives -1.1, which is under the 2.0 downhill limit and kept.
                if(detectMinecartSlope(minecart) != 0){
                    newVelocity = clampSlopeVelocity(minecart, currentVelocity.multiply(slopeMultiplier));
                }
                minecart.setVelocity(newVelocity);
                minecart.setMaxSpeed(targetMaxSpeed);
            } else {
                minecart.setMaxSpeed(0.4);
            }
        }
    }

    /**
     * Movement within the same block counts as the same location, because only the world and block
     * coordinates are compared.
     */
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

    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event){
        if(event.getVehicle() instanceof Minecart){
            Minecart minecart = (Minecart) event.getVehicle();
            Location currentLoc = minecart.getLocation();
            UUID minecartId = minecart.getUniqueId();
            // Returning here skips all config reads and rail checks until the minecart crosses
            // into a new block.
            if(minecartLocations.containsKey(minecartId)){
                if(isSameLocation(minecartLocations.get(minecartId), currentLoc)){
                    return;
                }
            }
            // The location is recorded before processing, so the next move event in this block is
            // filtered out.
            minecartLocations.put(minecartId, currentLoc);
            handleSuperSpeed(minecart);
        }
    }

    @EventHandler
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        if (event.getVehicle() instanceof Minecart) {
            Minecart minecart = (Minecart) event.getVehicle();
            // Drops the entry so the map does not keep locations for minecarts that no longer
            // exist.
            minecartLocations.remove(minecart.getUniqueId());
        }
    }

    private void debugMsg(String msg) {
        EnhancedRails plugin = (EnhancedRails) EnhancedRails.getPlugin(EnhancedRails.class);
        plugin.getLogger().info(msg);
    }

    /**
     * Returns 1 when horizontal velocity points toward the side the rail rises (uphill), and -1
     * when it points away. It returns 0 for flat or non-rail blocks, or when velocity has no
     * component along the slope's axis. For example, ASCENDING_NORTH with z = -0.3 gives 1.
     */
    public int detectMinecartSlope(Minecart minecart) {
        Block block = minecart.getLocation().getBlock();
        if (block.getType() == Material.POWERED_RAIL
                || block.getType() == Material.DETECTOR_RAIL
                || block.getType() == Material.ACTIVATOR_RAIL
                || block.getType() == Material.RAIL) {

            Rail rail = (Rail) block.getBlockData();
            Rail.Shape shape = rail.getShape();

            if (shape == Rail.Shape.ASCENDING_EAST || shape == Rail.Shape.ASCENDING_WEST ||
                    shape == Rail.Shape.ASCENDING_NORTH || shape == Rail.Shape.ASCENDING_SOUTH) {

                Vector velocity = minecart.getVelocity();
                // North is negative Z and east is positive X, matching the direction each
                // ASCENDING shape rises toward.
                boolean goingEast = velocity.getX() > 0;
                boolean goingWest = velocity.getX() < 0;
                boolean goingNorth = velocity.getZ() < 0;
                boolean goingSouth = velocity.getZ() > 0;
                if ((shape == Rail.Shape.ASCENDING_EAST && goingEast) ||
                        (shape == Rail.Shape.ASCENDING_WEST && goingWest) ||
                        (shape == Rail.Shape.ASCENDING_NORTH && goingNorth) ||
                        (shape == Rail.Shape.ASCENDING_SOUTH && goingSouth)) {
                    return 1;
                } else if ((shape == Rail.Shape.ASCENDING_EAST && goingWest) ||
                        (shape == Rail.Shape.ASCENDING_WEST && goingEast) ||
                        (shape == Rail.Shape.ASCENDING_NORTH && goingSouth) ||
                        (shape == Rail.Shape.ASCENDING_SOUTH && goingNorth)) {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Clamping only applies on a detected slope. Otherwise the input vector is returned unchanged,
     * including its Y component.
     */
    public Vector clampSlopeVelocity(Minecart minecart, Vector newVelocity) {
        double xVel = newVelocity.getX();
        double zVel = newVelocity.getZ();
        int slope = detectMinecartSlope(minecart);
        // The limit is checked against horizontal speed only; Y is ignored.
        double horizontalSpeed = Math.sqrt(xVel * xVel + zVel * zVel);
        double maxSlopeSpeed;

        if (slope == 1) { // Uphill
            maxSlopeSpeed = plugin.getConfig().getDouble("super-speed-parameters.max-uphill-velocity", 0.8);
        } else if (slope == -1) { // Downhill
            maxSlopeSpeed = plugin.getConfig().getDouble("super-speed-parameters.max-downhill-velocity", 2.0);
        } else {
            return newVelocity;
        }
        // Scaling X and Z by the same factor keeps the direction while reducing the magnitude. For
        // example, uphill (1.2, 0, 0.9) has speed 1.5; with the 0.8 limit the factor is 0.533,
        // giving (0.64, 0, 0.48).
        if(horizontalSpeed > maxSlopeSpeed){
            double factor = maxSlopeSpeed / horizontalSpeed;
            xVel *= factor;
            zVel *= factor;
            // A clamped vector always has Y set to 0; an unclamped one keeps its original Y.
            newVelocity = new Vector(xVel, 0, zVel);
        }
        return newVelocity;
    }
}
