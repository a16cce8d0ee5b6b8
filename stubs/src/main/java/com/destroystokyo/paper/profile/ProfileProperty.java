// Stand-in for the Paper server API: a named profile property, such as Base64 textures.
package com.destroystokyo.paper.profile;

public class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }
}
