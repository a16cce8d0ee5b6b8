// Stand-in for the Paper server API: the particles the plug-in spawns (nothing renders them).
package org.bukkit;

public enum Particle {
    ENCHANTMENT_TABLE, BLOCK_CRACK, SMOKE_LARGE
}
