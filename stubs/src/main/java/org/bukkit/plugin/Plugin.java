// Stand-in for the Paper API: what the server needs of a plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    String getName();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
