/*
 * Handles the admin commands pblreload, pbldelete, pblrevive and pblstats through one executor
 * that branches on the lowercased command name. Each call first passes two gates from the config
 * manager: whether the command is enabled, then whether it is admin-only for a sender without
 * belsatec.admin. Each branch then hands off to the plugin's block manager, its life system or its
 * config reload. Replies use message manager keys, each passed a built-in default text. Every path
 * returns true, so Bukkit never prints the command's registered usage itself.
 */
package com.belsatec;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AdminCommands implements CommandExecutor {
    
    /**
     * Plugin handle; the managers are fetched from it on every command instead of being stored in
     * this class.
     */
    private final BelsaTec plugin;
    
    public AdminCommands(BelsaTec plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 获取消息管理器和配置管理器
        MessageManager msgManager = plugin.getMessageManager();
        ConfigManager config = plugin.getConfigManager();
        // Lowercasing lets the comparisons below match whatever case the name arrives in; a name
        // that matches none of the four branches falls through to the unknown-command reply at the
        // end.
        String commandName = command.getName().toLowerCase();
        
        // 检查命令是否启用
        if (!config.isCommandEnabled(commandName)) {
            String message = msgManager.getMessage("game.errors.command_disabled", "&c此命令已被禁用！");
            sender.sendMessage(message);
            return true;
        }
        
        // 检查管理员权限
        if (!sender.hasPermission("belsatec.admin") && config.isAdminOnly(commandName)) {
            String message = msgManager.getMessage("game.errors.no_permission", "&c你没有权限使用此命令！");
            sender.sendMessage(message);
            return true;
        }
        
        // /pblreload 命令
        if (commandName.equals("pblreload")) {
            // The reload is left entirely to the plugin, and the success reply is sent without
            // checking any result.
            plugin.reloadPluginConfig();
            String message = msgManager.getCommandMessage("pblreload", "success", "&a配置已重载！");
            sender.sendMessage(message);
            return true;
        }
        
        // /pbldelete 命令
        if (commandName.equals("pbldelete")) {
            if (args.length < 1) {
                String usage = msgManager.getCommandMessage("pbldelete", "usage", "&c用法: /pbldelete <玩家>");
                sender.sendMessage(usage);
                return true;
            }
            
            String targetName = args[0];
            // An online player is resolved first; only when none matches does the lookup fall back
            // to the offline record below.
            Player target = Bukkit.getPlayer(targetName);
            UUID targetId;
            
            if (target != null) {
                targetId = target.getUniqueId();
            } else {
                // 尝试获取离线玩家
                try {
                    // Offline fallback by name; a name that never joined, or any exception from the
                    // lookup, is reported as player not found.
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                    if (!offlinePlayer.hasPlayedBefore()) {
                        throw new IllegalArgumentException(targetName);
                    }
                    targetId = offlinePlayer.getUniqueId();
                } catch (Exception e) {
                    String message = msgManager.getMessage("game.errors.player_not_found", "&c找不到玩家: {player}");
                    message = message.replace("{player}", targetName);
                    sender.sendMessage(message);
                    return true;
                }
            }
            
            // 删除玩家的所有方块
            plugin.getBlockManager().clearPlayerBlocks(targetId);
            String message = msgManager.getCommandMessage("pbldelete", "success", "&a已删除玩家 {player} 的生命方块！");
            message = message.replace("{player}", targetName);
            sender.sendMessage(message);
            
            return true;
        }
        
        // /pblrevive 命令
        if (commandName.equals("pblrevive")) {
            Player target;
            // With no argument the sender revives themselves; a console sender has no Player to
            // fall back on, so it gets the usage text instead.
            if (args.length < 1) {
                // 如果没有指定玩家，复活自己
                if (!(sender instanceof Player)) {
                    String usage = msgManager.getCommandMessage("pblrevive", "usage", "&c用法: /pblrevive [玩家]");
                    sender.sendMessage(usage);
                    return true;
                }
                target = (Player) sender;
            } else {
                // An explicit target must be online: unlike pbldelete there is no offline lookup,
                // because revivePlayer is handed a live Player object.
                target = Bukkit.getPlayer(args[0]);
                if (target == null) {
                    String message = msgManager.getMessage("game.errors.player_offline", "&c玩家 {player} 不在线！");
                    message = message.replace("{player}", args[0]);
                    sender.sendMessage(message);
                    return true;
                }
            }
            
            // 复活玩家
            if (plugin.getLifeSystem() != null) {
                plugin.getLifeSystem().revivePlayer(target);
                String message = msgManager.getCommandMessage("pblrevive", "success", "&a玩家 {player} 已复活！");
                message = message.replace("{player}", target.getName());
                sender.sendMessage(message);
            } else {
                sender.sendMessage("§c复活失败：生命系统未初始化");
            }
            
            return true;
        }
        
        // /pblstats 命令
        if (commandName.equals("pblstats")) {
            // 检查管理器是否初始化
            if (plugin.getBlockManager() == null) {
                sender.sendMessage("§c方块管理器未初始化");
                return true;
            }
            
            // 获取统计信息
            // The total comes from the block manager, not from counting the online players below.
            int totalBlocks = plugin.getBlockManager().getTotalBlocksCount();
            
            String title = msgManager.getCommandMessage("pblstats", "title", "&6=== BelsaTec 统计 ===");
            sender.sendMessage(title);
            
            String onlineMsg = msgManager.getCommandMessage("pblstats", "online_players", "&e在线玩家: {count}");
            onlineMsg = onlineMsg.replace("{count}", String.valueOf(Bukkit.getOnlinePlayers().size()));
            sender.sendMessage(onlineMsg);
            
            String blocksMsg = msgManager.getCommandMessage("pblstats", "total_blocks", "&e总生命方块: {count}");
            blocksMsg = blocksMsg.replace("{count}", String.valueOf(totalBlocks));
            sender.sendMessage(blocksMsg);
            
            // 统计淘汰玩家
            int eliminatedCount = 0;
            // A player counts as eliminated when the block manager reports zero remaining blocks,
            // and only online players are checked. Example: three online players holding 5, 0 and
            // 2 blocks give a count of 1.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (plugin.getBlockManager().getRemainingBlocks(player.getUniqueId()) == 0) {
                    eliminatedCount++;
                }
            }
            
            String eliminatedMsg = msgManager.getCommandMessage("pblstats", "eliminated_players", "&e已淘汰玩家: {count}");
            eliminatedMsg = eliminatedMsg.replace("{count}", String.valueOf(eliminatedCount));
            sender.sendMessage(eliminatedMsg);
            
            // 详细显示每个在线玩家的生命方块
            sender.sendMessage("§7在线玩家详情:");
            // Each line shows the remaining blocks against the configured per-player total, for
            // example 3 / 5 with an alive status; zero or fewer shows the eliminated status.
            for (Player player : Bukkit.getOnlinePlayers()) {
                int blocks = plugin.getBlockManager().getRemainingBlocks(player.getUniqueId());
                String status = blocks > 0 ? "§a存活" : "§c已淘汰";
                sender.sendMessage("§7- " + player.getName() + ": §e" + blocks + 
                                 " §7/ §a" + plugin.getConfigManager().getBlocksPerPlayer() + " §7(" + status + "§7)");
            }
            
            sender.sendMessage("§a=================================");
            
            return true;
        }
        
        // 未知命令
        String unknownMsg = msgManager.getMessage("game.errors.invalid_arguments", "&c未知的管理员命令！");
        sender.sendMessage(unknownMsg);
        return true;
    }
}
