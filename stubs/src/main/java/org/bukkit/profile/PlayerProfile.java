// Stand-in for the Paper server API: a player's id, name and textures.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;
    private final PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlayerTextures getTextures() {
        return textures;
    }
}
