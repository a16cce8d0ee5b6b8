/*
 * Writes one log line through the plugin's logInfo helper each time a player quits; it keeps no
 * state and changes no game data.
 */
package com.belsatec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * 玩家退出游戏事件监听器
 * 记录玩家离开游戏的日志
 */
public class PlayerQuitListener implements Listener {
    
    private final BelsaTec plugin;

    public PlayerQuitListener(BelsaTec plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.logInfo("玩家 " + player.getName() + " 离开了游戏");
    }
}
