// Stand-in for the Bukkit API's PlayerInventory: 36 slots of stacks of at most 64.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] contents = new ItemStack[36];

    /** The slots themselves, not a copy. */
    public ItemStack[] getContents() {
        // Bukkit hands back a new array, so writing slots there leaves the inventory unchanged.
        return contents;
    }

    /** Fills matching stacks, then empty slots; returns what did not fit, under the index 0. */
    public HashMap<Integer, ItemStack> addItem(ItemStack item) {
        int left = item.getAmount();
        for (int i = 0; i < contents.length && left > 0; i++) {
            if (contents[i] != null && contents[i].isSimilar(item)) {
                int added = Math.min(left, 64 - contents[i].getAmount());
                contents[i].setAmount(contents[i].getAmount() + added);
                left -= added;
            }
        }
        for (int i = 0; i < contents.length && left > 0; i++) {
            if (contents[i] == null) {
                contents[i] = new ItemStack(item.getType(), Math.min(left, 64));
                contents[i].setDurability(item.getDurability());
                left -= contents[i].getAmount();
            }
        }
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        if (left > 0) {
            leftover.put(0, new ItemStack(item.getType(), left));
            leftover.get(0).setDurability(item.getDurability());
        }
        return leftover;
    }

    /** Takes from matching stacks in slot order; returns the amount that was missing. */
    public int removeItem(ItemStack item) {
        int left = item.getAmount();
        for (int i = 0; i < contents.length && left > 0; i++) {
            if (contents[i] != null && contents[i].isSimilar(item)) {
                int taken = Math.min(left, contents[i].getAmount());
                contents[i].setAmount(contents[i].getAmount() - taken);
                left -= taken;
                if (contents[i].getAmount() == 0) {
                    contents[i] = null;
                }
            }
        }
        return left;
    }

    /** True when one slot holds that type, durability and exact amount. */
    public boolean contains(ItemStack item) {
        for (ItemStack stack : contents) {
            if (stack != null && stack.isSimilar(item) && stack.getAmount() == item.getAmount()) {
                return true;
            }
        }
        return false;
    }
}
