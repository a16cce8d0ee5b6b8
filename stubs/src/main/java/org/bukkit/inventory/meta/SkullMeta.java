// Stand-in for the Paper server API: the meta of a player head item, holding its owner profile.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public void setOwningPlayer(OfflinePlayer player) {
        profile = new PlayerProfile(player.getUniqueId(), player.getName());
    }
}
