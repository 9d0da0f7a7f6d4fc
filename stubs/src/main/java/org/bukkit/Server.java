// Stand-in for the Paper API (not the server): loads the plug-in named by plugin.yml, runs commands and ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, JavaPlugin> commandOwners = new HashMap<>();
    private final TreeMap<Long, List<Runnable>> tasks = new TreeMap<>();
    private long currentTick;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { System.out.println(message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Creates the main class named by the plugin.yml on the classpath, gives it its data folder and enables it. */
    public JavaPlugin loadPlugin() throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        var plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                commands.put(command, new Command(command, section.getString(command + ".usage", "/" + command)));
                commandOwners.put(command, plugin);
            }
        }
        plugin.onEnable();
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line without its slash; false when no plug-in owns the command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        if (!commandOwners.get(command.getName()).onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage());
        }
        return true;
    }

    /** Completes the last word of a partly typed command line; null leaves it to the server's default. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return null;
        }
        return commandOwners.get(command.getName()).onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void runTaskLater(Runnable task, long delay) {
        tasks.computeIfAbsent(currentTick + Math.max(1, delay), tick -> new ArrayList<>()).add(task);
    }

    /** Advances one tick and runs the tasks that were scheduled for it. */
    public void tick() {
        currentTick++;
        while (!tasks.isEmpty() && tasks.firstKey() <= currentTick) {
            tasks.pollFirstEntry().getValue().forEach(Runnable::run);
        }
    }
}
