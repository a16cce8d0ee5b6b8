// Stand-in for the Paper server API: a block of the world with its type, block data and skull owner.
package org.bukkit.block;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.profile.PlayerProfile;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final Map<List<Integer>, Block> changed;
    private BlockData data;
    PlayerProfile owner;

    public Block(World world, int x, int y, int z, Material type, Map<List<Integer>, Block> changed) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = type.createBlockData();
        this.changed = changed;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    /** A new type loses the skull state of the old one. */
    public void setBlockData(BlockData newData) {
        if (newData.getMaterial() != getType()) {
            owner = null;
        }
        data = newData.clone();
        changed.put(List.of(x, y, z), this);
    }

    /** A snapshot of the block's state; changes reach the world through {@link Skull#update}. */
    public Skull getState() {
        return new Skull(this);
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
