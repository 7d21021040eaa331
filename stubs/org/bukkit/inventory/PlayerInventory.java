// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() { return itemInMainHand; }
    public void setItemInMainHand(ItemStack item) { this.itemInMainHand = item; }
}
