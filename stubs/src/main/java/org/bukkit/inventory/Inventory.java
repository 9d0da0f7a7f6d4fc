// Stand-in for the Paper API: a row of slots, each empty (null) or holding a stack.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;

    public Inventory(int size, InventoryHolder holder) {
        this.items = new ItemStack[size];
        this.holder = holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    public InventoryHolder getHolder() {
        return holder;
    }
}
