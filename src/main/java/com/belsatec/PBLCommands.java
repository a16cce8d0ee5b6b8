/*
 * Runs the /pbl admin command. It first requires the sender to be op or hold belsatec.admin, then
 * matches the first argument case-insensitively against start or reset, and shows help otherwise.
 * Start and reset work through the plugin's GameStateManager and then message every online player.
 * onCommand always returns true, so Bukkit never prints the plugin.yml usage line.
 */
package com.belsatec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /pbl. "start" takes optional minutes, and "rstgm" or "reset" resets the game. Every
 * subcommand needs op or belsatec.admin.
 */
public class PBLCommands implements CommandExecutor {

    /**
     * Shared plugin instance, used only to reach the GameStateManager that owns the game state.
     */
    private final BelsaTec plugin;

    public PBLCommands(BelsaTec plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 检查权限
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Players and other senders such as the console pass the same op-or-permission test;
            // the branch exists only to cast to Player.
            if (!player.isOp() && !player.hasPermission("belsatec.admin")) {
                player.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
                return true;
            }
        } else if (!sender.isOp() && !sender.hasPermission("belsatec.admin")) {
            sender.sendMessage(ChatColor.RED + "你没有权限执行此命令！");
            return true;
        }

        // 如果没有参数，显示帮助
        if (args.length == 0) {
            if (sender instanceof Player) {
                showHelp((Player) sender);
            } else {
                showConsoleHelp(sender);
            }
            return true;
        }

        // Lower-casing lets "START" or "Reset" match the cases below.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "start":
                handleStartCommand(sender, args);
                break;
            // Both spellings fall through to the same reset handler.
            case "rstgm":
            case "reset":
                handleResetCommand(sender);
                break;
            // An unknown subcommand shows help instead of an error message.
            default:
                if (sender instanceof Player) {
                    showHelp((Player) sender);
                } else {
                    showConsoleHelp(sender);
                }
                break;
        }

        return true;
    }

    private void handleStartCommand(CommandSender sender, String[] args) {
        // Only the STARTED state blocks a new start; any other state may be started again.
        if (plugin.getGameStateManager().getCurrentState() == GameStateManager.GameState.STARTED) {
            sender.sendMessage(ChatColor.RED + "游戏已在进行中！");
            return;
        }

        // With no minutes argument, duration stays 0 and isTimed stays false, so the untimed start
        // path is taken.
        int duration = 0;
        boolean isTimed = false;

        if (args.length > 1) {
            try {
                // "30" gives a 30-minute timed game, while "0" or "-5" is rejected below. "abc",
                // "1.5" or a number beyond int range throws NumberFormatException. Arguments after
                // args[1] are ignored.
                duration = Integer.parseInt(args[1]);
                if (duration <= 0) {
                    sender.sendMessage(ChatColor.RED + "游戏时间必须大于0分钟！");
                    return;
                }
                isTimed = true;
                // This confirmation is sent before the game state is actually changed.
                sender.sendMessage(ChatColor.GREEN + "限时游戏开始，持续时间: " + duration + " 分钟！");
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "无效的时间参数！请输入分钟数，例如: /pbl start 30");
                return;
            }
        } else {
            sender.sendMessage(ChatColor.GREEN + "游戏开始！");
        }

        // 开始游戏
        if (isTimed) {
            plugin.getGameStateManager().startTimedGame(duration);
        } else {
            plugin.getGameStateManager().startGame();
        }

        // 广播开始消息
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // A player who runs the command is also online, so they receive this broadcast as well
            // as their own confirmation.
            onlinePlayer.sendMessage(ChatColor.GOLD + "游戏开始！保护好你的生命方块！");
            if (isTimed) {
                onlinePlayer.sendMessage(ChatColor.YELLOW + "限时: " + duration + " 分钟");
            }
        }
    }

    private void handleResetCommand(CommandSender sender) {
        // Reset has no state check and runs whether or not a game is in progress.
        plugin.getGameStateManager().resetGame();
        sender.sendMessage(ChatColor.YELLOW + "游戏已重置，所有玩家回到等待状态。");

        // 广播重置消息
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendMessage(ChatColor.GOLD + "游戏已重置，请等待重新分配颜色。");
        }
    }

    private void showHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "=== BelsaTec 命令 ===");
        player.sendMessage(ChatColor.YELLOW + "/pbl start [时间(分钟)] - 开始游戏，可选限时");
        player.sendMessage(ChatColor.YELLOW + "/pbl rstgm - 重置游戏");
        player.sendMessage(ChatColor.GRAY + "注：只有管理员(权限)可以执行这些命令");
    }

    /**
     * Differs from showHelp only in its final note, which suits a non-player sender.
     */
    private void showConsoleHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== BelsaTec 命令 ===");
        sender.sendMessage(ChatColor.YELLOW + "/pbl start [时间(分钟)] - 开始游戏，可选限时");
        sender.sendMessage(ChatColor.YELLOW + "/pbl rstgm - 重置游戏");
        sender.sendMessage(ChatColor.GRAY + "注：控制台拥有执行这些命令的权限");
    }
}
