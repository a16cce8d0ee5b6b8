// Stand-in for the Paper server API: block data with a rotation, as a standing player head has.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Rotatable extends BlockData {
    private BlockFace rotation = BlockFace.NORTH;

    public Rotatable(Material material) {
        super(material);
    }

    public BlockFace getRotation() {
        return rotation;
    }

    public void setRotation(BlockFace rotation) {
        this.rotation = rotation;
    }
}
