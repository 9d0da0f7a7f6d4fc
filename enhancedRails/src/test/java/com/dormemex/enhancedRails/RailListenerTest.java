/*
 * Drives the rail listener with carts ridden east from x 0.5 to 1.5 over switched-on powered
 * rails. Super speed shows as doubled velocity with max speed untouched, while slow-down blocks, a
 * missing special item and look-ahead slowdown show as a lowered max speed. Slopes cap the boost,
 * and the listener acts once per block for each cart until a destroy event.
 */
package com.dormemex.enhancedRails;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.type.RedstoneRail;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RailListenerTest {
    @TempDir
    Path plugins;
    Harness h;

    @BeforeEach
    void start() throws Exception {
        h = new Harness(plugins);
        // Every test starts with powered rails from x 0 to x 9 at y 64, z 0.
        h.track(0, 9);
    }

    /** A ride onto the block at x 1 from a cart that had max speed 4.0. */
    Minecart rideOnto(ItemStack held) {
        Minecart cart = h.ride(0.5, 64, 0.5, held);
        // The 4.0 preset lets assertions tell a cart left alone (4.0) from one given the standard
        // limit (0.4).
        cart.setMaxSpeed(4.0);
        h.move(cart, 1.5, 64, 0.5);
        return cart;
    }

    static void assertRide(Minecart cart, double velocityX, double maxSpeed) {
        assertEquals(velocityX, cart.getVelocity().getX(), 1e-9);
        assertEquals(maxSpeed, cart.getMaxSpeed(), 1e-9);
    }

    @Test
    void specialItemOrSpecialBlockGivesSuperSpeed() {
        // A boost doubles 0.5 to 1.0 and leaves max speed at 4.0.
        assertRide(rideOnto(Harness.key("Super Speed Key")), 1.0, 4.0);

        h.plugin.getConfig().set("special-item.enabled", false);
        h.set(1, 63, 0, Material.SMOOTH_STONE);
        // With the special-item requirement off, SMOOTH_STONE under the rail grants the boost to a
        // rider holding nothing.
        assertRide(rideOnto(new ItemStack(Material.AIR)), 1.0, 4.0);
    }

    @Test
    void riderWithoutTheSpecialItemGetsStandardMaxSpeed() {
        // Without the special item, or with a key under another name, velocity stays 0.5 and max
        // speed drops to 0.4.
        assertRide(rideOnto(new ItemStack(Material.AIR)), 0.5, 0.4);
        assertRide(rideOnto(Harness.key("Slow Key")), 0.5, 0.4);

        Minecart carried = new Minecart(new Location(h.world, 0.5, 64, 0.5));
        carried.setVelocity(new Vector(0.5, 0, 0));
        // A passenger that is not a Player counts as a rider without the special item.
        carried.addPassenger(new Entity(carried.getLocation()));
        h.move(carried, 1.5, 64, 0.5);
        assertRide(carried, 0.5, 0.4);
    }

    @Test
    void cartIsLeftAloneOffAPoweredRailThatIsOnOrWithSuperSpeedOff() {
        ((RedstoneRail) h.world.getBlockAt(1, 64, 0).getBlockData()).setPowered(false);
        // An unpowered powered rail, a plain rail, or super speed switched off each leave velocity
        // and max speed as they were.
        assertRide(rideOnto(Harness.key(null)), 0.5, 4.0);

        h.rail(1, 64, 0, Material.RAIL, Rail.Shape.EAST_WEST);
        assertRide(rideOnto(Harness.key(null)), 0.5, 4.0);

        // Lays a switched-on powered rail at x 1 again, after the plain rail placed above.
        h.track(1, 1);
        h.plugin.getConfig().set("super-speed.enabled", false);
        assertRide(rideOnto(Harness.key(null)), 0.5, 4.0);
    }

    @Test
    void slowDownBlocksWinOverTheSpecialItem() {
        h.set(1, 63, 0, Material.GRAVEL);
        // GRAVEL below caps max speed at 0.4 even with the key, and block1-max-speed changes that
        // cap; SAND gives 0.2.
        assertRide(rideOnto(Harness.key(null)), 0.5, 0.4);
        h.plugin.getConfig().set("slow-down-parameters.block1-max-speed", 0.3);
        assertRide(rideOnto(Harness.key(null)), 0.5, 0.3);

        h.set(1, 63, 0, Material.SAND);
        assertRide(rideOnto(Harness.key(null)), 0.5, 0.2);
    }

    @Test
    void slopesClampTheBoostedVelocity() {
        // A hill rising east at x 12: flat track at y 64 to the west, at y 65 to the east.
        for (int x = 9; x <= 15; x++) {
            // x 12 is the ascending rail; blocks west of it sit at y 64 and blocks east of it at y
            // 65.
            h.rail(x, x <= 12 ? 64 : 65, 0, Material.POWERED_RAIL, x == 12 ? Rail.Shape.ASCENDING_EAST : Rail.Shape.EAST_WEST);
        }
        Minecart uphill = h.ride(11.5, 64, 1.0, Harness.key(null));
        uphill.setVelocity(new Vector(1.0, 0.2, 0));
        h.move(uphill, 12.5, 64, 0.5);
        // A fast cart climbing onto the slope is cut from 1.0 to 0.8 along x, its vertical 0.2 is
        // zeroed, and its max speed becomes 2.0.
        assertEquals(0.8, uphill.getVelocity().getX(), 1e-9);
        assertEquals(0.0, uphill.getVelocity().getY(), 1e-9);
        assertEquals(2.0, uphill.getMaxSpeed(), 1e-9);

        Minecart slowUphill = h.ride(11.5, 64, 0.5, Harness.key(null));
        slowUphill.setVelocity(new Vector(0.5, 0.1, 0));
        h.move(slowUphill, 12.5, 64, 0.5);
        // A slow climber is scaled by 1.1 instead: 0.5 becomes 0.55 and 0.1 becomes 0.11.
        assertEquals(0.55, slowUphill.getVelocity().getX(), 1e-9);
        assertEquals(0.11, slowUphill.getVelocity().getY(), 1e-9);

        Minecart downhill = h.ride(13.5, 65, -3.0, Harness.key(null));
        h.move(downhill, 12.5, 64, 0.5);
        // Coming down from y 65, the speed of -3.0 is clamped to magnitude 2.0, keeping its sign.
        assertRide(downhill, -2.0, 2.0);
    }

    @Test
    void autoSlowdownBeforeACurveOrSlopeAhead() {
        // A curve at x 3 lies within the three-block look-ahead from x 1, so there is no boost and
        // max speed becomes 0.4.
        h.rail(3, 64, 0, Material.RAIL, Rail.Shape.NORTH_WEST);
        assertRide(rideOnto(Harness.key(null)), 0.5, 0.4);

        // The track steps down twice to a slope two blocks ahead; only a scan that follows the track finds it.
        h.rail(2, 63, 0, Material.RAIL, Rail.Shape.EAST_WEST);
        // Clearing x 2 and x 3 at y 64 puts the track a step lower each block, so only a scan that
        // follows the track reaches the slope at y 62.
        h.set(2, 64, 0, Material.AIR);
        h.set(3, 64, 0, Material.AIR);
        h.rail(3, 62, 0, Material.RAIL, Rail.Shape.ASCENDING_WEST);
        assertRide(rideOnto(Harness.key(null)), 0.5, 0.4);

        h.plugin.getConfig().set("auto-slowdown.enabled", false);
        // With auto-slowdown off, the same layout boosts the cart normally.
        assertRide(rideOnto(Harness.key(null)), 1.0, 4.0);
    }

    @Test
    void speedLogicRunsOncePerBlockUntilTheCartIsDestroyed() {
        Minecart cart = rideOnto(Harness.key(null));
        h.move(cart, 1.9, 64, 0.5);
        // A second move inside block 1 does not double 1.0 again.
        assertRide(cart, 1.0, 4.0);

        h.server.getPluginManager().callEvent(new VehicleDestroyEvent(cart));
        h.move(cart, 1.95, 64, 0.5);
        // After the destroy event, a move within the same block boosts again from 1.0 to 2.0, so
        // the listener has forgotten which block the cart was in.
        assertRide(cart, 2.0, 4.0);
    }
}
