/*
 * Entry point of the plugin. On enable it builds the managers, loads config.yml and the messages,
 * registers three event listeners and the commands, loads block and skin data, and starts three
 * repeating tasks. Other classes reach the managers through the getters, or through the static
 * instance set at the start of onEnable. Block and skin data are saved on disable and every five
 * minutes. Every ten seconds a main-thread task re-derives health from the blocks, checks whether
 * the game has ended and refreshes each online player's scoreboard.
 */
package com.belsatec;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BelsaTec 插件主类
 * 每个玩家拥有若干生命方块，挖光后死亡
 */
public class BelsaTec extends JavaPlugin {
    /**
     * Set in onEnable and never cleared here, so it is null until the plugin has been enabled.
     */
    private static BelsaTec instance;
    private PlayerBlockManager blockManager;
    private SkinManager skinManager;
    private LifeSystem lifeSystem;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private GameStateManager gameStateManager;

    @Override
    public void onEnable() {
        // 设置实例
        instance = this;

        // 保存默认配置
        saveDefaultConfig();

        // 初始化管理器
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        skinManager = new SkinManager(this);
        // The block manager takes the skin manager, so the skin manager must be constructed first.
        blockManager = new PlayerBlockManager(this, skinManager);
        lifeSystem = new LifeSystem(this);
        gameStateManager = new GameStateManager(this);

        // 加载配置和消息
        configManager.loadConfig();
        // loadMessages reads the external-file setting and the file name through ConfigManager, so
        // it runs after the config load on the line above.
        messageManager.loadMessages();

        // 注册事件监听器
        getServer().getPluginManager().registerEvents(new BlockBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);

        // 注册命令
        getCommand("setlifeblocks").setExecutor(new SetLifeBlocksCommand(this));
        getCommand("checklifeblocks").setExecutor(new CheckLifeBlocksCommand(this));
        // Each of the four admin commands gets its own AdminCommands object, and each one receives
        // this plugin.
        getCommand("pblreload").setExecutor(new AdminCommands(this));
        getCommand("pbldelete").setExecutor(new AdminCommands(this));
        getCommand("pblrevive").setExecutor(new AdminCommands(this));
        getCommand("pblstats").setExecutor(new AdminCommands(this));
        getCommand("pbl").setExecutor(new PBLCommands(this));

        // 加载数据
        blockManager.loadData();

        // 加载皮肤数据
        skinManager.loadAllSkins();

        // 启动定时任务
        startScheduler();

        // 输出启动信息
        getLogger().info("§a========================================");
        // The version and author list come from the plugin's description file.
        getLogger().info("§eBelsaTec v" + getDescription().getVersion() + " 已启用");
        getLogger().info("§e作者: " + getDescription().getAuthors());
        getLogger().info("§a========================================");
    }

    @Override
    public void onDisable() {
        // 保存所有数据
        if (blockManager != null) {
            // The null checks cover the case where onEnable stopped before the managers were
            // created.
            blockManager.saveData();
        }
        if (skinManager != null) {
            skinManager.saveSkinData();
        }

        getLogger().info("§cBelsaTec 插件已禁用");
    }

    /**
     * This reloads only JavaPlugin's own configuration object. ConfigManager keeps a separate
     * FileConfiguration, which is refreshed by reloadPluginConfig instead.
     */
    @Override
    public void reloadConfig() {
        super.reloadConfig();
        getLogger().info("基础配置文件已重新加载");
    }

    /**
     * 重新加载配置和消息
     */
    public void reloadPluginConfig() {
        // The config is reloaded first so that reloadMessages sees the current external-file
        // setting.
        if (configManager != null) {
            configManager.reloadConfig();
        }
        if (messageManager != null) {
            messageManager.reloadMessages();
        }
        if (blockManager != null) {
            blockManager.loadData();
        }
        if (skinManager != null) {
            skinManager.loadAllSkins();
        }
        getLogger().info("插件配置已完全重载");
    }

    /**
     * 启动定时任务
     */
    private void startScheduler() {
        // 自动保存数据 (每5分钟)
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Runs asynchronously. 6000 ticks at 20 ticks per second is 300 seconds, and the first
            // save comes after one full period rather than at startup.
            if (blockManager != null) {
                blockManager.saveData();
            }
            if (skinManager != null) {
                skinManager.saveSkinData();
            }
            getLogger().info("数据已自动保存");
        }, 6000L, 6000L); // 5分钟 = 6000 ticks

        // 检查玩家血量 (每10秒)
        getServer().getScheduler().runTaskTimer(this, () -> {
            // runTaskTimer runs on the main server thread, so this task may change player health,
            // potion effects and scoreboards.
            if (lifeSystem != null) {
                lifeSystem.checkAllPlayers();
            }
            // 限时游戏到时结束，并刷新每个玩家的记分板
            if (gameStateManager != null) {
                gameStateManager.checkGameEnd();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Runs after checkGameEnd, so each scoreboard reflects the state that the end
                    // check left.
                    gameStateManager.updatePlayerScoreboard(player);
                }
            }
        }, 200L, 200L); // 10秒 = 200 ticks

        // 清理过期的皮肤缓存 (每分钟)
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (skinManager != null) {
                // 1200 ticks is 60 seconds, with the first run one minute after enable.
                skinManager.cleanupOldCache();
            }
        }, 1200L, 1200L); // 1分钟 = 1200 ticks
    }

    /**
     * 获取插件实例
     */
    public static BelsaTec getInstance() {
        // Returns null if called before onEnable.
        return instance;
    }

    /**
     * 获取方块管理器
     */
    public PlayerBlockManager getBlockManager() {
        return blockManager;
    }

    /**
     * 获取皮肤管理器
     */
    public SkinManager getSkinManager() {
        return skinManager;
    }

    /**
     * 获取生命系统
     */
    public LifeSystem getLifeSystem() {
        return lifeSystem;
    }

    /**
     * 获取游戏状态管理器
     */
    public GameStateManager getGameStateManager() {
        return gameStateManager;
    }

    /**
     * 获取配置管理器
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * 获取消息管理器
     */
    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * 记录日志（信息级别）
     */
    public void logInfo(String message) {
        getLogger().info(message);
    }

    /**
     * 记录日志（警告级别）
     */
    public void logWarning(String message) {
        getLogger().warning(message);
    }

    /**
     * 记录日志（错误级别）
     */
    public void logError(String message, Throwable throwable) {
        // Logs at SEVERE level together with the throwable's stack trace.
        getLogger().log(Level.SEVERE, message, throwable);
    }
}
