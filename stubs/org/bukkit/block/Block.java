// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;

    public Block(Material type) { this.type = type; }

    public Material getType() { return type; }
}
