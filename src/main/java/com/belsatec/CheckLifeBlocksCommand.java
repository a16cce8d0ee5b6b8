/*
 * Lets a player list their own life blocks: the remaining count against the configured total,
 * optional health, a low-count warning, each block's world and coordinates, and the distance to
 * the nearest one. It checks in order that the command is enabled, that the sender is a player and
 * that self use is allowed. It then reads everything from the block manager and, when the health
 * system is on, from the life system.
 */
package com.belsatec;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheckLifeBlocksCommand implements CommandExecutor {
    
    private final BelsaTec plugin;
    
    public CheckLifeBlocksCommand(BelsaTec plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 检查命令是否启用
        if (!plugin.getConfigManager().isCommandEnabled("checklifeblocks")) {
            String message = plugin.getMessageManager().getMessage("game.errors.command_disabled", "&c此命令已被禁用！");
            sender.sendMessage(message);
            return true;
        }
        
        // Console senders are turned away under the no_permission key, with a player-only default
        // text.
        if (!(sender instanceof Player)) {
            String message = plugin.getMessageManager().getMessage("game.errors.no_permission", "&c只有玩家可以使用此命令！");
            sender.sendMessage(message);
            return true;
        }
        
        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();
        
        // 检查是否允许使用
        if (!plugin.getConfigManager().isSelfUseAllowed("checklifeblocks")) {
            String message = plugin.getMessageManager().getMessage("game.errors.no_permission", "&c你没有权限使用此命令！");
            player.sendMessage(message);
            return true;
        }
        
        // 获取生命方块位置
        List<Location> blocks = plugin.getBlockManager().getPlayerBlocks(playerId);
        // The list size serves as the remaining count; an empty list ends the command with the
        // no-blocks message.
        int remaining = blocks.size();
        
        // 从MessageManager获取消息
        MessageManager msgManager = plugin.getMessageManager();
        
        if (remaining == 0) {
            String noBlocksMsg = msgManager.getCommandMessage("checklifeblocks", "no_blocks", "&c你还没有生命方块！");
            player.sendMessage(noBlocksMsg);
            return true;
        }
        
        String successMsg = msgManager.getCommandMessage("checklifeblocks", "success", "&e你的生命方块位置：");
        player.sendMessage(successMsg);
        player.sendMessage("§7剩余方块数量: §e" + remaining + " §7/ §a" + plugin.getConfigManager().getBlocksPerPlayer());
        if (plugin.getConfigManager().isHealthSystemEnabled()) {
            Integer health = plugin.getLifeSystem().getPlayerHealth(playerId);
            // A null health is shown as 20 rather than left blank.
            player.sendMessage("§7当前生命值: §c" + (health != null ? health : "20") + " ❤");
        }
        
        // 显示警告
        if (remaining <= 2) {
            String warningMsg = msgManager.getMessage("game.block.warning_low_blocks", "&c⚠ 警告！生命方块即将耗尽！");
            player.sendMessage(warningMsg);
        }
        
        // 显示方块位置
        player.sendMessage("§7方块位置:");
        for (int i = 0; i < blocks.size(); i++) {
            Location loc = blocks.get(i);
            String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "未知世界";
            // The template is fetched on each pass, and its four placeholders are replaced with
            // the world name and the integer block coordinates.
            String locationMsg = msgManager.getMessage("game.block.location_item", "&7- {world} ({x}, {y}, {z})");
            locationMsg = locationMsg.replace("{world}", worldName)
                                    .replace("{x}", String.valueOf(loc.getBlockX()))
                                    .replace("{y}", String.valueOf(loc.getBlockY()))
                                    .replace("{z}", String.valueOf(loc.getBlockZ()));
            player.sendMessage(locationMsg);
        }
        
        // 显示最近的方块距离
        if (remaining > 0) {
            Location nearestBlock = plugin.getBlockManager().getNearestBlock(player);
            if (nearestBlock != null) {
                double distance = player.getLocation().distance(nearestBlock);
                // The int cast truncates the distance, so 12.9 blocks shows as 12.
                player.sendMessage("§7最近方块距离: §a" + (int) distance + " §7格");
            }
        }
        
        return true;
    }
}
