// Stand-in for the Paper server API: a snapshot of a head block's state (its block data and owner), written back by update.
package org.bukkit.block;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.profile.PlayerProfile;

public class Skull {
    private final Block block;
    private BlockData data;
    private PlayerProfile owner;

    Skull(Block block) {
        this.block = block;
        this.data = block.getBlockData();
        this.owner = block.owner;
    }

    public PlayerProfile getOwnerProfile() {
        return owner;
    }

    public void setOwnerProfile(PlayerProfile profile) {
        owner = profile;
    }

    public void setOwningPlayer(OfflinePlayer player) {
        owner = new PlayerProfile(player.getUniqueId(), player.getName());
    }

    public void setBlockData(BlockData newData) {
        data = newData.clone();
    }

    /** Writes the snapshot's block data and owner back; when the block's type changed meanwhile, only a forced update does. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != data.getMaterial() && !force) {
            return false;
        }
        block.setBlockData(data);
        block.owner = owner;
        return true;
    }
}
