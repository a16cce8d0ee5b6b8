// Stand-in for the Paper server API: the faces a player head can be turned to.
package org.bukkit.block;

public enum BlockFace {
    NORTH, EAST, SOUTH, WEST
}
