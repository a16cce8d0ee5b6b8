// Stand-in for the Paper server API: the items a player carries.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerInventory {
    private final List<ItemStack> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }

    public void addItem(ItemStack... added) {
        items.addAll(Arrays.asList(added));
    }

    public ItemStack[] getContents() {
        return items.toArray(new ItemStack[0]);
    }
}
