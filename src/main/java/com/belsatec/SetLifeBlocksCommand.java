/*
 * Handles /setlifeblocks, dispatching on the first argument to help, admin placement for a named
 * online player, a reset of the sender's own blocks, or placement for the sender. Plain and admin
 * placement share setBlocksForPlayer, which refuses a target that already has blocks and, when the
 * target's skin is not yet loaded, starts loading it and places the blocks 40 ticks later. Each
 * result message goes to the executor when it is a different player from the target, otherwise to
 * the target.
 */
package com.belsatec;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * 设置生命方块命令实现
 */
public class SetLifeBlocksCommand implements CommandExecutor {
    
    private final BelsaTec plugin;

    public SetLifeBlocksCommand(BelsaTec plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: command enabled, player sender, "help", "other", then self-use
     * permission, then "reset". As a result, help works even where self-use is denied. Every path
     * returns true, so Bukkit never prints a usage line of its own.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 检查命令是否启用
        if (!plugin.getConfigManager().isCommandEnabled("setlifeblocks")) {
            // Runs before every other check, so a disabled command also blocks help and the admin
            // form.
            String message = plugin.getMessageManager().getMessage("game.errors.command_disabled", "&c此命令已被禁用！");
            sender.sendMessage(message);
            return true;
        }

        // 检查发送者是否为玩家
        if (!(sender instanceof Player)) {
            // Non-player senders, such as the console, get this text under the no_permission
            // message key.
            String message = plugin.getMessageManager().getMessage("game.errors.no_permission", "&c只有玩家可以使用此命令！");
            sender.sendMessage(message);
            return true;
        }

        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();

        // 检查子命令
        if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
            showHelp(player);
            return true;
        }

        // The "other" form needs both the config allowance and the belsatec.admin
        // permission. It skips the self-use check. Arguments after the target name are ignored.
        if (args.length > 0 && args[0].equalsIgnoreCase("other")) {
            // 检查管理员使用权限
            if (!plugin.getConfigManager().isAdminUseAllowed("setlifeblocks") || 
                !player.hasPermission("belsatec.admin")) {
                String message = plugin.getMessageManager().getMessage("game.errors.no_permission", "&c你没有权限使用此命令！");
                player.sendMessage(message);
                return true;
            }
            
            // "other" without a name prints usage and changes nothing.
            if (args.length < 2) {
                String usage = plugin.getMessageManager().getCommandMessage("setlifeblocks", "usage", 
                    "&c用法: /setlifeblocks [reset|other|help]");
                player.sendMessage(usage);
                return true;
            }

            // Bukkit.getPlayer only finds online players, so an offline name returns null and the
            // typed name is echoed back.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                String message = plugin.getMessageManager().getMessage("game.errors.player_not_found", "&c找不到玩家: {player}");
                message = message.replace("{player}", args[1]);
                player.sendMessage(message);
                return true;
            }

            // The admin is passed as executor so they receive the reports; naming themselves makes
            // target and executor equal, and the self messages are used.
            setBlocksForPlayer(target, player);
            return true;
        }

        // 检查自用权限
        if (!plugin.getConfigManager().isSelfUseAllowed("setlifeblocks")) {
            // Applies to both the reset form and the plain form; help and "other" have already
            // returned above.
            String message = plugin.getMessageManager().getMessage("game.errors.no_permission", "&c你没有权限使用此命令！");
            player.sendMessage(message);
            return true;
        }

        // 重置生命方块位置
        if (args.length > 0 && args[0].equalsIgnoreCase("reset")) {
            // Reset calls the block manager directly and skips setBlocksForPlayer's
            // existing-blocks and skin checks. The success text shows the configured per-player
            // count, e.g. 5, not a count from the regeneration.
            if (plugin.getBlockManager().regeneratePlayerBlocks(player)) {
                String successMsg = plugin.getMessageManager().getCommandMessage("setlifeblocks", "success",
                    "&a已为你生成 {blocks} 个生命方块！");
                player.sendMessage(successMsg.replace("{blocks}", String.valueOf(plugin.getConfigManager().getBlocksPerPlayer())));
            } else {
                player.sendMessage("§c生成失败，请确保周围有足够空间");
            }
            return true;
        }

        // 为自己生成生命方块
        setBlocksForPlayer(player, null);
        return true;
    }

    /**
     * executor is null for self-use or the admin for "other"; the two players are compared by
     * UUID, and any executor equal to the target is treated as self-use.
     */
    private void setBlocksForPlayer(Player target, Player executor) {
        UUID targetId = target.getUniqueId();
        MessageManager msgManager = plugin.getMessageManager();
        
        // 检查玩家是否已经有生命方块
        if (plugin.getBlockManager().hasLifeBlocks(targetId)) {
            if (executor != null && !targetId.equals(executor.getUniqueId())) {
                String message = msgManager.getMessage("game.errors.player_already_has_blocks", 
                    "&c玩家 {player} 已经有生命方块了！");
                message = message.replace("{player}", target.getName());
                executor.sendMessage(message);
            } else {
                String alreadyHas = msgManager.getCommandMessage("setlifeblocks", "already_has", 
                    "&c你已经有生命方块了！使用 /checklifeblocks 查看位置");
                target.sendMessage(alreadyHas);
            }
            // Returning here leaves existing blocks untouched and skips skin loading entirely.
            return;
        }

        // 检查玩家皮肤是否已加载
        if (!plugin.getSkinManager().isSkinLoaded(targetId)) {
            if (executor != null && !targetId.equals(executor.getUniqueId())) {
                String message = msgManager.getMessage("game.skin_loading", 
                    "&e玩家 {player} 的皮肤正在加载中，请稍候...");
                message = message.replace("{player}", target.getName());
                executor.sendMessage(message);
            } else {
                target.sendMessage("§e你的皮肤正在加载中，请稍候...");
                target.sendMessage("§7(如果长时间未加载完成，请重新加入服务器)");
            }
            
            // 异步加载皮肤后再生成方块
            plugin.getSkinManager().loadPlayerSkinAsync(target);
            
            // 延迟2秒后再生成方块，给皮肤加载时间
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                boolean success = plugin.getBlockManager().setLifeBlocks(target, target.getLocation());
                if (success) {
                    if (executor != null && !targetId.equals(executor.getUniqueId())) {
                        String message = msgManager.getMessage("game.blocks_generated_for_other", 
                            "&a已为玩家 {player} 生成生命方块！");
                        message = message.replace("{player}", target.getName());
                        executor.sendMessage(message);
                    } else {
                        String successMsg = msgManager.getCommandMessage("setlifeblocks", "success", 
                            "&a已为你生成 {blocks} 个生命方块！");
                        ConfigManager config = plugin.getConfigManager();
                        successMsg = successMsg.replace("{blocks}", String.valueOf(config.getBlocksPerPlayer()));
                        target.sendMessage(successMsg);
                    }
                } else {
                    if (executor != null && !targetId.equals(executor.getUniqueId())) {
                        String message = msgManager.getMessage("game.errors.failed_to_generate_blocks", 
                            "&c为玩家 {player} 生成生命方块失败！");
                        message = message.replace("{player}", target.getName());
                        executor.sendMessage(message);
                    } else {
                        target.sendMessage("§c生成失败，请稍后再试或联系管理员");
                    }
                }
            }, 40L); // 2秒延迟
            
            return;
        }

        // 设置生命方块
        boolean success = plugin.getBlockManager().setLifeBlocks(target, target.getLocation());
        
        if (success) {
            if (executor != null && !targetId.equals(executor.getUniqueId())) {
                String message = msgManager.getMessage("game.blocks_generated_for_other", 
                    "&a已为玩家 {player} 生成生命方块！");
                message = message.replace("{player}", target.getName());
                executor.sendMessage(message);
            } else {
                String successMsg = msgManager.getCommandMessage("setlifeblocks", "success", 
                    "&a已为你生成 {blocks} 个生命方块！");
                ConfigManager config = plugin.getConfigManager();
                successMsg = successMsg.replace("{blocks}", String.valueOf(config.getBlocksPerPlayer()));
                target.sendMessage(successMsg);
            }
        } else {
            if (executor != null && !targetId.equals(executor.getUniqueId())) {
                String message = msgManager.getMessage("game.errors.failed_to_generate_blocks", 
                    "&c为玩家 {player} 生成生命方块失败！");
                message = message.replace("{player}", target.getName());
                executor.sendMessage(message);
            } else {
                // Unlike the delayed path's failure text, this one points the player to a lack of
                // space around them.
                target.sendMessage("§c生成失败，请确保周围有足够空间");
            }
        }
    }

    private void showHelp(Player player) {
        // A config override for the "help" entry replaces the whole multi-line default, which is
        // one string joined with \n.
        String helpMessage = plugin.getMessageManager().getCommandMessage("setlifeblocks", "help",
            "&6=== BelsaTec 帮助 ===\n" +
            "&e/setlifeblocks &7- 设置你的生命方块\n" +
            "&e/setlifeblocks reset &7- 重置生命方块位置\n" +
            "&e/setlifeblocks other <玩家> &7- 为其他玩家设置（管理员）\n" +
            "&e/setlifeblocks help &7- 显示此帮助");
        
        player.sendMessage(helpMessage);
    }
}
