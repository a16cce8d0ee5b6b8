// Stand-in for the Paper server: starts it with a plug-in jar, ticks 20 times a second and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

public final class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        if (args.length != 1) {
            out.println("Usage: Console <plug-in jar>");
            return;
        }
        Server server = new Server(new File("."), out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                server.log("Console input failed", e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    run(server, line);
                } catch (RuntimeException | MalformedURLException e) {
                    server.log("Cannot run: " + line, e);
                }
            }
            server.tick(1);
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        }
    }

    private static void run(Server server, String line) throws MalformedURLException {
        String[] words = line.split("\\s+");
        Player player = words.length > 1 ? server.getPlayer(words[1]) : null;
        if (words[0].isEmpty()) {
            return;
        }
        if (words[0].equals("join")) {
            boolean op = words.length > 2 && words[2].equals("op");
            int skinAt = op ? 3 : 2;
            server.join(words[1], op, words.length > skinAt ? new URL(words[skinAt]) : null);
            return;
        }
        if (Arrays.asList("quit", "respawn", "tp", "as", "break", "place", "look").contains(words[0]) && player == null) {
            server.log("No player named " + (words.length > 1 ? words[1] : "") + " is online");
            return;
        }
        // Here join, quit, respawn, tp, as, break, place, look and block act directly on the world
        // and players, and only other lines go to the command dispatcher as the console. A Paper
        // server console instead sends every line it reads to its commands.
        switch (words[0]) {
            case "quit" -> server.quit(player);
            case "respawn" -> server.respawn(player);
            case "tp" -> player.teleport(new Location(player.getWorld(), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "as" -> server.dispatch(player, line.split("\\s+", 3)[2]);
            case "break" -> server.breakBlock(player, Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4]));
            case "place" -> server.placeBlock(player, Material.valueOf(words[2].toUpperCase()),
                    Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
            case "look" -> look(server, player);
            case "block" -> block(server, Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            default -> server.dispatch(server.console, line);
        }
    }

    private static void look(Server server, Player player) {
        Location at = player.getLocation();
        String name = "[look " + player.getName() + "] ";
        server.log(name + player.getGameMode() + ", health " + player.getHealth() + ", food " + player.getFoodLevel()
                + ", exp " + player.getTotalExperience() + ", at (" + at.getX() + ", " + at.getY() + ", " + at.getZ() + ")");
        server.log(name + "inventory " + Arrays.toString(player.getInventory().getContents())
                + ", effects " + player.getActivePotionEffects());
        for (String sidebarLine : server.sidebar(player)) {
            server.log(name + "sidebar | " + sidebarLine);
        }
    }

    private static void block(Server server, int x, int y, int z) {
        Block block = server.getWorld("world").getBlockAt(x, y, z);
        BlockData data = block.getBlockData();
        String text = "[block " + x + " " + y + " " + z + "] " + block.getType();
        if (data instanceof Rotatable) {
            text += ", rotation " + ((Rotatable) data).getRotation();
        }
        PlayerProfile owner = block.getState().getOwnerProfile();
        if (owner != null) {
            text += ", owner " + owner.getName() + ", textures " + (owner instanceof com.destroystokyo.paper.profile.PlayerProfile
                    && ((com.destroystokyo.paper.profile.PlayerProfile) owner).hasProperty("textures") ? "yes" : "no");
        }
        server.log(text);
    }
}
