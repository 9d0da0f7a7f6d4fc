// Stand-in for the Paper API: the data of a block that has no properties.
package org.bukkit.block.data;

public class BlockData {
}
