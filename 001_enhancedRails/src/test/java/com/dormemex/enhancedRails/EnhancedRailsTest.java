package com.dormemex.enhancedRails;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.minecart.HopperMinecart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnhancedRailsTest {
    @TempDir
    Path plugins;

    @Test
    void startWritesConfigRegistersBothListenersAndStopSaysGoodbye() throws Exception {
        Harness h = new Harness(plugins);
        Path dataFolder = plugins.resolve("EnhancedRails");
        try (var shipped = EnhancedRails.class.getResourceAsStream("/config.yml")) {
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(dataFolder.resolve("config.yml")));
        }
        assertTrue(h.log.contains("EnhancedRails is now enabled! Config loaded from " + dataFolder));

        h.track(0, 6);
        Minecart cart = h.ride(0.5, 64, 0.5, Harness.key(null));
        h.move(cart, 1.5, 64, 0.5);
        assertEquals(1.0, cart.getVelocity().getX(), 1e-9);

        h.station(5, Material.HOPPER, Material.AIR);
        HopperMinecart hopper = h.arrive(5);
        assertEquals(1.0, hopper.getVelocity().getX(), 1e-9);

        h.server.getPluginManager().disablePlugin(h.plugin);
        assertTrue(h.log.contains("EnhancedRails is shutting down. Goodbye, speedy rails!"));
    }
}
