// Stand-in for the Paper server API: one flat world (bedrock, stone, dirt, grass at y = 64, air above).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    private static final int GROUND_Y = 64;
    private final String name;
    /** Blocks that were changed; every other block has the flat ground's type. */
    private final Map<List<Integer>, Block> changed = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND_Y + 1, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        Block block = changed.get(List.of(x, y, z));
        return block != null ? block : new Block(this, x, y, z, groundAt(y), changed);
    }

    private Material groundAt(int y) {
        if (y < getMinHeight() || y > GROUND_Y) {
            return Material.AIR;
        }
        if (y == getMinHeight()) {
            return Material.BEDROCK;
        }
        if (y == GROUND_Y) {
            return Material.GRASS_BLOCK;
        }
        return y >= GROUND_Y - 3 ? Material.DIRT : Material.STONE;
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /** No renderer: particles are not shown. */
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double extra, T data) {
    }

    /** No renderer: sounds are not played. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }
}
