// Stand-in for the Paper server API: a snapshot of a head block's state, written back by update.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class Skull {
    private final Block block;
    private final Material type;
    private PlayerProfile owner;

    Skull(Block block) {
        this.block = block;
        this.type = block.getType();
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

    /** Writes the owner back; when the block's type changed meanwhile, only a forced update restores it. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) {
                return false;
            }
            block.setType(type);
        }
        block.owner = owner;
        return true;
    }
}
