/*
 * Turns each player's remaining life-block count into a 0–20 health number, which is kept per UUID
 * in memory only. It is driven by checkAllPlayers, which the ten-second task in BelsaTec calls. A
 * change in the number sends a message and a sound, low values add a warning title, and reaching
 * zero eliminates the player. Potion effects are set from the block count. The tracked number is
 * separate from the player's in-game health, which is set only on death and revive.
 */
package com.belsatec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * 生命系统
 * 管理玩家血量和死亡逻辑
 */
public class LifeSystem {
    private final BelsaTec plugin;
    /**
     * Maps each UUID to the last derived health. A missing entry means the player has not been
     * checked yet or was removed on death.
     */
    private final Map<UUID, Integer> playerHealth = new HashMap<>();
    /**
     * Time in epoch milliseconds of each player's latest health drop.
     */
    private final Map<UUID, Long> lastDamageTime = new HashMap<>();

    /**
     * 构造函数
     */
    public LifeSystem(BelsaTec plugin) {
        this.plugin = plugin;
    }

    /**
     * 检查所有在线玩家的血量
     */
    public void checkAllPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            checkPlayerHealth(player);
        }
    }

    /**
     * 检查单个玩家的血量
     */
    public void checkPlayerHealth(Player player) {
        UUID playerId = player.getUniqueId();

        // 获取剩余方块数
        int remainingBlocks = plugin.getBlockManager().getRemainingBlocks(playerId);

        // 如果还没有方块数据（新玩家），跳过
        if (remainingBlocks == 0 && !plugin.getBlockManager().getAllPlayerBlocks().containsKey(playerId)) {
            // 新玩家，设置为满血
            playerHealth.put(playerId, 20);
            // Zero blocks and no block record (never given, or cleared on death or reset) is read
            // as a new player, not a dead one: the player gets 20 and no effects.
            return;
        }

        // 计算应该设置的血量
        int newHealth = calculateHealthFromBlocks(remainingBlocks);

        // 获取当前血量
        Integer currentHealth = playerHealth.get(playerId);
        // The first observation only records a baseline and returns before applyStatusEffects. A
        // player first seen with 2 blocks therefore gets no message and no effects until the next
        // check, ten seconds later.
        if (currentHealth == null) {
            playerHealth.put(playerId, newHealth);
            return;
        }

        // 如果血量变化，应用变化
        if (!currentHealth.equals(newHealth)) {
            // 更新血量
            playerHealth.put(playerId, newHealth);

            // 应用血量变化
            if (newHealth < currentHealth) {
                // 血量减少
                player.sendMessage("§c你的生命值减少了！当前: §4" + newHealth + " ❤");
                // Example: going from 3 blocks to 2 gives a stored 12 and a new 8, so this drop
                // branch runs; 8 is above 5, so no warning title is shown.
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f);

                // 记录受伤时间
                lastDamageTime.put(playerId, System.currentTimeMillis());
            } else if (newHealth > currentHealth) {
                // 血量恢复
                player.sendMessage("§a你的生命值恢复了！当前: §2" + newHealth + " ❤");
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
            }

            // 如果血量特别低，给予额外警告
            if (newHealth <= 5) {
                // With the mapping below, only 4 (one block) and 0 (no blocks) reach this
                // threshold.
                player.sendTitle("§4⚠ 警告！", "§c生命值过低！", 10, 40, 10);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 0.5f);
            }

            // 检查是否死亡（剩余方块为0）
            if (remainingBlocks == 0) {
                // Death fires only when the value changes to 0, so a player whose stored health is
                // already 0 does not trigger it again.
                handlePlayerDeath(playerId);
            }
        }

        // 应用状态效果
        applyStatusEffects(player, remainingBlocks);
    }

    /**
     * 根据剩余方块数计算血量
     */
    private int calculateHealthFromBlocks(int remainingBlocks) {
        // Each block is worth 4 health, capped at 20 for five or more blocks. For example, 3
        // blocks give 12, and 0 or a negative count gives 0.
        if (remainingBlocks >= 5) {
            return 20; // 满血
        } else if (remainingBlocks == 4) {
            return 16; // 80%
        } else if (remainingBlocks == 3) {
            return 12; // 60%
        } else if (remainingBlocks == 2) {
            return 8;  // 40%
        } else if (remainingBlocks == 1) {
            return 4;  // 20%
        } else {
            return 0;  // 死亡
        }
    }

    /**
     * 应用状态效果（根据剩余方块数）
     */
    private void applyStatusEffects(Player player, int remainingBlocks) {
        // 根据剩余方块数添加不同的效果
        if (remainingBlocks <= 2) {
            // 移动减速
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 1, true, true));

            // Slowness uses amplifier 1 (level II), and all effects last 100 ticks, which is 5
            // seconds. Weakness and blindness are added only at exactly one block, so zero blocks
            // gets slowness alone.
            if (remainingBlocks == 1) {
                // 虚弱和失明
                player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 0, true, true));
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0, true, true));
            }
        } else {
            // 移除负面效果
            player.removePotionEffect(PotionEffectType.SLOW);
            // At three or more blocks all three effect types are removed, whatever their source.
            player.removePotionEffect(PotionEffectType.WEAKNESS);
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
    }

    /**
     * 处理玩家死亡
     */
    public void handlePlayerDeath(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            // An offline player returns before any cleanup, so their block data and health entry
            // stay in place.
            return;
        }

        // 设置玩家血量为0（触发死亡动画）
        player.setHealth(0);

        // 发送死亡消息
        player.sendTitle("§4☠ 你死了！", "§c所有生命方块已被挖光", 20, 100, 20);

        // 广播全局消息
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendMessage("§4☠ 玩家 " + player.getName() + " 的生命方块已被全部挖光，惨遭淘汰！");
            onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.7f, 0.8f);
        }

        // 清理玩家数据
        plugin.getBlockManager().clearPlayerBlocks(playerId);
        // Both the block record and the health entry are cleared, so the next check finds no
        // record for this player.
        playerHealth.remove(playerId);

        // 延迟设置为旁观者模式（让死亡动画完成）
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task keeps the Player object, so it checks again whether the player is still
            // online when it runs 100 ticks (5 seconds) later.
            if (player.isOnline()) {
                player.setGameMode(GameMode.SPECTATOR);
                player.sendMessage("§e你已被淘汰，可以观察其他玩家。");
                player.sendMessage("§7等待下一轮游戏开始...");
            }
        }, 100L); // 5秒后切换到旁观者模式
    }

    /**
     * 获取玩家当前血量
     */
    public Integer getPlayerHealth(UUID playerId) {
        // Returns null for a player who has never been checked or has been eliminated.
        return playerHealth.get(playerId);
    }

    /**
     * 设置玩家血量
     */
    public void setPlayerHealth(UUID playerId, int health) {
        // The next check compares against this value. For example, setting 20 while the player has
        // 2 blocks makes that check report a drop to 8.
        playerHealth.put(playerId, health);
    }

    /**
     * 检查玩家是否存活
     */
    public boolean isPlayerAlive(UUID playerId) {
        Integer health = playerHealth.get(playerId);
        // False both when there is no entry and when the stored value is 0.
        return health != null && health > 0;
    }

    /**
     * 复活玩家
     */
    public void revivePlayer(Player player) {
        // Revive resets health, mode and food, but it does not restore blocks. The next check
        // derives health from the remaining blocks again.
        UUID playerId = player.getUniqueId();

        // 重置血量
        playerHealth.put(playerId, 20);

        // 恢复生存模式
        player.setGameMode(GameMode.SURVIVAL);
        player.setHealth(20);
        player.setFoodLevel(20);
        // Saturation is set to 5.0, on top of a full food bar.
        player.setSaturation(5.0f);

        // 移除状态效果
        player.removePotionEffect(PotionEffectType.SLOW);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.BLINDNESS);

        player.sendMessage("§a你已复活！生命值已恢复。");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
    }
}
