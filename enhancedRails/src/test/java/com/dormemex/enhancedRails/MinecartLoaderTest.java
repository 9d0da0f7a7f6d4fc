/*
 * Checks the minecart loader on stations that Harness.station builds: a switched-on powered rail
 * at x 0, plain rails to the east, SMOOTH_STONE to the west, and a chosen block below and above.
 * Each hopper minecart rolls west onto the powered rail at WAITING speed. A velocity equal to the
 * push strength shows that the cart was pushed east, while WAITING shows that it was left alone.
 * Item-move events are checked again only when the stub server ticks.
 */
package com.dormemex.enhancedRails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecartLoaderTest {
    /**
     * Arrival speed from Harness.arrive; finding it unchanged after the move means no push
     * happened.
     */
    static final double WAITING = -0.3;

    @TempDir
    Path plugins;
    Harness h;

    @BeforeEach
    void start() throws Exception {
        h = new Harness(plugins);
    }

    static void assertVelocityX(double expected, HopperMinecart cart) {
        assertEquals(expected, cart.getVelocity().getX(), 1e-9);
    }

    @Test
    void unloadingStationPushesBackOnlyAnEmptyCart() {
        h.station(0, Material.HOPPER, Material.AIR);
        // Ten cobblestone left in the cart over an unloading hopper keeps it waiting; an empty
        // cart is pushed.
        assertVelocityX(WAITING, h.arrive(0, 10));
        assertVelocityX(1.0, h.arrive(0));
    }

    @Test
    void loadingStationPushesAFullCartOrOneThatTookTheLastItems() {
        h.station(0, Material.STONE, Material.HOPPER);
        Inventory above = h.world.getBlockAt(0, 65, 0).getState().getInventory();
        above.setItem(0, new ItemStack(Material.COBBLESTONE, 64));
        // The hopper minecart's five slots all hold 64, so the cart counts as full and is pushed;
        // with one slot at 63 it waits while the hopper above still has items.
        assertVelocityX(1.0, h.arrive(0, 64, 64, 64, 64, 64));
        assertVelocityX(WAITING, h.arrive(0, 64, 64, 64, 64, 63));

        above.setItem(0, null);
        // With the container above empty, a cart holding one item is pushed, but an empty cart
        // still waits, so an empty container alone does not trigger a push.
        assertVelocityX(1.0, h.arrive(0, 1));
        assertVelocityX(WAITING, h.arrive(0));
    }

    @Test
    void itemTransfersRecheckTheCartOneTickLater() {
        h.station(0, Material.HOPPER, Material.AIR);
        HopperMinecart unloading = h.arrive(0, 1);
        ItemStack item = unloading.getInventory().getItem(0);
        unloading.getInventory().setItem(0, null);
        Inventory hopperBelow = h.world.getBlockAt(0, 63, 0).getState().getInventory();
        // The slot is emptied before the event fires, yet the cart still waits, because the check
        // is deferred to the next tick.
        h.server.getPluginManager().callEvent(new InventoryMoveItemEvent(unloading.getInventory(), item, hopperBelow));
        assertVelocityX(WAITING, unloading);
        h.server.tick();
        assertVelocityX(1.0, unloading);

        h.station(5, Material.AIR, Material.CHEST);
        Inventory chest = h.world.getBlockAt(0, 65, 5).getState().getInventory();
        chest.setItem(0, new ItemStack(Material.COBBLESTONE, 1));
        HopperMinecart loading = h.arrive(5, 64, 64, 64, 64, 63);
        loading.getInventory().setItem(4, new ItemStack(Material.COBBLESTONE, 64));
        h.server.getPluginManager().callEvent(new InventoryMoveItemEvent(chest, chest.getItem(0), loading.getInventory()));
        // The chest is emptied after the event but before the tick, and the cart is pushed, so the
        // deferred check reads the state at tick time.
        chest.setItem(0, null);
        h.server.tick();
        assertVelocityX(1.0, loading);
    }

    @Test
    void loaderSettings() {
        h.station(0, Material.HOPPER, Material.AIR);
        // Settings changed in memory take effect on the next arrival without a reload.
        h.plugin.getConfig().set("minecart-loader.enabled", false);
        assertVelocityX(WAITING, h.arrive(0));
        h.plugin.getConfig().set("minecart-loader.enabled", true);

        // STONE instead of SMOOTH_STONE beyond the station blocks the push until the special-block
        // requirement is switched off.
        h.set(-1, 64, 0, Material.STONE);
        assertVelocityX(WAITING, h.arrive(0));
        h.plugin.getConfig().set("minecart-loader.special-block.enabled", false);
        assertVelocityX(1.0, h.arrive(0));

        h.plugin.getConfig().set("minecart-loader.special-block.enabled", true);
        h.set(-1, 64, 0, Material.SMOOTH_STONE);
        // With debug on, each passed check is logged, ending with the push vector.
        h.plugin.getConfig().set("minecart-loader.debug", true);
        h.arrive(0);
        assertTrue(h.log.containsAll(List.of("We're on the right block", "End block found: SMOOTH_STONE",
                "Special block req passed", "Pushing minecart with vector: 1.0,0.0,0.0")), h.log.toString());

        // With push-strength removed, the push falls back to 0.6 rather than the 1.0 in the
        // shipped config.
        h.plugin.getConfig().set("minecart-loader.push-strength", null);
        assertVelocityX(0.6, h.arrive(0));
    }

    @Test
    void stationRulesThatKeepACartWaiting() {
        h.station(0, Material.HOPPER, Material.AIR);
        // A rail beside the station, at z 1, is enough to keep the cart waiting.
        h.rail(0, 64, 1, Material.RAIL, Rail.Shape.EAST_WEST);
        assertVelocityX(WAITING, h.arrive(0));

        h.station(5, Material.HOPPER, Material.HOPPER);
        assertVelocityX(WAITING, h.arrive(5));

        h.station(10, Material.HOPPER, Material.AIR);
        HopperMinecart parked = h.arrive(10, 1);
        parked.getInventory().setItem(0, null);
        // x 0.9 is still block 0, and this move keeps the emptied cart waiting, so moving within
        // the same block does not run the station check again.
        h.move(parked, 0.9, 64, 10.5);
        assertVelocityX(WAITING, parked);
    }
}
