/*
 * Covers the /pbl round: colour assignment at setup, timed and untimed endings, a win when the
 * owner has left, a draw with no coloured players, and the refusals. Rounds are driven by
 * dispatching pbl rstgm and then pbl start from the console. Endings are reached by breaking
 * blocks, or by ticking after the round's start time has been moved back.
 */
package com.belsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * /pbl 回合：颜色分配、限时结束、平局和拒绝
 */
class RoundRulesTest extends PluginTestBase {

    @Test
    void sixteenDistinctColoursAndTheSeventeenthSpectates() throws Exception {
        start();
        List<Player> players = new ArrayList<>();
        for (int i = 1; i <= 17; i++) {
            players.add(server.join("P" + i, false, null));
        }
        as(server.console, "pbl rstgm");
        Set<Material> colours = new HashSet<>();
        for (Player player : players.subList(0, 16)) {
            colours.add(plugin.getGameStateManager().getPlayerColor(player.getUniqueId()));
            assertEquals(GameMode.ADVENTURE, player.getGameMode());
        }
        // Sixteen players get sixteen different colours. The seventeenth finds none left, becomes
        // a spectator and gets an empty inventory.
        assertEquals(16, colours.size());
        Player last = players.get(16);
        assertEquals(GameMode.SPECTATOR, last.getGameMode());
        assertTrue(got(last, "所有颜色都已分配，您将作为观察者参与游戏。"));
        assertEquals(0, last.getInventory().getContents().length);
    }

    @Test
    void timedRoundEndsWhenItsMinutesAreUp() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        as(server.console, "pbl rstgm");
        as(server.console, "pbl start 1");
        assertTrue(got(server.console, "限时游戏开始，持续时间: 1 分钟！"));
        assertTrue(server.sidebar(alice).contains("§e1分钟"));
        // After 200 ticks the one-minute round is still running, because its end is measured in
        // wall-clock milliseconds from gameStartTime rather than in ticks.
        server.tick(200);
        assertEquals(GameStateManager.GameState.STARTED, plugin.getGameStateManager().getCurrentState());
        assertTrue(server.sidebar(bob).contains("§e1分钟"));

        // Reflection moves the private gameStartTime one minute into the past, so the next check
        // sees the 1-minute round as over without 1200 ticks of waiting.
        Field start = GameStateManager.class.getDeclaredField("gameStartTime");
        start.setAccessible(true);
        start.setLong(plugin.getGameStateManager(), System.currentTimeMillis() - 60_000);
        server.tick(200);
        assertEquals(GameStateManager.GameState.FINISHED, plugin.getGameStateManager().getCurrentState());
        assertTrue(got(bob, "🎉 游戏结束！"));
        assertTrue(server.sidebar(alice).contains("§c游戏结束"));
    }

    @Test
    void ownerWhoLeftLosingTheLastBlockEndsTheRound() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        as(server.console, "pbl rstgm");
        as(server.console, "pbl start");
        List<Location> wool = new ArrayList<>(plugin.getGameStateManager().getPlayerBlocks().get(alice.getUniqueId()));
        // Alice quits before her blocks are broken, and the round still ends with Bob as winner,
        // so an offline owner losing the last block counts too.
        server.quit(alice);
        for (Location location : wool) {
            breakAt(bob, location);
        }
        assertEquals(GameStateManager.GameState.FINISHED, plugin.getGameStateManager().getCurrentState());
        assertTrue(got(bob, "(title) §6🎉 恭喜！ / §eBob 获得了胜利！"));
    }

    @Test
    void roundWithoutColouredPlayersEndsInADraw() throws Exception {
        start();
        Player alice = join("Alice");
        // pbl start without rstgm leaves no coloured players, so within 200 ticks the round ends
        // in a draw.
        as(server.console, "pbl start");
        server.tick(200);
        assertTrue(got(alice, "(title) §6游戏结束！ / §e平局！"));
    }

    @Test
    void pblRefusals() throws Exception {
        start();
        Player alice = join("Alice");
        as(alice, "pbl start");
        assertTrue(got(alice, "你没有权限执行此命令！"));
        // The minutes argument must parse as a whole number above zero: 0 is refused as too short,
        // and 30m as invalid.
        as(server.console, "pbl start 0");
        assertTrue(got(server.console, "游戏时间必须大于0分钟！"));
        as(server.console, "pbl start 30m");
        assertTrue(got(server.console, "无效的时间参数！"));
        as(server.console, "pbl start");
        as(server.console, "pbl start");
        assertTrue(got(server.console, "游戏已在进行中！"));
        // An unknown subcommand gets help text that ends with the console note.
        as(server.console, "pbl what");
        assertTrue(got(server.console, "注：控制台拥有执行这些命令的权限"));
    }
}
