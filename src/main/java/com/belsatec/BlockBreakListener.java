/*
 * Enforces life-block rules when players break or place blocks. A break is first offered to the
 * game state manager; if that does not claim it, only player heads with an owner in the block
 * manager are treated as life blocks. Breaking another player's life block removes it through the
 * block manager. Once the owner has none left, the life system's death handling runs. Messages
 * then go to the breaker, to the owner and to nearby players. Placing a head at another player's
 * recorded block position is cancelled.
 */
package com.belsatec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockBreakListener implements Listener {
    
    private final BelsaTec plugin;
    
    public BlockBreakListener(BelsaTec plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGH priority with ignoreCancelled means events already cancelled by earlier handlers are
     * skipped, and a cancellation made here is seen by handlers that run later.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player breaker = event.getPlayer();
        Block block = event.getBlock();
        Location location = block.getLocation();
        
        // 游戏中的彩色生命方块交给游戏状态管理器处理
        if (plugin.getGameStateManager().removeBlock(location, breaker)) {
            return;
        }
        
        // 检查是否是生命方块
        if (block.getType() != Material.PLAYER_HEAD && block.getType() != Material.PLAYER_WALL_HEAD) {
            return;
        }
        
        // 获取方块所属玩家
        UUID ownerId = plugin.getBlockManager().getBlockOwner(location);
        if (ownerId == null) {
            return; // 不是生命方块
        }
        
        // 不能挖自己的生命方块
        if (ownerId.equals(breaker.getUniqueId())) {
            // Creative-mode owners are not stopped, and because the method returns before
            // removeBlock, the block manager's record of that block stays unchanged.
            if (breaker.getGameMode() != GameMode.CREATIVE) {
                String message = plugin.getMessageManager().getMessage("game.errors.cannot_break_own_block", 
                    "&c你不能挖掘自己的生命方块！");
                breaker.sendMessage(message);
                event.setCancelled(true);
            }
            return;
        }
        
        // 移除方块
        if (plugin.getBlockManager().removeBlock(location, breaker)) {
            // 获取剩余方块数
            int remaining = plugin.getBlockManager().getRemainingBlocks(ownerId);
            Player owner = Bukkit.getPlayer(ownerId);
            // The name falls back from the online player to the offline record; if that also has
            // no name, a placeholder is used below.
            String ownerName = owner != null ? owner.getName() : Bukkit.getOfflinePlayer(ownerId).getName();
            
            // 检查玩家是否被淘汰
            if (remaining <= 0) {
                // Death handling runs before any message is sent, so the breaker and the owner are
                // told only after elimination has been processed.
                plugin.getLifeSystem().handlePlayerDeath(ownerId);
            }
            
            // 构建替换变量
            Map<String, String> variables = new HashMap<>();
            variables.put("owner", ownerName != null ? ownerName : "未知玩家");
            variables.put("remaining", String.valueOf(remaining));
            variables.put("total", String.valueOf(plugin.getConfigManager().getBlocksPerPlayer()));
            
            // 通知破坏者
            String breakerMsg = plugin.getMessageManager().getFormattedMessage(
                "game.block.destroyed.breaker",
                "&a你破坏了 {owner} 的生命方块！",
                variables
            );
            breaker.sendMessage(breakerMsg);
            
            // 显示剩余方块
            String remainingMsg = plugin.getMessageManager().getFormattedMessage(
                "game.block.destroyed.remaining",
                "&7剩余方块: {remaining}/{total}",
                variables
            );
            breaker.sendMessage(remainingMsg);
            
            // 特殊提示
            if (remaining == 1) {
                String lastBlockMsg = plugin.getMessageManager().getMessage(
                    "game.block.last_block_warning",
                    "&6⚡ 对方只剩最后1个生命方块了！"
                );
                breaker.sendMessage(lastBlockMsg);
                breaker.playSound(breaker.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
            }
            
            // 通知方块所有者
            if (owner != null && owner.isOnline()) {
                // 添加破坏者信息
                variables.put("breaker", breaker.getName());
                
                String ownerMsg = plugin.getMessageManager().getFormattedMessage(
                    "game.block.destroyed.owner",
                    "&c⚠ 警告！你的生命方块被 {breaker} 破坏了！剩余: {remaining}/{total}",
                    variables
                );
                owner.sendMessage(ownerMsg);
                
                // The elimination notice goes only to an online owner and only at exactly zero
                // remaining.
                if (remaining == 0) {
                    String allDestroyedMsg = plugin.getMessageManager().getMessage(
                        "game.block.all_destroyed",
                        "&c☠ 你的所有生命方块已被破坏！你已被淘汰！"
                    );
                    owner.sendMessage(allDestroyedMsg);
                }
            }
            
            // 广播消息（如果配置允许）
            if (plugin.getConfigManager().isBroadcastOnBlockBreak()) {
                variables.put("breaker", breaker.getName());
                String broadcastMsg = plugin.getMessageManager().getFormattedMessage(
                    "broadcast.block_destroyed",
                    "&6{breaker} &7破坏了 &c{owner} &7的生命方块！",
                    variables
                );
                
                // 只在玩家附近广播
                int range = plugin.getConfigManager().getBroadcastRange();
                for (Player nearby : breaker.getWorld().getPlayers()) {
                    if (nearby.getLocation().distance(breaker.getLocation()) <= range &&
                        nearby != breaker && (owner == null || nearby != owner)) {
                        nearby.sendMessage(broadcastMsg);
                    }
                }
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        
        // 检查是否在别人的生命方块位置放置头颅
        if (block.getType() == Material.PLAYER_HEAD || block.getType() == Material.PLAYER_WALL_HEAD) {
            // A head placed where another player's life block is recorded is cancelled; a head at
            // the placer's own recorded position is allowed, and other block types are never
            // checked.
            UUID ownerId = plugin.getBlockManager().getBlockOwner(block.getLocation());
            if (ownerId != null && !ownerId.equals(player.getUniqueId())) {
                String message = plugin.getMessageManager().getMessage("game.errors.cannot_place_in_block_area", 
                    "&c你不能在这里放置方块，这是别人的生命方块区域！");
                player.sendMessage(message);
                event.setCancelled(true);
            }
        }
    }
}
