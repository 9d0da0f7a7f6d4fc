/*
 * Runs a console walkthrough that loads the plugin from the plugins folder given as the first
 * argument, then fires the same events a server would. It shows a boosted ride, a slowdown over
 * GRAVEL, an unloading station releasing a hopper minecart after a hopper takes its items and the
 * server ticks once, and the console command and completion. The static server and WORLD are
 * shared by the helpers, so main must create the server before calling move.
 */
package com.dormemex.enhancedRails.example;

import java.io.File;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.type.RedstoneRail;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/** Plays the server's and the players' part in the Paper API stand-in, and prints what EnhancedRails did. */
public final class ExampleServer {
    /**
     * move needs this to fire events, so it is assigned first thing in main.
     */
    private static Server server;
    private static final World WORLD = new World();

    public static void main(String[] args) throws Exception {
        // Without an argument this throws ArrayIndexOutOfBoundsException.
        server = new Server(new File(args[0]));
        JavaPlugin plugin = server.loadPlugin();

        System.out.println("== A player holding the Super Speed Key rides along a switched-on powered track");
        for (int x = 0; x <= 12; x++) {
            rail(x, 0, Material.POWERED_RAIL);
        }
        Minecart cart = new Minecart(new Location(WORLD, 0.5, 64, 0.5));
        cart.setVelocity(new Vector(0.4, 0, 0));
        Player player = new Player("Steve", cart.getLocation());
        // The key must carry the display name Super Speed Key for the ride to be boosted.
        ItemStack key = new ItemStack(Material.TRIAL_KEY);
        ItemMeta meta = key.getItemMeta();
        meta.displayName(Component.text("Super Speed Key"));
        key.setItemMeta(meta);
        player.getInventory().setItemInMainHand(key);
        cart.addPassenger(player);
        for (int x = 1; x <= 3; x++) {
            // Each step enters the next block, so the listener runs once per step and the printout
            // shows its effect at each block.
            move(cart, x + 0.5, 0.5);
            System.out.printf("block x=%d: velocity %s, max speed %s%n", x, cart.getVelocity(), cart.getMaxSpeed());
        }

        System.out.println("== The same ride over GRAVEL");
        // GRAVEL goes under the rail the cart enters next, at y 63 below the track.
        WORLD.getBlockAt(4, 63, 0).setType(Material.GRAVEL);
        move(cart, 4.5, 0.5);
        System.out.printf("block x=4: velocity %s, max speed %s%n", cart.getVelocity(), cart.getMaxSpeed());

        System.out.println("== A hopper minecart with 32 cobblestone rolls onto an unloading station");
        // Station at z 5: a powered rail at x 0, plain rails east, SMOOTH_STONE at x -1 and a
        // hopper below, with nothing above.
        rail(0, 5, Material.POWERED_RAIL);
        rail(1, 5, Material.RAIL);
        rail(2, 5, Material.RAIL);
        WORLD.getBlockAt(-1, 64, 5).setType(Material.SMOOTH_STONE);
        Block hopper = WORLD.getBlockAt(0, 63, 5);
        hopper.setType(Material.HOPPER);
        HopperMinecart hopperCart = new HopperMinecart(new Location(WORLD, 1.5, 64, 5.5));
        hopperCart.setVelocity(new Vector(-0.3, 0, 0));
        hopperCart.getInventory().setItem(0, new ItemStack(Material.COBBLESTONE, 32));
        // The cart still holds 32 items, so it should stay waiting on the station.
        move(hopperCart, 0.5, 5.5);
        System.out.println("on the station: velocity " + hopperCart.getVelocity());
        ItemStack items = hopperCart.getInventory().getItem(0);
        // The items are moved by hand first, then the event fires, so the check on the next tick
        // finds the cart empty.
        hopperCart.getInventory().setItem(0, null);
        hopper.getState().getInventory().setItem(0, items);
        server.getPluginManager().callEvent(new InventoryMoveItemEvent(hopperCart.getInventory(), items,
                hopper.getState().getInventory()));
        // The loader's recheck is scheduled for a later tick, so without this tick the cart would
        // still be waiting.
        server.tick();
        System.out.println("after the hopper took the items and a tick: velocity " + hopperCart.getVelocity());

        System.out.println("== Console commands");
        var console = server.getConsoleSender();
        server.dispatchCommand(console, "enhancedrails");
        server.dispatchCommand(console, "enhancedrails reload");
        System.out.println("tab completion of 'enhancedrails ': " + server.tabComplete(console, "enhancedrails "));
        // Disabling lets the plugin log its shutdown message.
        server.getPluginManager().disablePlugin(plugin);
    }

    /** A switched-on rail at y 64 running east. */
    private static void rail(int x, int z, Material type) {
        // Rails always sit at y 64, the same height that move uses.
        Block block = WORLD.getBlockAt(x, 64, z);
        block.setType(type);
        ((Rail) block.getBlockData()).setShape(Rail.Shape.EAST_WEST);
        if (block.getBlockData() instanceof RedstoneRail powered) {
            powered.setPowered(true);
        }
    }

    private static void move(Minecart cart, double x, double z) {
        // from is taken before teleport, which replaces the cart's location.
        Location from = cart.getLocation();
        Location to = new Location(WORLD, x, 64, z);
        cart.teleport(to);
        server.getPluginManager().callEvent(new VehicleMoveEvent(cart, from, to));
    }
}
