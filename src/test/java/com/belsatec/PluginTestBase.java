/*
 * Gives each test a fresh server rooted in a JUnit temporary folder that loads the plug-in, plus
 * helpers for data files, joins, block breaks, commands and message searches. Files written before
 * start are what the plug-in reads on enable, and restart reuses the same folder so saved data
 * carries over.
 */
package com.belsatec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.io.TempDir;

/**
 * 测试基类：在临时目录中启动替身服务器，像服务器一样从 plugin.yml 加载插件
 */
abstract class PluginTestBase {
    @TempDir
    File folder;
    Server server;
    BelsaTec plugin;

    /** 启动服务器并启用插件 */
    void start() throws Exception {
        server = new Server(folder, null);
        // The loaded plug-in is cast to BelsaTec so tests can reach its managers directly.
        plugin = (BelsaTec) server.load(getClass().getClassLoader());
    }

    /** 停止后在同一目录重新启动 */
    void restart() throws Exception {
        server.stop();
        start();
    }

    File data(String name) {
        return new File(folder, "plugins/BelsaTec/" + name);
    }

    /** 启动前写入插件数据目录中的文件 */
    void write(String name, String content) throws IOException {
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), content, StandardCharsets.UTF_8);
    }

    /** 玩家加入，并等待加入后 2 秒的处理 */
    Player join(String name, boolean op) {
        Player player = server.join(name, op, null);
        // 41 ticks is two seconds at 20 ticks per second plus one, so the delayed join work has
        // run when this returns.
        server.tick(41);
        return player;
    }

    Player join(String name) {
        return join(name, false);
    }

    static boolean got(CommandSender sender, String text) {
        // Matches substrings against everything the sender received since joining or the last
        // clear, so an earlier message can satisfy a later check.
        return sender.received.stream().anyMatch(message -> message.contains(text));
    }

    boolean logged(String text) {
        return server.log.stream().anyMatch(line -> line.contains(text));
    }

    List<Location> blocks(Player player) {
        return plugin.getBlockManager().getPlayerBlocks(player.getUniqueId());
    }

    void breakAt(Player player, Location location) {
        server.breakBlock(player, location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** breaker 挖掉 owner 的 count 个生命方块 */
    void dig(Player breaker, Player owner, int count) {
        for (int i = 0; i < count; i++) {
            // This always takes the first listed block, so it relies on each break removing that
            // block from the owner's list. Otherwise the same spot would be hit again.
            breakAt(breaker, blocks(owner).get(0));
        }
    }

    static Set<PotionEffectType> effects(Player player) {
        return player.getActivePotionEffects().stream().map(effect -> effect.getType()).collect(Collectors.toSet());
    }

    void as(CommandSender sender, String line) {
        server.dispatch(sender, line);
    }
}
