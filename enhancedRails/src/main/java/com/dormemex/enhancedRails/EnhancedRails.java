/*
 * Plugin entry point that writes the bundled default config if none exists, adds any missing
 * feature sections, and then registers the RailListener and MinecartLoader listeners, passing each
 * this plugin. The /enhancedrails command reloads the config from disk and runs the same section
 * backfill again. Tab completion offers only the reload subcommand.
 */
package com.dormemex.enhancedRails;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class EnhancedRails extends JavaPlugin {

    @Override
    public void onEnable() {
        // Plugin startup logic

        saveDefaultConfig();
        
        // Migrate config if fields are missing
        migrateConfig();
        
        getLogger().info("EnhancedRails is now enabled! Config loaded from " + getDataFolder().getPath());
        
        //loading the event listener or whatever its called
        getServer().getPluginManager().registerEvents(new RailListener(this), this);
        getServer().getPluginManager().registerEvents(new MinecartLoader(this), this);

    }

    /**
     * Checks only each top-level section key, so an existing section that lacks some of its
     * sub-keys, such as push-strength, is left unchanged.
     */
    private void migrateConfig() {
        boolean configChanged = false;

        // Check for and add minecart-loader section (v1.1+)
        if (!getConfig().contains("minecart-loader")) {
            getLogger().info("Config migration: Adding minecart-loader section (v1.1 feature)");
            getConfig().set("minecart-loader.enabled", true);
            getConfig().set("minecart-loader.push-strength", 1.0);
            getConfig().set("minecart-loader.special-block.enabled", true);
            getConfig().set("minecart-loader.special-block.material", "SMOOTH_STONE");
            configChanged = true;
        }

        // Check for and add auto-slowdown section (v1.2+)
        if (!getConfig().contains("auto-slowdown")) {
            getLogger().info("Config migration: Adding auto-slowdown section (v1.2 feature)");
            getConfig().set("auto-slowdown.enabled", true);
            getConfig().set("auto-slowdown.look-ahead-blocks", 3);
            getConfig().set("auto-slowdown.safe-speed", 0.4);
            configChanged = true;
        }

        // Saves only when a section was added, so a complete config file is not rewritten on every
        // start or reload.
        if (configChanged) {
            saveConfig();
            getLogger().info("Config migration complete. New settings have been added.");
        }
    }

    @Override
    public void onDisable() {
        // Plugin shutdown logic
        getLogger().info("EnhancedRails is shutting down. Goodbye, speedy rails!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("enhancedrails")) {
            if (args.length == 0) {
                sender.sendMessage("Usage: /enhancedrails [reload]");
                return true;
            }
            
            if (args[0].equalsIgnoreCase("reload")) {
                // The permission is checked only for reload; the usage and unknown-subcommand
                // replies go to any sender.
                if (!sender.hasPermission("enhancedrails.use")) {
                    sender.sendMessage("You don't have permission to reload EnhancedRails!");
                    return true;
                }
                
                reloadConfig();
                // reloadConfig replaces the in-memory values with the file's contents, so the
                // backfill runs again to restore any sections the file lacks.
                migrateConfig();
                sender.sendMessage("EnhancedRails config reloaded!");
                getLogger().info("Config reloaded by " + sender.getName());
                return true;
            }
            
            sender.sendMessage("Unknown subcommand. Usage: /enhancedrails [reload]");
            return true;
        }
        // Returning false for any other command makes Bukkit show that command's usage message.
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("enhancedrails")) {
            if (args.length == 1) {
                // Suggests "reload" for any first argument, without filtering by what has been
                // typed.
                return List.of("reload");
            }
        }
        // Returning null lets Bukkit fall back to its default suggestions, which are player names.
        return null;
    }
}
