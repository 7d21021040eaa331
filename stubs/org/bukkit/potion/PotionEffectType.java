// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType INVISIBILITY = new PotionEffectType();

    private PotionEffectType() {}
}
