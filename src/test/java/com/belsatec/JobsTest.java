/*
 * Covers the plug-in's fifteen numbered features with one test each: enabling and saving, head
 * placement, the commands, the life check, rounds, persistence and message configuration. Every
 * test builds a fresh server in the temporary folder with start() and drives it with joins, ticks,
 * block breaks and dispatched command lines. It then checks world blocks, player state, the
 * manager views the plugin exposes, and the text each sender or the server log received.
 */
package com.belsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.profile.PlayerProfile;

/**
 * 每项功能一个测试（../shared/JOBS.md 1-15）
 */
class JobsTest extends PluginTestBase {

    @Test
    void job1EnableWritesFilesAndRegistersCommandsAndDisableSaves() throws Exception {
        start();
        assertTrue(data("config.yml").exists());
        assertTrue(data("messages.yml").exists());
        for (String name : List.of("setlifeblocks", "checklifeblocks", "pblreload", "pbldelete", "pblrevive",
                "pblstats", "pbl")) {
            // The command name is the assertion message, so a failure reports which command lacks
            // an executor.
            assertNotNull(plugin.getCommand(name).getExecutor(), name);
        }
        join("Alice");
        // Skin data is written only on save: after a join the file is still absent, and stopping
        // the server writes it with Alice's UUID inside.
        assertFalse(data("skindata.yml").exists());
        server.stop();
        assertTrue(Files.readString(data("skindata.yml").toPath()).contains(server.getOfflinePlayer("Alice").getUniqueId().toString()));
        assertTrue(data("blockdata.yml").exists());
        assertTrue(server.log.contains("[BelsaTec] BelsaTec 插件已禁用"));
    }

    @Test
    void job2JoinPlacesFiveHeadsCarryingTheSkin() throws Exception {
        start();
        // Joining with a skin URL and waiting 41 ticks lets the skin load and the delayed
        // generation run before the heads are inspected.
        Player alice = server.join("Alice", false, new URL("http://textures.example/alice"));
        server.tick(41);
        assertEquals(5, blocks(alice).size());
        for (Location location : blocks(alice)) {
            Block block = location.getBlock();
            assertEquals(Material.PLAYER_HEAD, block.getType());
            assertTrue(block.getBlockData() instanceof Rotatable);
            // The cast needs the Paper profile subtype, the one that offers hasProperty, so a
            // plain Bukkit profile on the head would fail here.
            PlayerProfile owner = (PlayerProfile) block.getState().getOwnerProfile();
            assertEquals("Alice", owner.getName());
            assertTrue(owner.hasProperty("textures"));
        }
        assertTrue(got(alice, "已为你生成 5 个生命方块！"));
        String skin = plugin.getSkinManager().getAllSkinData().get(alice.getUniqueId());
        // The stored skin value is Base64 text, and its decoded form must contain the URL given at
        // join.
        assertTrue(new String(Base64.getDecoder().decode(skin), StandardCharsets.UTF_8).contains("http://textures.example/alice"));
    }

    @Test
    void job3SetLifeBlocksForSelfResetOtherAndHelp() throws Exception {
        write("config.yml", "auto-generation:\n  enabled: false\n");
        start();
        Player alice = join("Alice");
        Player admin = join("Admin", true);
        Player bob = join("Bob");
        assertTrue(blocks(alice).isEmpty());
        as(alice, "setlifeblocks");
        assertTrue(got(alice, "已为你生成 5 个生命方块！"));
        // The copy keeps the pre-reset locations for the comparison below, whatever the manager's
        // list holds afterwards.
        List<Location> before = new ArrayList<>(blocks(alice));
        // Clearing the inbox makes the next success check prove that reset itself sent the
        // message.
        alice.received.clear();
        as(alice, "setlifeblocks reset");
        assertTrue(got(alice, "已为你生成 5 个生命方块！"));
        assertEquals(5, blocks(alice).size());
        // An old spot may still be a head only if the new set reuses it, and must be air
        // otherwise, so reset leaves no stray heads behind.
        for (Location location : before) {
            assertEquals(blocks(alice).contains(location) ? Material.PLAYER_HEAD : Material.AIR, location.getBlock().getType());
        }
        as(admin, "setlifeblocks other Bob");
        assertTrue(got(admin, "已为玩家 Bob 生成生命方块！"));
        assertEquals(5, blocks(bob).size());
        as(bob, "setlifeblocks help");
        assertTrue(got(bob, "/setlifeblocks reset"));
    }

    @Test
    void job4CheckLifeBlocksShowsCountHealthWarningAndCoordinates() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        // Bob breaks three of Alice's five heads, leaving 2 of 5, which is enough to bring up the
        // low-blocks warning.
        dig(bob, alice, 3);
        as(alice, "checklifeblocks");
        assertTrue(got(alice, "剩余方块数量: §e2 §7/ §a5"));
        assertTrue(got(alice, "当前生命值"));
        assertTrue(got(alice, "警告！生命方块即将耗尽"));
        for (Location location : blocks(alice)) {
            assertTrue(got(alice, "- world (" + location.getBlockX() + ", 65, " + location.getBlockZ() + ")"));
        }
        assertTrue(got(alice, "最近方块距离"));
    }

    @Test
    void job5BreakingAndPlacingHeads() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carol = join("Carol");
        Location own = blocks(alice).get(0);
        // A break by the owner is cancelled: the head stays and the owner gets a refusal.
        breakAt(alice, own);
        assertTrue(got(alice, "你不能挖掘自己的生命方块！"));
        assertEquals(Material.PLAYER_HEAD, own.getBlock().getType());

        breakAt(bob, own);
        assertEquals(Material.AIR, own.getBlock().getType());
        assertEquals(4, blocks(alice).size());
        assertTrue(got(bob, "你破坏了 Alice 的生命方块！"));
        assertTrue(got(alice, "你的生命方块被 Bob 破坏了！剩余: 4/5"));
        assertTrue(got(carol, "§6Bob §7破坏了 §cAlice §7的生命方块！"));
        assertEquals(5, bob.getTotalExperience());

        Location spot = blocks(alice).get(0);
        // In creative mode Alice's own break of this spot goes through and leaves air. Bob's
        // attempt to place a head there is then refused with the other-owner's-area message, and
        // the spot stays air.
        alice.setGameMode(GameMode.CREATIVE);
        breakAt(alice, spot);
        assertFalse(server.placeBlock(bob, Material.PLAYER_HEAD, spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()));
        assertTrue(got(bob, "这是别人的生命方块区域"));
        assertEquals(Material.AIR, spot.getBlock().getType());
    }

    @Test
    void job6LifeCheckSetsHealthAndEffectsFromRemainingBlocks() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        server.tick(200);
        dig(bob, alice, 3);
        // Each 200-tick wait gives the periodic life check time to run, so health and effects
        // reflect the new block count.
        server.tick(200);
        // Health drops by 4 per lost block from 20 at five blocks: 20 - 3*4 = 8 with two left, and
        // at that level only slowness applies.
        assertEquals(8, plugin.getLifeSystem().getPlayerHealth(alice.getUniqueId()));
        assertTrue(got(alice, "你的生命值减少了！当前: §48"));
        assertEquals(Set.of(PotionEffectType.SLOW), effects(alice));
    }

    @Test
    void job7ReviveRestoresSurvivalHealthFoodAndEffects() throws Exception {
        start();
        Player alice = join("Alice");
        alice.setGameMode(GameMode.SPECTATOR);
        alice.setHealth(3);
        alice.setFoodLevel(2);
        // The console can revive any online player, and revive sets mode, health and food to full
        // values whatever they were before. An unknown name gets the not-online reply.
        as(server.console, "pblrevive Alice");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(20, alice.getHealth());
        assertEquals(20, alice.getFoodLevel());
        assertTrue(got(alice, "你已复活！"));
        assertTrue(got(server.console, "玩家 Alice 已复活！"));
        as(server.console, "pblrevive");
        assertTrue(got(server.console, "用法: /pblrevive [玩家]"));
        as(server.console, "pblrevive Nobody");
        assertTrue(got(server.console, "玩家 Nobody 不在线！"));
    }

    @Test
    void job8DeleteRemovesBlocksOfOnlineAndOfflinePlayers() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        List<Location> bobs = new ArrayList<>(blocks(bob));
        // Bob has quit, so deletion must find his blocks by name as an offline player and still
        // clear his heads from the world.
        server.quit(bob);
        as(server.console, "pbldelete Bob");
        assertTrue(got(server.console, "已删除玩家 Bob 的生命方块！"));
        assertTrue(blocks(bob).isEmpty());
        assertEquals(Material.AIR, bobs.get(0).getBlock().getType());
        as(server.console, "pbldelete Alice");
        assertTrue(blocks(alice).isEmpty());
        as(server.console, "pbldelete");
        assertTrue(got(server.console, "用法: /pbldelete <玩家>"));
    }

    @Test
    void job9StatsCountPlayersBlocksAndEliminated() throws Exception {
        write("config.yml", "auto-generation:\n  enabled: false\n");
        start();
        Player alice = join("Alice");
        join("Bob");
        as(alice, "setlifeblocks");
        // Alice's blocks make up the whole total of 5. Bob joined with generation off, so he has 0
        // of 5 and counts as eliminated although he is online.
        as(server.console, "pblstats");
        assertTrue(got(server.console, "在线玩家: 2"));
        assertTrue(got(server.console, "总生命方块: 5"));
        assertTrue(got(server.console, "已淘汰玩家: 1"));
        assertTrue(got(server.console, "- Alice: §e5 §7/ §a5 §7(§a存活§7)"));
        assertTrue(got(server.console, "- Bob: §e0 §7/ §a5 §7(§c已淘汰§7)"));
    }

    @Test
    void job10ReloadReadsConfigAndMessagesAgain() throws Exception {
        start();
        Player alice = join("Alice");
        // messages.yml is changed while the server runs, and checklifeblocks keeps the old text
        // until pblreload, so messages are not re-read on each use.
        write("messages.yml", "commands:\n  checklifeblocks:\n    success: \"&b新的标题\"\n");
        as(alice, "checklifeblocks");
        assertFalse(got(alice, "新的标题"));
        write("config.yml", "commands:\n  pblstats:\n    enabled: false\n");
        as(server.console, "pblreload");
        assertTrue(got(server.console, "配置已重载！"));
        as(alice, "checklifeblocks");
        assertTrue(got(alice, "§b新的标题"));
        as(server.console, "pblstats");
        assertTrue(got(server.console, "此命令已被禁用！"));
    }

    @Test
    void job11RoundEliminatesTheLastBlockOwnerAndCrownsTheWinner() throws Exception {
        start();
        Player op = join("Op", true);
        Player alice = join("Alice");
        Player bob = join("Bob");
        bob.teleport(new Location(bob.getWorld(), 100, 65, 0));
        // rstgm makes the op a spectator and gives each other player adventure mode and a distinct
        // colour, whose item sits in inventory slot 0.
        as(server.console, "pbl rstgm");
        assertEquals(GameMode.SPECTATOR, op.getGameMode());
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        Material aliceColour = plugin.getGameStateManager().getPlayerColor(alice.getUniqueId());
        assertEquals(aliceColour, alice.getInventory().getContents()[0].getType());
        assertNotEquals(aliceColour, plugin.getGameStateManager().getPlayerColor(bob.getUniqueId()));

        as(server.console, "pbl start");
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        List<Location> wool = new ArrayList<>(plugin.getGameStateManager().getPlayerBlocks().get(alice.getUniqueId()));
        assertEquals(5, wool.size());
        server.tick(200);
        assertTrue(server.sidebar(alice).contains("§e5/5"));
        for (Location location : wool) {
            assertEquals(aliceColour, location.getBlock().getType());
            // Breaking all five of Alice's coloured blocks eliminates her back to adventure mode,
            // and with only Bob left the round finishes with him as winner.
            breakAt(bob, location);
        }
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertTrue(got(alice, "你被淘汰了！"));
        assertTrue(got(alice, "(title) §6🎉 恭喜！ / §eBob 获得了胜利！"));
        assertEquals(GameStateManager.GameState.FINISHED, plugin.getGameStateManager().getCurrentState());
    }

    @Test
    void job12BlocksAndSkinsSurviveARestart() throws Exception {
        start();
        Player alice = join("Alice");
        // The location strings are captured before the restart so the reloaded data can be
        // compared exactly, order included.
        List<String> saved = plugin.getBlockManager().getPlayerBlockLocations(alice.getUniqueId());
        // Within 6000 ticks (five minutes at 20 per second) the autosave runs, logs its message
        // and writes skindata.yml.
        server.tick(6000);
        assertTrue(server.log.contains("[BelsaTec] 数据已自动保存"));
        assertTrue(data("skindata.yml").exists());
        restart();
        assertEquals(saved, plugin.getBlockManager().getPlayerBlockLocations(alice.getUniqueId()));
        // Custom model data starts at 1000 for the first saved skin and keeps its value across the
        // restart, while the next new player, Bob, gets 1001.
        assertEquals(1000, plugin.getSkinManager().getCustomModelData(alice.getUniqueId()));
        alice = join("Alice");
        assertTrue(got(alice, "你还有 §e5 §7个生命方块"));
        Player bob = join("Bob");
        assertEquals(1001, plugin.getSkinManager().getCustomModelData(bob.getUniqueId()));
    }

    @Test
    void job13QuitIsLoggedAndBlocksStay() throws Exception {
        start();
        Player alice = join("Alice");
        server.quit(alice);
        assertTrue(server.log.contains("[BelsaTec] 玩家 Alice 离开了游戏"));
        assertEquals(5, blocks(alice).size());
        assertEquals(Material.PLAYER_HEAD, blocks(alice).get(0).getBlock().getType());
    }

    @Test
    void job14MessagesComeFromMessagesYmlWithColoursAndPlaceholders() throws Exception {
        // Only the breaker message is overridden, and the remaining-count line still comes from
        // the bundled messages, so lookup falls back per key. The & codes become section-sign
        // colours.
        write("messages.yml", "game:\n  block:\n    destroyed:\n      breaker: \"&d拆掉了 {owner} 的方块\"\n");
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        dig(bob, alice, 1);
        assertTrue(got(bob, "§d拆掉了 Alice 的方块"));
        assertTrue(got(bob, "§7剩余方块: 4/5"));
    }

    @Test
    void job15CommandSwitchesInConfig() throws Exception {
        // enabled false switches checklifeblocks off entirely, while allow_self_use false turns a
        // player's own setlifeblocks into a permission refusal.
        write("config.yml", "commands:\n  checklifeblocks:\n    enabled: false\n  setlifeblocks:\n    allow_self_use: false\n");
        start();
        Player alice = join("Alice");
        as(alice, "checklifeblocks");
        assertTrue(got(alice, "此命令已被禁用！"));
        as(alice, "setlifeblocks");
        assertTrue(got(alice, "你没有权限使用此命令！"));
    }
}
