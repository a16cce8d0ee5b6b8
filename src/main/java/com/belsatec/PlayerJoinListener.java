/*
 * Reacts to player joins and respawns. On join it starts loading the player's skin straight away,
 * then waits 40 ticks and reads how many life blocks the player has left. With auto-generation on
 * and none left, it generates blocks; otherwise it sends a welcome-back summary with the remaining
 * count or a new-player rules list. Generation reads spread range, open-sky requirement and
 * attempt limit from config, passes them to the block manager, then logs the result and either
 * informs the player or runs the configured failure action. On respawn, a player the life system
 * no longer counts as alive is moved to spectator mode 20 ticks later.
 */
package com.belsatec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * 玩家加入事件监听器
 * 当玩家加入时，异步加载皮肤并在启用时自动生成生命方块
 */
public class PlayerJoinListener implements Listener {
    
    /**
     * Single source of every manager the handlers use: skins, blocks, config, messages and the
     * life system.
     */
    private final BelsaTec plugin;

    public PlayerJoinListener(BelsaTec plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The UUID is captured now so the delayed task looks up the same player's blocks even
        // though it runs two seconds later.
        UUID playerId = player.getUniqueId();

        // 异步加载玩家皮肤
        plugin.getSkinManager().loadPlayerSkinAsync(player);

        // 延迟2秒执行
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // 玩家在这2秒内已离开则不处理
            if (!player.isOnline()) {
                // Without this return the task would generate blocks for, or send messages to, a
                // player who has already left.
                return;
            }
            // 检查玩家是否已有生命方块
            int remainingBlocks = plugin.getBlockManager().getRemainingBlocks(playerId);
            
            // 检查是否启用自动生成
            if (plugin.getConfigManager().isAutoGenerationEnabled() && remainingBlocks == 0) {
                // 自动生成生命方块
                generateLifeBlocksForPlayer(player);
            } else if (remainingBlocks > 0) {
                // 玩家已有生命方块，提示剩余数量
                Map<String, String> variables = new HashMap<>();
                // Reached when at least one block remains, whatever the auto-generation setting.
                // Placeholders filled here: {player}, {remaining} and {total}, e.g. 3 remaining of
                // a configured 5 yields "3" and "5".
                variables.put("player", player.getName());
                variables.put("remaining", String.valueOf(remainingBlocks));
                variables.put("total", String.valueOf(plugin.getConfigManager().getBlocksPerPlayer()));
                
                String welcomeMsg = plugin.getMessageManager().getFormattedMessage("game.player.welcome_back", 
                    "&e欢迎回来，&6{player}&e！", variables);
                String blocksMsg = plugin.getMessageManager().getFormattedMessage("game.player.remaining_blocks", 
                    "&7你还有 &e{remaining} &7个生命方块", variables);
                String checkMsg = plugin.getMessageManager().getMessage("game.player.check_blocks_hint",
                    "&7使用 &e/checklifeblocks &7查看方块位置");
                
                // The separator lines use § colour codes directly, while every other line comes
                // from the message manager.
                player.sendMessage("§a========================================");
                player.sendMessage(welcomeMsg);
                player.sendMessage(blocksMsg);
                player.sendMessage(checkMsg);
                player.sendMessage("§a========================================");
                
                // 如果剩余方块不超过2个，显示警告
                if (remainingBlocks <= 2) {
                    // Only counts of 1 or 2 reach this, since 0 takes another branch; e.g. 2
                    // remaining adds this warning plus a wither-spawn sound at half volume and
                    // normal pitch.
                    String warningMsg = plugin.getMessageManager().getMessage("game.block.warning_low_blocks",
                        "&c⚠ 警告！你的生命方块即将耗尽！");
                    player.sendMessage(warningMsg);
                    player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.0f);
                }
            } else {
                // 玩家没有生命方块，提示手动生成
                String welcomeMsg = plugin.getMessageManager().getMessage("game.player.welcome_new",
                    "&e欢迎加入游戏！");
                // Reached when no blocks remain and auto-generation is off, or when the reported
                // count is below zero.
                String setBlocksMsg = plugin.getMessageManager().getMessage("game.player.set_blocks_hint",
                    "&7使用 &e/setlifeblocks &7来设置你的生命方块");
                String rulesTitle = plugin.getMessageManager().getMessage("game.player.rules_title",
                    "&6游戏规则：");
                String rule1 = plugin.getMessageManager().getMessage("game.player.rule1",
                    "&7- 每个玩家有5个生命方块");
                String rule2 = plugin.getMessageManager().getMessage("game.player.rule2",
                    "&7- 方块被其他玩家挖光时，你将死亡");
                String rule3 = plugin.getMessageManager().getMessage("game.player.rule3",
                    "&7- 方块使用你的皮肤作为材质");
                String rule4 = plugin.getMessageManager().getMessage("game.player.rule4",
                    "&7- 你可以自由移动，但方块固定位置");
                
                player.sendMessage(welcomeMsg);
                player.sendMessage(setBlocksMsg);
                player.sendMessage(rulesTitle);
                player.sendMessage(rule1);
                player.sendMessage(rule2);
                player.sendMessage(rule3);
                player.sendMessage(rule4);
            }
        }, 40L); // 2秒延迟
    }

    /**
     * 为玩家自动生成生命方块
     */
    private void generateLifeBlocksForPlayer(Player player) {
        // Everything runs inside one try so an exception from config, the block manager or
        // messaging is logged here and does not escape the scheduled join task.
        try {
            ConfigManager config = plugin.getConfigManager();
            // The four settings are read on every call, so config changes apply to the next player
            // who triggers generation.
            int blockAmount = config.getBlocksPerPlayer();
            int spreadRange = config.getSpreadRange();
            boolean requireOpenSky = config.isRequireOpenSky();
            int maxAttempts = config.getMaxAttempts();
            
            boolean success = plugin.getBlockManager().generateLifeBlocksForPlayer(
                player, blockAmount, spreadRange, requireOpenSky, maxAttempts);
            
            if (success) {
                // 获取控制台消息并替换变量和颜色代码
                String message = plugin.getMessageManager().getMessage("console.blocks_generated",
                    "&a[BelsaTec] 已为玩家 {player} 生成 {amount} 个生命方块");
                // String.replace substitutes every occurrence; with 5 blocks, "生成 {amount} 个"
                // becomes "生成 5 个".
                message = message.replace("{player}", player.getName())
                               .replace("{amount}", String.valueOf(blockAmount));
                // 去掉 & 符号后输出到控制台日志
                String logMessage = message.replace("&", "");
                plugin.getLogger().info(logMessage);
                
                // 获取玩家消息并替换变量和颜色代码
                String playerMsg = plugin.getMessageManager().getMessage("game.block.placed",
                    "&a已为你生成 {amount} 个生命方块！");
                // The chat copy turns each & into §, so "&a已为你生成 5 个" reaches the player as
                // "§a已为你生成 5 个".
                playerMsg = playerMsg.replace("{amount}", String.valueOf(blockAmount))
                                    .replace("&", "§"); // 将颜色代码转换为Minecraft颜色代码
                player.sendMessage(playerMsg);
            } else {
                // 获取控制台消息并替换变量和颜色代码
                String failureMsg = plugin.getMessageManager().getMessage("console.error_generating_blocks",
                    "&c[BelsaTec] 为玩家 {player} 生成生命方块时失败");
                failureMsg = failureMsg.replace("{player}", player.getName());
                String logFailureMsg = failureMsg.replace("&", "");
                plugin.getLogger().warning(logFailureMsg);
                
                // 根据配置执行失败动作
                String onFailure = config.getOnFailureAction();
                // Exact, case-sensitive match: "notify" explains and suggests the manual command,
                // "teleport_to_spawn" moves the player, and any other value leaves only the
                // warning log.
                if (onFailure.equals("notify")) {
                    String notifyMsg = plugin.getMessageManager().getMessage("game.errors.cannot_generate_blocks",
                        "&c无法生成生命方块：{reason}");
                    notifyMsg = notifyMsg.replace("{reason}", "找不到合适的位置（尝试了20次）").replace("&", "§");
                    player.sendMessage(notifyMsg);
                    player.sendMessage("§7请手动使用 §e/setlifeblocks §7命令生成方块");
                } else if (onFailure.equals("teleport_to_spawn")) {
                    // Uses the spawn point of the world the player is currently in.
                    player.teleport(player.getWorld().getSpawnLocation());
                    player.sendMessage("§e已将你传送至出生点，请手动生成方块");
                }
            }
        } catch (Exception e) {
            // The exception is logged twice: once raw with its stack trace, then through the
            // configurable console message.
            plugin.getLogger().severe("为玩家 " + player.getName() + " 生成生命方块时发生错误: " + e.getMessage());
            e.printStackTrace();
            
            // 获取错误消息并替换变量和颜色代码
            String errorMsg = plugin.getMessageManager().getMessage("console.error_generating_blocks",
                "&c[BelsaTec] 为玩家 {player} 生成生命方块时出错: {error}");
            if (errorMsg != null) {
                // Exceptions without a message return null, so a fixed fallback text fills {error}
                // instead.
                String errorDetail = e.getMessage() != null ? e.getMessage() : "未知错误";
                errorMsg = errorMsg.replace("{player}", player.getName())
                                 .replace("{error}", errorDetail)
                                 .replace("&", "§");
                plugin.getLogger().severe(errorMsg);
            }
        }
    }

    /**
     * 玩家重生事件（死亡后重生）
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Players the life system still counts as alive respawn with no change.
        UUID playerId = player.getUniqueId();

        // 如果玩家不存活，设置为观察者模式
        if (!plugin.getLifeSystem().isPlayerAlive(playerId)) {
            // 延迟1秒设置模式
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Checked again after the 20-tick delay so a player who left meanwhile is not
                // switched to spectator.
                if (player.isOnline()) {
                    player.setGameMode(GameMode.SPECTATOR);
                    player.sendMessage("§e你已被淘汰，可以观察其他玩家。");
                    player.sendMessage("§7等待下一轮游戏开始...");
                }
            }, 20L); // 1秒延迟
        }
    }
}
