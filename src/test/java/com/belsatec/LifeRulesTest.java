/*
 * Checks how the remaining life-block count sets health and potion effects, how losing the last
 * block kills and then keeps a player as spectator, and that a player with no blocks is spared.
 * Heads are broken one at a time with dig, with 200 ticks in between so the periodic life check
 * applies the new level before each assertion.
 */
package com.belsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * 生命系统：血量档位、状态效果、最后一个方块的死亡与重生
 */
class LifeRulesTest extends PluginTestBase {

    @Test
    void healthFollowsRemainingBlocksWithEffects() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        server.tick(200);
        assertEquals(20, plugin.getLifeSystem().getPlayerHealth(alice.getUniqueId()));
        // Each broken head takes 4 health: 4, 3, 2 and 1 blocks left give 16, 12, 8 and 4.
        int[] expected = {16, 12, 8, 4};
        for (int health : expected) {
            dig(bob, alice, 1);
            server.tick(200);
            assertEquals(health, plugin.getLifeSystem().getPlayerHealth(alice.getUniqueId()));
        }
        assertEquals(Set.of(PotionEffectType.SLOW, PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS), effects(alice));
        assertTrue(got(alice, "(title) §4⚠ 警告！ / §c生命值过低！"));
        assertTrue(got(bob, "对方只剩最后1个生命方块了！"));

        // Reset restores five heads, so the next check brings health back to 20 and clears every
        // effect.
        as(alice, "setlifeblocks reset");
        server.tick(200);
        assertEquals(20, plugin.getLifeSystem().getPlayerHealth(alice.getUniqueId()));
        assertTrue(got(alice, "你的生命值恢复了！当前: §220"));
        assertTrue(effects(alice).isEmpty());
    }

    @Test
    void lastBlockKillsTheOwnerWhoRespawnsAsSpectator() throws Exception {
        start();
        Player alice = join("Alice");
        Player bob = join("Bob");
        // The fifth break kills Alice at once, without waiting for a life check, and removes her
        // entry from the block map.
        dig(bob, alice, 5);
        assertEquals(0, alice.getHealth());
        assertTrue(got(alice, "(title) §4☠ 你死了！"));
        assertTrue(got(bob, "☠ 玩家 Alice 的生命方块已被全部挖光，惨遭淘汰！"));
        assertTrue(got(alice, "你的所有生命方块已被破坏！你已被淘汰！"));
        assertFalse(plugin.getBlockManager().getAllPlayerBlocks().containsKey(alice.getUniqueId()));
        assertFalse(plugin.getLifeSystem().isPlayerAlive(alice.getUniqueId()));

        server.respawn(alice);
        alice.setGameMode(GameMode.SURVIVAL);
        // Setting survival after respawn shows that within 20 ticks the plug-in forces the
        // eliminated player back into spectator mode.
        server.tick(20);
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertTrue(got(alice, "你已被淘汰，可以观察其他玩家。"));
        server.tick(400);
        // Another 400 ticks still leave exactly one elimination broadcast, so it is not repeated
        // by later checks.
        assertEquals(1, bob.received.stream().filter(message -> message.contains("惨遭淘汰")).count());
    }

    @Test
    void playerWithoutBlocksIsNotKilledByTheLifeCheck() throws Exception {
        write("config.yml", "auto-generation:\n  enabled: false\n");
        start();
        Player alice = join("Alice");
        assertTrue(got(alice, "欢迎加入游戏！"));
        assertTrue(got(alice, "- 每个玩家有5个生命方块"));
        // 600 ticks cover several life checks, and with no blocks recorded Alice keeps full health
        // and survival mode.
        server.tick(600);
        assertFalse(got(alice, "你死了"));
        assertEquals(20, alice.getHealth());
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
    }
}
