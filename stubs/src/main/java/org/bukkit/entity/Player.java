// Stand-in for the Paper server API: an online player, with what their screen would show.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * Unlike Paper, where Player is an interface over a server entity, here it is a plain class that
 * holds all of its state in its own fields.
 */
public class Player extends CommandSender {
    private final UUID id;
    private final com.destroystokyo.paper.profile.PlayerProfile profile;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private int totalExperience;
    private Vector velocity = new Vector(0, 0, 0);
    private Scoreboard scoreboard;
    private boolean online = true;

    public Player(String name, boolean op, com.destroystokyo.paper.profile.PlayerProfile profile, Location location) {
        super(name, op);
        this.id = profile.getUniqueId();
        this.profile = profile;
        this.location = location;
        this.scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
    }

    public UUID getUniqueId() {
        return id;
    }

    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        return profile;
    }

    public boolean isOnline() {
        return online;
    }

    /** Set by the server when the player leaves. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        // Always returns true and fires no teleport event, whereas in Paper a cancelled teleport
        // event makes teleport return false.
        location = to.clone();
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Any value is stored here, whereas Paper throws IllegalArgumentException for health below
        // zero or above the maximum.
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void giveExp(int amount) {
        totalExperience += amount;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** An effect lasts its duration in ticks, unless replaced or removed first. */
    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        Bukkit.getScheduler().runTaskLater(null, () -> effects.remove(effect.getType(), effect), effect.getDuration());
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Timings are ignored and the title and subtitle come out as one chat message, whereas
        // Paper shows them on screen.
        sendMessage("(title) " + title + " / " + subtitle);
    }

    /** No renderer: sounds are not played. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }
}
