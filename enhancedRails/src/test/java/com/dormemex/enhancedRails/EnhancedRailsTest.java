/*
 * Exercises the plugin's whole lifecycle through Harness, whose constructor loads and enables the
 * plugin at once, so any config file written before construction is what onEnable reads. The tests
 * cover the first start copying the bundled config and logging, both listeners reacting to cart
 * moves, shutdown logging, config migration on start and on reload, the enhancedrails command with
 * and without permission, and tab completion. Each test gets an empty plugins folder of its own.
 */
package com.dormemex.enhancedRails;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.HopperMinecart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnhancedRailsTest {
    /**
     * JUnit creates this folder fresh for each test method, so no config file is ever left over
     * from another test.
     */
    @TempDir
    Path plugins;

    @Test
    void startWritesConfigRegistersBothListenersAndStopSaysGoodbye() throws Exception {
        Harness h = new Harness(plugins);
        Path dataFolder = plugins.resolve("EnhancedRails");
        try (var shipped = EnhancedRails.class.getResourceAsStream("/config.yml")) {
            // With no config present, the written file must match the bundled resource byte for
            // byte.
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(dataFolder.resolve("config.yml")));
        }
        assertTrue(h.log.contains("EnhancedRails is now enabled! Config loaded from " + dataFolder));

        // A boosted ride shows that the rail listener is registered: 0.5 east on a switched-on
        // powered rail becomes 1.0.
        h.track(0, 6);
        Minecart cart = h.ride(0.5, 64, 0.5, Harness.key(null));
        h.move(cart, 1.5, 64, 0.5);
        assertEquals(1.0, cart.getVelocity().getX(), 1e-9);

        // An empty hopper minecart arriving on an unloading station is pushed at the default push
        // strength 1.0, which shows that the loader listener is registered too.
        h.station(5, Material.HOPPER, Material.AIR);
        HopperMinecart hopper = h.arrive(5);
        assertEquals(1.0, hopper.getVelocity().getX(), 1e-9);

        h.server.getPluginManager().disablePlugin(h.plugin);
        assertTrue(h.log.contains("EnhancedRails is shutting down. Goodbye, speedy rails!"));
    }

    @Test
    void migrationAddsMissingSectionsAndLeavesACompleteConfigAlone() throws Exception {
        // The partial config is written before the Harness is built, so enabling migrates this
        // file rather than copying the default.
        Path config = Files.createDirectories(plugins.resolve("EnhancedRails")).resolve("config.yml");
        Files.writeString(config, "super-speed:\n  enabled: true\n");
        Harness h = new Harness(plugins);
        String migrated = Files.readString(config);
        // Migration must append the whole default minecart-loader section, including its
        // special-block subsection.
        assertTrue(migrated.contains("minecart-loader:\n  enabled: true\n  push-strength: 1.0\n  special-block:\n"
                + "    enabled: true\n    material: SMOOTH_STONE\n"), migrated);
        assertTrue(migrated.contains("auto-slowdown:\n  enabled: true\n  look-ahead-blocks: 3\n  safe-speed: 0.4\n"), migrated);
        assertTrue(h.log.containsAll(List.of("Config migration: Adding minecart-loader section (v1.1 feature)",
                "Config migration: Adding auto-slowdown section (v1.2 feature)",
                "Config migration complete. New settings have been added.")));

        // Both sections are present with only one key each, and the test expects the file
        // unchanged, so values such as 0.50 are not rewritten as 0.5.
        String complete = "minecart-loader:\n  push-strength: 0.50\nauto-slowdown:\n  safe-speed: 0.30\n";
        Files.writeString(config, complete);
        // The new Harness has a fresh log list, so the check below sees only what this second
        // start logged.
        h = new Harness(plugins);
        assertEquals(complete, Files.readString(config));
        assertFalse(h.log.stream().anyMatch(line -> line.startsWith("Config migration")));
    }

    @Test
    void commandShowsUsageReloadsWithPermissionAndRefusesOtherwise() throws Exception {
        Harness h = new Harness(plugins);
        Player admin = new Player("Alex", new Location(h.world, 0, 64, 0));
        admin.addPermission("enhancedrails.use");
        Player guest = new Player("Steve", new Location(h.world, 0, 64, 0));
        Path config = plugins.resolve("EnhancedRails/config.yml");
        // The file changes on disk after enabling; the in-memory config keeps super-speed enabled
        // until a reload, which the next assertion relies on.
        Files.writeString(config, "super-speed:\n  enabled: false\n");

        h.server.dispatchCommand(admin, "enhancedrails");
        h.server.dispatchCommand(guest, "enhancedrails reload");
        h.server.dispatchCommand(admin, "enhancedrails fly");
        assertTrue(h.plugin.getConfig().getBoolean("super-speed.enabled", false));
        h.server.dispatchCommand(admin, "enhancedrails reload");

        // The three admin messages arrive in dispatch order: bare command, unknown subcommand,
        // then the successful reload.
        assertEquals(List.of("Usage: /enhancedrails [reload]", "Unknown subcommand. Usage: /enhancedrails [reload]",
                "EnhancedRails config reloaded!"), admin.getMessages());
        assertEquals(List.of("You don't have permission to reload EnhancedRails!"), guest.getMessages());
        // The reload read the edited file, so super-speed.enabled is now false.
        assertFalse(h.plugin.getConfig().getBoolean("super-speed.enabled", true));
        // Reloading also migrated the one-section file, adding auto-slowdown back to it.
        assertTrue(Files.readString(config).contains("auto-slowdown:"));
        assertTrue(h.log.contains("Config reloaded by Alex"));
    }

    @Test
    void tabCompletionOffersReloadFirstThenLeavesItToTheServer() throws Exception {
        Harness h = new Harness(plugins);
        var console = h.server.getConsoleSender();
        // Splitting with limit -1 keeps the trailing empty word, so the plugin sees one empty
        // argument and offers reload.
        assertEquals(List.of("reload"), h.server.tabComplete(console, "enhancedrails "));
        // At the second argument the plugin returns null, and the stub server passes that through
        // unchanged.
        assertNull(h.server.tabComplete(console, "enhancedrails reload "));
    }
}
