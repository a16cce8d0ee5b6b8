/*
 * Resolves message text by path. It reads either an external YAML file whose name comes from
 * ConfigManager, or, when that file is disabled, ConfigManager.getMessage. Every result has &
 * turned into §, and results are cached by path and default. loadMessages depends on ConfigManager
 * already being loaded. A reload clears the cache. The helper getters add a section prefix to the
 * path, and the console variant turns § back into &.
 */
package com.belsatec;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 消息管理器
 * 负责管理游戏内消息，支持从外部文件加载
 */
public class MessageManager {
    private final BelsaTec plugin;
    private FileConfiguration messageConfig;
    private File messageFile;
    /**
     * The key is path|default and the value may be null. The cache is cleared on each successful
     * reload and when external-file mode is off at load.
     */
    private final Map<String, String> messageCache = new HashMap<>();

    /**
     * 构造函数
     */
    public MessageManager(BelsaTec plugin) {
        this.plugin = plugin;
        // A starting path only; loadMessages replaces it with the file name configured in
        // ConfigManager.
        this.messageFile = new File(plugin.getDataFolder(), "messages.yml");
    }

    /**
     * 加载消息配置
     */
    public void loadMessages() {
        // 先检查配置中是否使用外部消息文件
        ConfigManager config = plugin.getConfigManager();
        if (config.useExternalMessageFile()) {
            String fileName = config.getExternalMessageFileName();
            messageFile = new File(plugin.getDataFolder(), fileName);

            // 确保插件数据文件夹存在
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            // 如果消息文件不存在，创建默认的
            if (!messageFile.exists()) {
                // Bukkit's saveResource throws IllegalArgumentException when the jar has no
                // resource with this name.
                plugin.saveResource(fileName, false);
                plugin.logInfo("创建默认消息配置文件: " + fileName);
            }

            // 加载消息文件
            reloadMessages();
        } else {
            // 使用config.yml中的消息
            plugin.logInfo("使用config.yml中的消息配置");
            messageConfig = null;
            messageCache.clear();
        }
    }

    /**
     * 重新加载消息配置
     */
    public void reloadMessages() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.useExternalMessageFile()) {
            // When the external file is off, this returns without touching messageConfig or the
            // cache.
            return;
        }

        try {
            messageConfig = YamlConfiguration.loadConfiguration(messageFile);

            // 加载默认消息作为备份
            InputStream defaultStream = plugin.getResource(messageFile.getName());
            if (defaultStream != null) {
                YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
                messageConfig.setDefaults(defaultConfig);
            }

            // 清空缓存
            messageCache.clear();

            plugin.logInfo("消息配置已加载: " + messageFile.getName());

        } catch (Exception e) {
            plugin.logError("加载消息配置文件失败", e);
        }
    }

    /**
     * 获取消息
     */
    public String getMessage(String path, String defaultValue) {
        ConfigManager config = plugin.getConfigManager();

        // 检查缓存
        String cacheKey = path + "|" + defaultValue;
        // Example: path "game.win" with default "Win!" is cached as "game.win|Win!". The same path
        // with a different default is cached separately.
        if (messageCache.containsKey(cacheKey)) {
            return messageCache.get(cacheKey);
        }

        String message;

        // 如果使用外部消息文件，从messageConfig获取
        if (config.useExternalMessageFile() && messageConfig != null) {
            message = messageConfig.getString(path, defaultValue);
            // A missing key already yields the default, so null here can only come from a null
            // default.
            if (message == null) {
                message = defaultValue;
            }
        }
        // 否则从config.yml获取
        else {
            message = config.getMessage(path, defaultValue);
        }

        // 处理颜色代码
        if (message != null) {
            // Replaces every &, including one that is not followed by a colour code. Text from
            // config.yml has already been translated, so running it again changes nothing.
            message = message.replace("&", "§");
        }

        // 缓存消息
        messageCache.put(cacheKey, message);

        return message;
    }

    /**
     * 获取格式化消息（支持变量替换）
     */
    public String getFormattedMessage(String path, String defaultValue, Map<String, String> variables) {
        String message = getMessage(path, defaultValue);
        if (message != null && variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                // Placeholders are written {name}. With count mapped to 3, "Left: {count}" becomes
                // "Left: 3".
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return message;
    }

    /**
     * 获取控制台消息
     */
    public String getConsoleMessage(String path, String defaultValue) {
        String message = getMessage("console." + path, defaultValue);
        if (message != null) {
            // Turns § back into &, which undoes the translation made in getMessage.
            message = message.replace("§", "&");
        }
        return message;
    }

    /**
     * 获取游戏消息
     */
    public String getGameMessage(String path, String defaultValue) {
        return getMessage("game." + path, defaultValue);
    }

    /**
     * 获取命令消息
     */
    public String getCommandMessage(String command, String path, String defaultValue) {
        return getMessage("commands." + command + "." + path, defaultValue);
    }

    /**
     * 获取广播消息
     */
    public String getBroadcastMessage(String path, String defaultValue) {
        return getMessage("broadcast." + path, defaultValue);
    }

    /**
     * 检查是否使用外部消息文件
     */
    public boolean hasExternalMessageFile() {
        // Checks whether the currently chosen file exists on disk, not what the config setting
        // says.
        return messageFile.exists();
    }

    /**
     * 获取消息文件路径
     */
    public String getMessageFilePath() {
        return messageFile.getAbsolutePath();
    }
}
