package com.dormemex.enhancedRails;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

/** Loads EnhancedRails into a stand-in server from its plugin.yml, lays rails and moves carts as the game would. */
final class Harness {
    static final Logger LOGGER = Logger.getLogger("EnhancedRails");

    final List<String> log = new ArrayList<>();
    final World world = new World();
    final Server server;
    final EnhancedRails plugin;

    Harness(Path pluginsFolder) throws Exception {
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = new Server(pluginsFolder.toFile());
        plugin = (EnhancedRails) server.loadPlugin();
    }

    Block set(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    /** A rail of the given shape; a powered rail is switched on. */
    Block rail(int x, int y, int z, Material type, Rail.Shape shape) {
        Block block = set(x, y, z, type);
        ((Rail) block.getBlockData()).setShape(shape);
        if (block.getBlockData() instanceof RedstoneRail powered) {
            powered.setPowered(true);
        }
        return block;
    }

    /** Switched-on powered rails running east at y 64, z 0. */
    void track(int fromX, int toX) {
        for (int x = fromX; x <= toX; x++) {
            rail(x, 64, 0, Material.POWERED_RAIL, Rail.Shape.EAST_WEST);
        }
    }

    static ItemStack key(String name) {
        ItemStack key = new ItemStack(Material.TRIAL_KEY);
        if (name != null) {
            ItemMeta meta = key.getItemMeta();
            meta.displayName(Component.text(name));
            key.setItemMeta(meta);
        }
        return key;
    }

    /** A minecart at (x, y, 0.5) moving at vx along x, with a player holding the item (or nothing) riding. */
    Minecart ride(double x, double y, double vx, ItemStack held) {
        Minecart cart = new Minecart(new Location(world, x, y, 0.5));
        cart.setVelocity(new Vector(vx, 0, 0));
        Player player = new Player("Steve", cart.getLocation());
        player.getInventory().setItemInMainHand(held);
        cart.addPassenger(player);
        return cart;
    }

    /** Moves the cart and fires the move event the server fires. */
    void move(Vehicle cart, double x, double y, double z) {
        Location from = cart.getLocation();
        Location to = new Location(world, x, y, z);
        cart.teleport(to);
        server.getPluginManager().callEvent(new VehicleMoveEvent(cart, from, to));
    }

    /** A powered rail at x 0 ending a track that runs east, SMOOTH_STONE beyond it, and the blocks below and above. */
    void station(int z, Material below, Material above) {
        rail(0, 64, z, Material.POWERED_RAIL, Rail.Shape.EAST_WEST);
        rail(1, 64, z, Material.RAIL, Rail.Shape.EAST_WEST);
        rail(2, 64, z, Material.RAIL, Rail.Shape.EAST_WEST);
        set(-1, 64, z, Material.SMOOTH_STONE);
        set(0, 63, z, below);
        set(0, 65, z, above);
    }

    /** A hopper minecart holding cobblestone stacks of these amounts rolls west onto the station at z. */
    HopperMinecart arrive(int z, int... amounts) {
        HopperMinecart cart = new HopperMinecart(new Location(world, 1.5, 64, z + 0.5));
        cart.setVelocity(new Vector(-0.3, 0, 0));
        for (int slot = 0; slot < amounts.length; slot++) {
            cart.getInventory().setItem(slot, new ItemStack(Material.COBBLESTONE, amounts[slot]));
        }
        move(cart, 0.5, 64, z + 0.5);
        return cart;
    }
}
