/*
 * Checks where settings and messages come from and how joins branch. This covers messages from
 * config.yml when use_external_file is off, bundled defaults for missing keys, generation failure
 * handling, the warning to a returning player who is low on blocks, and skin cache expiry. Each
 * test writes config or cache files into the data folder, starts the server, and reads replies and
 * log lines.
 */
package com.belsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * 配置、消息来源、加入时的分支和皮肤缓存
 */
class SettingsRulesTest extends PluginTestBase {

    @Test
    void messagesComeFromConfigSectionWhenExternalFileIsOff() throws Exception {
        write("config.yml", "auto-generation:\n  enabled: false\nmessages:\n  use_external_file: false\n"
                + "  commands:\n    checklifeblocks:\n      no_blocks: \"&9配置里的消息\"\n");
        start();
        Player alice = join("Alice");
        as(alice, "checklifeblocks");
        assertTrue(got(alice, "§9配置里的消息"));
        // The hint line is not in the written section, so a missing key falls back to the bundled
        // text.
        assertTrue(got(alice, "§7使用 §e/setlifeblocks §7来设置你的生命方块"));
    }

    @Test
    void partialConfigFallsBackToBundledValues() throws Exception {
        write("config.yml", "blocks:\n  amount: 3\n");
        start();
        Player alice = join("Alice");
        // blocks.amount 3 changes the number of generated heads but not the round, which still
        // gives each player 5.
        assertEquals(3, blocks(alice).size());
        as(server.console, "pbl rstgm");
        as(server.console, "pbl start");
        assertEquals(5, plugin.getGameStateManager().getRemainingBlocks(alice.getUniqueId()));
    }

    @Test
    void failedGenerationNotifiesOrTeleportsToSpawn() throws Exception {
        // max_attempts 0 makes placement fail. The default on_failure only notifies, while
        // teleport_to_spawn moves the player to the world spawn.
        write("config.yml", "auto-generation:\n  max_attempts: 0\n");
        start();
        Player alice = join("Alice");
        assertTrue(got(alice, "无法生成生命方块：找不到合适的位置"));
        assertTrue(logged("[BelsaTec] 为玩家 Alice 生成生命方块时失败"));

        write("config.yml", "auto-generation:\n  max_attempts: 0\n  on_failure: teleport_to_spawn\n");
        as(server.console, "pblreload");
        Player bob = server.join("Bob", false, null);
        // Bob is moved to 40, 65, 40 before the 41 ticks of join handling, so ending up at spawn
        // proves the teleport happened.
        bob.teleport(new Location(bob.getWorld(), 40, 65, 40));
        server.tick(41);
        assertEquals(bob.getWorld().getSpawnLocation(), bob.getLocation());
        assertTrue(got(bob, "已将你传送至出生点，请手动生成方块"));
    }

    @Test
    void returningPlayerWithFewBlocksIsWarned() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        dig(bob, alice, 3);
        server.quit(alice);
        alice = join("Alice");
        assertTrue(got(alice, "欢迎回来，§6Alice§e！"));
        assertTrue(got(alice, "你还有 §e2 §7个生命方块"));
        assertTrue(got(alice, "警告！生命方块即将耗尽！"));
    }

    @Test
    void skinCacheIsUsedUntilItExpires() throws Exception {
        start();
        Player alice = join("Alice");
        File aliceCache = data("skincache/" + alice.getUniqueId() + ".cache");
        File bobCache = data("skincache/" + server.getOfflinePlayer("Bob").getUniqueId() + ".cache");
        assertTrue(aliceCache.exists());
        write("skincache/" + bobCache.getName(), "b2xk");
        // The file is made 8 days old (8*24*60*60*1000 ms), older than the cache lifetime these
        // checks expect, so Bob's skin is loaded fresh instead.
        bobCache.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        server.stop();
        // Deleting skindata.yml makes the next joins take their skins from the cache files or from
        // a new load.
        data("skindata.yml").delete();
        start();
        join("Alice");
        assertTrue(server.log.contains("[BelsaTec] 从缓存加载皮肤: Alice"));
        join("Bob");
        assertTrue(server.log.contains("[BelsaTec] 开始加载皮肤: Bob"));
        assertFalse(server.log.contains("[BelsaTec] 从缓存加载皮肤: Bob"));

        aliceCache.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        // An expired cache file is deleted within the next 1200 ticks.
        server.tick(1200);
        assertFalse(aliceCache.exists());
    }
}
