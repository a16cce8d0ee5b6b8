// Stand-in for the Paper server API: the materials the plug-in names and those of the flat ground.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;

public enum Material {
    AIR(false, true), BEDROCK, STONE, DIRT, GRASS_BLOCK,
    WATER(false, false), LAVA(false, false), WATER_CAULDRON, LAVA_CAULDRON,
    FIRE(false, true), SOUL_FIRE(false, true), COBWEB(false, true), BAMBOO, BAMBOO_SAPLING(false, true),
    SCAFFOLDING, LADDER(false, true), VINE(false, true), TWISTING_VINES(false, true),
    WEEPING_VINES(false, true), GLOW_LICHEN(false, true),
    PLAYER_HEAD, PLAYER_WALL_HEAD,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL, GRAY_WOOL,
    LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    WHITE_STAINED_GLASS(true, true), ORANGE_STAINED_GLASS(true, true), MAGENTA_STAINED_GLASS(true, true),
    LIGHT_BLUE_STAINED_GLASS(true, true), YELLOW_STAINED_GLASS(true, true), LIME_STAINED_GLASS(true, true),
    PINK_STAINED_GLASS(true, true), GRAY_STAINED_GLASS(true, true), LIGHT_GRAY_STAINED_GLASS(true, true),
    CYAN_STAINED_GLASS(true, true), PURPLE_STAINED_GLASS(true, true), BLUE_STAINED_GLASS(true, true),
    BROWN_STAINED_GLASS(true, true), GREEN_STAINED_GLASS(true, true), RED_STAINED_GLASS(true, true),
    BLACK_STAINED_GLASS(true, true),
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE,
    PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE,
    BROWN_CONCRETE, GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE;

    private final boolean solid;
    private final boolean transparent;

    Material() {
        this(true, false);
    }

    Material(boolean solid, boolean transparent) {
        this.solid = solid;
        this.transparent = transparent;
    }

    public boolean isSolid() {
        return solid;
    }

    /** Every material here is a placeable block. */
    public boolean isBlock() {
        return true;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        // Only PLAYER_HEAD gets rotatable data here, while Paper gives many other types, such as
        // PLAYER_WALL_HEAD or LADDER, their own directional data.
        return this == PLAYER_HEAD ? new Rotatable(this) : new BlockData(this);
    }
}
