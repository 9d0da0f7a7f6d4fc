// Stand-in for the Paper API: the data of a powered, detector or activator rail.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Rail;

public class RedstoneRail extends Rail {
    private boolean powered;

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
