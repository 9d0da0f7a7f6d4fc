// Stand-in for the Paper API: the materials that EnhancedRails, its config and its callers name.
package org.bukkit;

public enum Material {
    AIR, STONE, SMOOTH_STONE, GRAVEL, SAND, RAIL, POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL, HOPPER, CHEST,
    TRIAL_KEY, COBBLESTONE
}
