// Stand-in for the Paper server: one world, its players and plug-ins, and driving methods for the console and tests.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    /** The console: op, with every permission. */
    public final CommandSender console = new CommandSender("CONSOLE", true);
    /** Every line the server printed, colour codes stripped. */
    public final List<String> log = new ArrayList<>();

    /** A server whose plug-ins live in folder/plugins; it prints to out unless that is null. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public World getWorld(String name) {
        // Only the exact name matches here, while Paper looks worlds up ignoring case.
        return world.getName().equals(name) ? world : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayer(String name) {
        // Only a whole name matches here, ignoring case, while Paper also falls back to the online
        // player whose name starts with the given text most closely.
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return new OfflinePlayer(id, names.get(id));
    }

    /** The id an offline-mode server gives the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        // This id is used even for an online player, while Paper first looks the name up among
        // online and cached players.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new OfflinePlayer(id, name);
    }

    /** Whether the player has joined before: the server keeps a data file for each who has. */
    public boolean hasPlayedBefore(UUID id) {
        return playerData(id).exists();
    }

    private File playerData(UUID id) {
        return new File(folder, "world/playerdata/" + id + ".dat");
    }

    public void log(String line) {
        log(line, null);
    }

    public void log(String line, Throwable thrown) {
        String text = ChatColor.stripColor(line);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            text += System.lineSeparator() + trace;
        }
        log.add(text);
        if (out != null) {
            out.println(text);
        }
    }

    /** Loads the plug-in whose plugin.yml the loader holds, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = pluginManager.loadPlugin(loader, new File(folder, "plugins"));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void stop() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** A player joins at the world's spawn; skin is their profile's skin URL, or null. */
    public Player join(String name, boolean op, URL skin) {
        com.destroystokyo.paper.profile.PlayerProfile profile = new com.destroystokyo.paper.profile.PlayerProfile(
                getOfflinePlayer(name).getUniqueId(), name);
        profile.getTextures().setSkin(skin);
        Player player = new Player(name, op, profile, world.getSpawnLocation());
        names.put(player.getUniqueId(), name);
        File data = playerData(player.getUniqueId());
        data.getParentFile().mkdirs();
        try {
            data.createNewFile();
        } catch (IOException e) {
            log("Cannot save player data of " + name, e);
        }
        players.put(player.getUniqueId(), player);
        log(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
        log(player.getName() + " left the game");
    }

    public void respawn(Player player) {
        player.setHealth(20);
        player.setFoodLevel(20);
        player.teleport(world.getSpawnLocation());
        // The event comes after the teleport, so a listener cannot choose the place; on Paper the
        // respawn event comes first, and its respawn location is where the player appears.
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    /** Runs a typed command line; when its executor returns false the sender gets the usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            // No permission check, and no aliases or plugin-prefixed labels here, while Paper
            // checks the command's permission and accepts both kinds of label.
            Command command = plugin.getCommand(label);
            if (command != null) {
                try {
                    if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label, args)) {
                        sender.sendMessage(command.getUsage().replace("<command>", label));
                    }
                } catch (RuntimeException e) {
                    sender.sendMessage(ChatColor.RED + "An internal error occurred while performing this command");
                    log("Command failed: " + line, e);
                }
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }

    /** The player breaks the block; it becomes air unless a listener cancels. */
    public boolean breakBlock(Player player, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return !event.isCancelled();
    }

    /** The player places a block there; a cancelled place is undone. */
    public boolean placeBlock(Player player, Material type, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        Skull state = block.getState();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            state.update(true, false);
        }
        return !event.isCancelled();
    }

    /** The sidebar the player sees: its title, then its entries from the highest score down. */
    public List<String> sidebar(Player player) {
        Scoreboard board = player.getScoreboard();
        Objective objective = board.getObjective(DisplaySlot.SIDEBAR);
        List<String> lines = new ArrayList<>();
        if (objective != null) {
            lines.add(objective.getDisplayName());
            List<String> entries = new ArrayList<>(board.getEntries());
            entries.sort(Comparator.comparingInt((String entry) -> objective.getScore(entry).getScore()).reversed());
            lines.addAll(entries);
        }
        return lines;
    }
}
