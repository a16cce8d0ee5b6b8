// Stand-in for the Paper server API: a profile that also carries named properties such as textures.
package com.destroystokyo.paper.profile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerProfile extends org.bukkit.profile.PlayerProfile {
    private final Map<String, ProfileProperty> properties = new HashMap<>();

    public PlayerProfile(UUID id, String name) {
        super(id, name);
    }

    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }
}
