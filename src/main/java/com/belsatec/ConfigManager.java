/*
 * Wraps config.yml in the plugin data folder. It creates the file from the bundled copy when it is
 * missing, loads it with the bundled config.yml attached as defaults, and migrates a version 1
 * file to version 2 by adding missing key groups and saving. Typed getters read single keys, each
 * with a hard-coded fallback value. getConfig loads the file on first use if nothing is loaded
 * yet. This object is separate from JavaPlugin's own getConfig result.
 */
package com.belsatec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 配置文件管理器
 * 负责加载、保存和管理插件配置
 */
public class ConfigManager {
    private final BelsaTec plugin;
    /**
     * Null until reloadConfig runs; every getter goes through getConfig, which fills it when it is
     * null.
     */
    private FileConfiguration config;
    private File configFile;

    /**
     * 构造函数
     */
    public ConfigManager(BelsaTec plugin) {
        this.plugin = plugin;
        // The path is fixed to config.yml inside the plugin data folder.
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * 加载配置
     */
    public void loadConfig() {
        // 确保插件数据文件夹存在
        if (!plugin.getDataFolder().exists()) {
            // saveDefaultConfig below writes into this folder, so the folder is created first.
            plugin.getDataFolder().mkdirs();
        }

        // 如果配置文件不存在，创建默认的
        if (!configFile.exists()) {
            // The bundled config.yml is copied only when no file exists, so an existing user file
            // is never overwritten here.
            plugin.saveDefaultConfig();
            plugin.logInfo("创建默认配置文件");
        }

        // 加载配置
        reloadConfig();
    }

    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // YamlConfiguration.loadConfiguration does not throw; for a missing or unreadable file it
        // returns an empty configuration.
        config = YamlConfiguration.loadConfiguration(configFile);

        // 加载默认配置作为备份
        InputStream defaultConfigStream = plugin.getResource("config.yml");
        // getResource returns null when the jar has no config.yml, and in that case no defaults
        // are attached.
        if (defaultConfigStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8));
            config.setDefaults(defaultConfig);
        }

        // 检查配置版本
        checkConfigVersion();

        plugin.logInfo("配置已加载");
    }

    /**
     * 检查配置版本
     */
    private void checkConfigVersion() {
        // A file without config-version counts as version 1, so it goes through the migration.
        int configVersion = config.getInt("config-version", 1);
        // Files at version 2 or higher are left as they are.
        int currentVersion = 2; // 当前配置版本

        if (configVersion < currentVersion) {
            plugin.logWarning("检测到旧版配置文件，正在更新...");
            // Only the step from 1 to 2 has migration code, so any other pair of versions does
            // nothing in updateConfig.
            updateConfig(configVersion, currentVersion);
        }
    }

    /**
     * 更新配置版本
     */
    private void updateConfig(int fromVersion, int toVersion) {
        // 从版本1到版本2的更新
        if (fromVersion == 1 && toVersion == 2) {
            // 添加自动生成相关配置
            if (!config.contains("auto-generation.enabled")) {
                // Each key group is guarded by one sentinel key. For example, a file with
                // auto-generation.enabled but no max_attempts gets nothing added, and
                // getMaxAttempts then falls back to 50.
                config.set("auto-generation.enabled", true);
                config.set("auto-generation.require_open_sky", true);
                config.set("auto-generation.max_attempts", 50);
                config.set("auto-generation.on_failure", "notify");
            }

            // 添加命令配置部分
            if (!config.contains("commands.setlifeblocks.enabled")) {
                // The sentinel here is commands.setlifeblocks.enabled. If it is present, none of
                // the fourteen command flags below are written.
                config.set("commands.setlifeblocks.enabled", true);
                config.set("commands.setlifeblocks.allow_self_use", true);
                config.set("commands.setlifeblocks.allow_admin_use", true);
                config.set("commands.checklifeblocks.enabled", true);
                config.set("commands.checklifeblocks.allow_self_use", true);
                config.set("commands.checklifeblocks.allow_admin_use", true);
                config.set("commands.pblreload.enabled", true);
                config.set("commands.pblreload.admin_only", true);
                config.set("commands.pbldelete.enabled", true);
                config.set("commands.pbldelete.admin_only", true);
                config.set("commands.pblrevive.enabled", true);
                config.set("commands.pblrevive.admin_only", true);
                config.set("commands.pblstats.enabled", true);
                config.set("commands.pblstats.admin_only", true);
            }

            // 添加消息配置文件选项
            if (!config.contains("messages.use_external_file")) {
                config.set("messages.use_external_file", true);
                config.set("messages.external_file", "messages.yml");
            }

            // 更新配置版本
            config.set("config-version", toVersion);
            // The version is bumped in memory before saving. If the save fails, the file on disk
            // still says 1, so the same migration runs again on the next load.
            try {
                config.save(configFile);
                plugin.logInfo("配置文件已更新到版本 " + toVersion);
            } catch (IOException e) {
                plugin.logError("保存更新后的配置文件失败", e);
            }
        }
    }

    /**
     * 保存配置
     */
    public void saveConfig() {
        try {
            // Writes the in-memory config, including any migration changes and values set through
            // getConfig().set.
            config.save(configFile);
        } catch (IOException e) {
            plugin.logError("保存配置文件失败", e);
        }
    }

    /**
     * 获取配置
     */
    public FileConfiguration getConfig() {
        // Lazy load. This lets a getter work even if loadConfig was never called.
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * 获取每个玩家的方块数量
     */
    public int getBlocksPerPlayer() {
        // Each getter reads one key and returns its fallback when the key is absent or has the
        // wrong type, for example 5 when blocks.amount is missing.
        return getConfig().getInt("blocks.amount", 5);
    }

    /**
     * 获取随机分布范围
     */
    public int getSpreadRange() {
        return getConfig().getInt("blocks.spread", 5);
    }

    /**
     * 获取最小方块间距
     */
    public int getMinDistance() {
        return getConfig().getInt("blocks.min-distance", 10);
    }

    /**
     * 获取方块生成深度
     */
    public int getDepth() {
        return getConfig().getInt("blocks.depth", -1);
    }

    /**
     * 获取生命方块材料
     */
    public String getBlockMaterial() {
        // Returned as a raw string and not checked against any material list here.
        return getConfig().getString("blocks.material", "player_head");
    }

    /**
     * 是否在方块挖没时死亡
     */
    public boolean isDieWhenBlocksGone() {
        return getConfig().getBoolean("game.die_when_blocks_gone", true);
    }

    /**
     * 是否死亡后设为观察者模式
     */
    public boolean isBecomeSpectator() {
        return getConfig().getBoolean("game.become_spectator", true);
    }

    /**
     * 是否启用血量系统
     */
    public boolean isHealthSystemEnabled() {
        return getConfig().getBoolean("game.health_system", true);
    }

    /**
     * 是否启用皮肤系统
     */
    public boolean isSkinSystemEnabled() {
        return getConfig().getBoolean("skin.enabled", true);
    }

    /**
     * 获取皮肤源
     */
    public String getSkinSource() {
        return getConfig().getString("skin.source", "skinsrestorer");
    }

    /**
     * 是否使用皮肤还原
     */
    public boolean useSkinsRestorer() {
        return getConfig().getBoolean("skin.use-skinsrestorer", true);
    }

    /**
     * 获取皮肤缓存过期天数
     */
    public int getCacheExpireDays() {
        return getConfig().getInt("skin.cache.expire_days", 7);
    }

    /**
     * 是否启用自动保存
     */
    public boolean isAutoSaveEnabled() {
        return getConfig().getBoolean("storage.auto_save.enabled", true);
    }

    /**
     * 获取自动保存间隔（秒）
     */
    public int getAutoSaveInterval() {
        // The value is in seconds, with a default of 300.
        return getConfig().getInt("storage.auto_save.interval", 300);
    }

    /**
     * 获取存储类型
     */
    public String getStorageType() {
        return getConfig().getString("storage.type", "yaml");
    }

    /**
     * 是否广播方块挖没通知
     */
    public boolean isBroadcastOnBlockBreak() {
        return getConfig().getBoolean("game.broadcast.on_block_break", true);
    }

    /**
     * 是否广播玩家死亡通知
     */
    public boolean isBroadcastOnPlayerDeath() {
        return getConfig().getBoolean("game.broadcast.on_player_death", true);
    }

    /**
     * 获取广播范围
     */
    public int getBroadcastRange() {
        return getConfig().getInt("game.broadcast.range", 30);
    }

    /**
     * 是否给予经验奖励
     */
    public boolean isGiveExpReward() {
        return getConfig().getBoolean("game.break_rewards.give_exp", true);
    }

    /**
     * 获取经验奖励数量
     */
    public int getExpRewardAmount() {
        return getConfig().getInt("game.break_rewards.exp_amount", 5);
    }

    /**
     * 是否保护免受爆炸伤害
     */
    public boolean isProtectFromExplosions() {
        return getConfig().getBoolean("protection.protect_from_explosions", true);
    }

    /**
     * 是否保护免受火焰伤害
     */
    public boolean isProtectFromFire() {
        return getConfig().getBoolean("protection.protect_from_fire", true);
    }

    /**
     * 是否保护免受活塞影响
     */
    public boolean isProtectFromPistons() {
        return getConfig().getBoolean("protection.protect_from_pistons", true);
    }

    /**
     * 是否启用自动生成
     */
    public boolean isAutoGenerationEnabled() {
        return getConfig().getBoolean("auto-generation.enabled", true);
    }

    /**
     * 是否要求露天生成
     */
    public boolean isRequireOpenSky() {
        return getConfig().getBoolean("auto-generation.require_open_sky", true);
    }

    /**
     * 获取最大尝试次数
     */
    public int getMaxAttempts() {
        return getConfig().getInt("auto-generation.max_attempts", 50);
    }

    /**
     * 获取失败时的处理方式
     */
    public String getOnFailureAction() {
        return getConfig().getString("auto-generation.on_failure", "notify");
    }

    /**
     * 检查命令是否启用
     */
    public boolean isCommandEnabled(String commandName) {
        // The key is built from the name, so "pblreload" reads commands.pblreload.enabled. A
        // missing key means enabled.
        return getConfig().getBoolean("commands." + commandName + ".enabled", true);
    }

    /**
     * 检查是否允许玩家使用命令
     */
    public boolean isSelfUseAllowed(String commandName) {
        return getConfig().getBoolean("commands." + commandName + ".allow_self_use", true);
    }

    /**
     * 检查是否允许管理员使用命令
     */
    public boolean isAdminUseAllowed(String commandName) {
        return getConfig().getBoolean("commands." + commandName + ".allow_admin_use", true);
    }

    /**
     * 检查命令是否需要管理员权限
     */
    public boolean isAdminOnly(String commandName) {
        // Unlike the other command flags, admin_only falls back to false when it is missing.
        return getConfig().getBoolean("commands." + commandName + ".admin_only", false);
    }

    /**
     * 是否使用外部消息文件
     */
    public boolean useExternalMessageFile() {
        return getConfig().getBoolean("messages.use_external_file", true);
    }

    /**
     * 获取外部消息文件名
     */
    public String getExternalMessageFileName() {
        return getConfig().getString("messages.external_file", "messages.yml");
    }

    /**
     * 获取消息（如果使用外部文件，则从MessageManager获取）
     */
    public String getMessage(String path, String defaultValue) {
        // 如果使用外部文件，返回默认值（实际消息由MessageManager处理）
        if (useExternalMessageFile()) {
            // In external-file mode the default is returned unchanged, without any & translation.
            // MessageManager does the lookup and the colour handling itself.
            return defaultValue;
        }

        // 否则从config.yml的messages部分获取
        String message = getConfig().getString("messages." + path, defaultValue);
        if (message != null) {
            // Every & is replaced, so "&aHi" becomes "§aHi". Paths are looked up under messages.,
            // so "game.win" reads messages.game.win.
            message = message.replace("&", "§");
        }
        return message;
    }
}
