/*
 * Turns each player's skin into a Base64-encoded JSON texture payload, keeps it in memory with a
 * per-player CustomModelData number, and uses both to build labelled player-head items. A load
 * checks the in-memory map first, then a per-player file under the skincache folder, then an async
 * task that tries the configured sources in order and falls back to a fixed default skin, writing
 * the result back to the cache file. The skin and model-data maps are shared between the main
 * thread and async tasks, which is why they are concurrent maps, and numbers come from a
 * synchronized allocator. loadAllSkins reads the YAML file before any player loads, so restored
 * numbers raise the counter before new ones are handed out, and saveSkinData writes both maps
 * back.
 */
package com.belsatec;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.yaml.snakeyaml.Yaml;

/**
 * 皮肤管理器 - 负责管理玩家皮肤和自定义模型数据
 */
public class SkinManager {
    
    private final BelsaTec plugin;
    /**
     * Maps player UUID to the Base64 texture payload; an entry here is what isSkinLoaded and
     * loadPlayerSkinAsync treat as already loaded.
     */
    private final Map<UUID, String> playerSkinData = new ConcurrentHashMap<>();
    /**
     * UUID to CustomModelData number; entries are only ever added, so a player keeps the same
     * number for the life of this object and across save and load.
     */
    private final Map<UUID, Integer> playerCustomModelData = new ConcurrentHashMap<>();
    /**
     * Written only after a skin is fetched from a source, not on cache hits.
     */
    private final Map<UUID, Long> skinLoadTime = new ConcurrentHashMap<>();
    
    /**
     * YAML file holding both maps, rewritten whole by saveSkinData.
     */
    private final File skinDataFile;
    /**
     * Holds one "<uuid>.cache" file per player containing the raw Base64 string; the file's
     * modification time is its cache age.
     */
    private final File skinCacheDir;
    
    // 下一个可用的CustomModelData编号
    private int nextCustomModelData = 1000;
    
    // 皮肤缓存过期时间（毫秒）
    private static final long SKIN_CACHE_TIME = 7 * 24 * 60 * 60 * 1000L; // 7天
    
    /**
     * Only builds the paths and creates the cache directory; no data is read until loadAllSkins
     * runs.
     */
    public SkinManager(BelsaTec plugin) {
        this.plugin = plugin;
        this.skinDataFile = new File(plugin.getDataFolder(), "skindata.yml");
        this.skinCacheDir = new File(plugin.getDataFolder(), "skincache");
        
        // Creating the directory here lets saveSkinToCache write files without checking for it.
        if (!skinCacheDir.exists()) {
            skinCacheDir.mkdirs();
        }
    }
    
    /**
     * 从文件加载皮肤数据，并加载所有在线玩家的皮肤
     */
    public void loadAllSkins() {
        // File data goes in first, so players already in the YAML skip fetching and their stored
        // model numbers lift nextCustomModelData before any new allocation.
        loadSkinDataFromFile();
        // Each online player then takes the same path as a single load, and only players missing
        // from the file get a cache read or an async fetch.
        Bukkit.getOnlinePlayers().forEach(this::loadPlayerSkinAsync);
    }
    
    /**
     * 异步加载玩家皮肤
     */
    public void loadPlayerSkinAsync(Player player) {
        UUID playerId = player.getUniqueId();
        
        // 检查是否已加载
        if (playerSkinData.containsKey(playerId)) {
            return;
        }
        
        // 尝试从缓存加载
        if (loadSkinFromCache(playerId)) {
            plugin.logInfo("从缓存加载皮肤: " + player.getName());
            return;
        }
        
        // Source lookups run off the main thread; the captured player object is used from the
        // async task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.logInfo("开始加载皮肤: " + player.getName());
                
                String skinBase64 = null;
                
                // 根据配置选择皮肤源
                String skinSource = plugin.getConfigManager().getSkinSource();
                
                // In this branch the fallback to PlayerProfile is unconditional, while the other
                // two branches check useSkinsRestorer before trying SkinsRestorer.
                if ("skinsrestorer".equalsIgnoreCase(skinSource)) {
                    // 优先使用SkinsRestorer
                    skinBase64 = getSkinFromSkinsRestorer(player);
                    
                    // 如果失败，回退到PlayerProfile
                    if (skinBase64 == null) {
                        plugin.logInfo("SkinsRestorer获取失败，尝试PlayerProfile: " + player.getName());
                        skinBase64 = getSkinFromPlayerProfile(player);
                    }
                    
                } else if ("player_profile".equalsIgnoreCase(skinSource)) {
                    // 优先使用PlayerProfile
                    skinBase64 = getSkinFromPlayerProfile(player);
                    
                    // 如果失败，回退到SkinsRestorer
                    if (skinBase64 == null && plugin.getConfigManager().useSkinsRestorer()) {
                        plugin.logInfo("PlayerProfile获取失败，尝试SkinsRestorer: " + player.getName());
                        skinBase64 = getSkinFromSkinsRestorer(player);
                    }
                    
                } else if ("local_cache".equalsIgnoreCase(skinSource)) {
                    // 尝试从缓存加载
                    if (loadSkinFromCache(playerId)) {
                        plugin.logInfo("从缓存加载皮肤: " + player.getName());
                        return;
                    }
                    
                    // 如果缓存没有，使用其他方式
                    skinBase64 = getSkinFromPlayerProfile(player);
                    if (skinBase64 == null && plugin.getConfigManager().useSkinsRestorer()) {
                        skinBase64 = getSkinFromSkinsRestorer(player);
                    }
                }
                
                // 如果所有方法都失败，使用默认皮肤
                if (skinBase64 == null) {
                    skinBase64 = getDefaultSteveSkin();
                    plugin.logWarning("所有皮肤来源都失败，使用默认Steve皮肤: " + player.getName());
                }
                
                // 保存皮肤数据
                if (skinBase64 != null) {
                    // The skin is stored before the number is allocated, so isSkinLoaded can
                    // briefly be true before a model number exists for that player.
                    playerSkinData.put(playerId, skinBase64);
                    int modelData = allocateCustomModelData(playerId);
                    
                    // 保存到缓存
                    saveSkinToCache(playerId, skinBase64);
                    skinLoadTime.put(playerId, System.currentTimeMillis());
                    
                    plugin.logInfo("皮肤加载完成: " + player.getName() + " (模型数据: " + modelData + ")");
                    
                    // 通知玩家
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            player.sendMessage("§a你的皮肤方块已准备就绪！");
                        }
                    });
                }
                
            } catch (Exception e) {
                plugin.logError("加载皮肤失败: " + player.getName(), e);
            }
        });
    }
    
    /**
     * 从SkinsRestorer获取皮肤
     */
    private String getSkinFromSkinsRestorer(Player player) {
        // Returns a Base64 payload or null; null covers the plugin being absent, classes or
        // methods missing, no data found and any reflective failure, and it lets the caller fall
        // back.
        try {
            // 检查是否安装了SkinsRestorer
            if (Bukkit.getPluginManager().getPlugin("SkinsRestorer") == null) {
                plugin.logInfo("SkinsRestorer插件未安装，跳过从SkinsRestorer获取皮肤");
                return null;
            }
            
            // 尝试使用SkinsRestorer API获取皮肤
            plugin.logInfo("尝试从SkinsRestorer获取皮肤: " + player.getName());
            
            // 使用反射调用SkinsRestorer API
            Class<?> skinsRestorerClass = Class.forName("net.skinsrestorer.api.SkinsRestorerAPI");
            Object skinsRestorerAPI = skinsRestorerClass.getMethod("getApi").invoke(null);
            
            // 获取玩家的皮肤
            Class<?> skinPropertyClass = Class.forName("net.skinsrestorer.api.property.SkinProperty");
            // Looks up by UUID first and then by name; if either method signature is missing,
            // control ends in the NoSuchMethodException handler.
            Object skinProperty = skinsRestorerAPI.getClass().getMethod("getSkinData", UUID.class)
                    .invoke(skinsRestorerAPI, player.getUniqueId());
            
            if (skinProperty == null) {
                // 尝试通过用户名获取
                skinProperty = skinsRestorerAPI.getClass().getMethod("getSkinData", String.class)
                        .invoke(skinsRestorerAPI, player.getName());
            }
            
            if (skinProperty != null) {
                String value = (String) skinPropertyClass.getMethod("getValue").invoke(skinProperty);
                String signature = (String) skinPropertyClass.getMethod("getSignature").invoke(skinProperty);
                
                // 创建Base64格式的皮肤数据
                JsonObject textureJson = new JsonObject();
                JsonObject texturesJson = new JsonObject();
                JsonObject skinJson = new JsonObject();
                
                // The returned value is appended to the texture server path to form the SKIN url,
                // giving the same textures.SKIN.url shape the other sources produce.
                skinJson.addProperty("url", "http://textures.minecraft.net/texture/" + value);
                texturesJson.add("SKIN", skinJson);
                textureJson.add("textures", texturesJson);
                textureJson.addProperty("timestamp", System.currentTimeMillis());
                
                // Base64 of the JSON text is the form stored in playerSkinData, in the cache file
                // and in the YAML file.
                String base64Texture = Base64.getEncoder().encodeToString(textureJson.toString().getBytes());
                plugin.logInfo("成功从SkinsRestorer获取皮肤: " + player.getName());
                return base64Texture;
            } else {
                plugin.logInfo("SkinsRestorer中没有找到玩家 " + player.getName() + " 的皮肤数据");
            }
            
        } catch (ClassNotFoundException e) {
            plugin.logWarning("SkinsRestorer API类未找到，插件可能未安装或版本不兼容: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            plugin.logWarning("SkinsRestorer API方法未找到，可能是版本不兼容: " + e.getMessage());
        } catch (Exception e) {
            plugin.logWarning("从SkinsRestorer获取皮肤失败: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 从PlayerProfile获取皮肤
     */
    private String getSkinFromPlayerProfile(Player player) {
        // Reads the skin URL the server already holds in the player's profile; returns null when
        // no skin URL is set or any step throws.
        try {
            // 使用Bukkit的PlayerProfile API
            PlayerProfile profile = player.getPlayerProfile();
            PlayerTextures textures = profile.getTextures();
            
            // 获取皮肤URL
            URL skinUrl = textures.getSkin();
            if (skinUrl != null) {
                // 创建Base64格式的皮肤数据
                JsonObject textureJson = new JsonObject();
                JsonObject texturesJson = new JsonObject();
                JsonObject skinJson = new JsonObject();
                
                skinJson.addProperty("url", skinUrl.toString());
                texturesJson.add("SKIN", skinJson);
                textureJson.add("textures", texturesJson);
                textureJson.addProperty("timestamp", System.currentTimeMillis());
                // Unlike the SkinsRestorer payload, this one also carries profileId and
                // profileName.
                textureJson.addProperty("profileId", player.getUniqueId().toString());
                textureJson.addProperty("profileName", player.getName());
                
                String base64Texture = Base64.getEncoder().encodeToString(textureJson.toString().getBytes());
                plugin.logInfo("成功从PlayerProfile获取皮肤: " + player.getName());
                return base64Texture;
            } else {
                plugin.logInfo("PlayerProfile中没有找到玩家 " + player.getName() + " 的皮肤URL");
            }
        } catch (Exception e) {
            plugin.logWarning("从PlayerProfile获取皮肤失败: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 从缓存加载皮肤
     */
    private boolean loadSkinFromCache(UUID playerId) {
        // Returns true only if a file for this UUID exists and is younger than seven days, after
        // putting its contents into playerSkinData and ensuring a model number.
        try {
            File cacheFile = new File(skinCacheDir, playerId.toString() + ".cache");
            if (!cacheFile.exists()) {
                return false;
            }
            
            // 检查缓存是否过期
            long lastModified = cacheFile.lastModified();
            // Example: a file modified exactly 604,800,000 ms ago gives a difference equal to
            // SKIN_CACHE_TIME and counts as expired here, while cleanupOldCache uses a strict
            // greater-than and would keep that file.
            if (System.currentTimeMillis() - lastModified >= SKIN_CACHE_TIME) {
                return false;
            }
            
            // 读取缓存数据
            String skinData = new String(Files.readAllBytes(cacheFile.toPath()));
            playerSkinData.put(playerId, skinData);
            allocateCustomModelData(playerId);
            
            return true;
        } catch (Exception e) {
            plugin.logWarning("读取皮肤缓存失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 保存皮肤到缓存
     */
    private void saveSkinToCache(UUID playerId, String skinData) {
        try {
            File cacheFile = new File(skinCacheDir, playerId.toString() + ".cache");
            // Files.write creates or overwrites the file, which also resets its modification time.
            Files.write(cacheFile.toPath(), skinData.getBytes());
        } catch (Exception e) {
            plugin.logWarning("保存皮肤缓存失败: " + e.getMessage());
        }
    }
    
    /**
     * 分配CustomModelData
     */
    private synchronized int allocateCustomModelData(UUID playerId) {
        // Synchronized so concurrent async loads cannot take the same number; an existing entry is
        // returned unchanged, so repeated calls for one player give the same number.
        if (playerCustomModelData.containsKey(playerId)) {
            return playerCustomModelData.get(playerId);
        }
        
        // Example: with the counter at 1000, the first new player gets 1000 and the counter
        // becomes 1001; after loading a file whose highest stored number is 1005, the next new
        // player gets 1006.
        int modelData = nextCustomModelData++;
        playerCustomModelData.put(playerId, modelData);
        return modelData;
    }
    
    /**
     * 获取默认Steve皮肤
     */
    private String getDefaultSteveSkin() {
        // Steve皮肤的纹理哈希
        String steveTextureHash = "8667ba71b85a4004af54457a9734eed7";

        // Builds a fixed payload in the same JSON shape as the PlayerProfile source; only the
        // timestamp differs between calls, and the result is never null.
        JsonObject textureJson = new JsonObject();
        JsonObject texturesJson = new JsonObject();
        JsonObject skinJson = new JsonObject();

        skinJson.addProperty("url", "http://textures.minecraft.net/texture/" + steveTextureHash);
        texturesJson.add("SKIN", skinJson);
        textureJson.add("textures", texturesJson);
        textureJson.addProperty("timestamp", System.currentTimeMillis());
        textureJson.addProperty("profileId", "c06f8906-4c8a-4911-9c29-ea1dbd1aab82");
        textureJson.addProperty("profileName", "Steve");

        return Base64.getEncoder().encodeToString(textureJson.toString().getBytes());
    }
    
    /**
     * 创建玩家的皮肤头颅
     */
    public ItemStack createPlayerHead(UUID playerId, String playerName) {
        // Always returns a PLAYER_HEAD stack; skin, model number, name and lore are applied only
        // when getItemMeta is non-null.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta != null) {
            String skinBase64 = playerSkinData.get(playerId);
            
            if (skinBase64 != null) {
                // 使用Paper的PlayerProfile API设置皮肤
                try {
                    // 创建textures属性
                    Class<?> profileProperty = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
                    Object property = profileProperty.getConstructor(String.class, String.class)
                            .newInstance("textures", skinBase64);
                    
                    // 创建档案并设置到头颅
                    Object profile = Bukkit.class.getMethod("createProfile", UUID.class, String.class)
                            .invoke(null, playerId, playerName);
                    profile.getClass().getMethod("setProperty", profileProperty)
                            .invoke(profile, property);
                    
                    meta.setPlayerProfile((com.destroystokyo.paper.profile.PlayerProfile) profile);
                } catch (Exception e) {
                    // On any reflective failure, as in the branch with no loaded skin, the head
                    // falls back to the offline player's profile and lets the server resolve the
                    // skin.
                    plugin.logWarning("无法设置Base64皮肤，使用离线玩家档案: " + e.getMessage());
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
                    meta.setOwningPlayer(offlinePlayer);
                }
            } else {
                // 使用离线玩家档案
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
                meta.setOwningPlayer(offlinePlayer);
            }
            
            // 设置自定义模型数据
            Integer customModelData = playerCustomModelData.get(playerId);
            if (customModelData != null) {
                meta.setCustomModelData(customModelData);
            }
            
            // 设置显示名称和Lore
            meta.setDisplayName("§e" + playerName + "的生命方块");
            
            List<String> lore = new ArrayList<>();
            lore.add("§7所有者: §e" + playerName);
            lore.add("§c⚠ 警告: 挖掘此方块将减少玩家生命值");
            // The remaining-blocks count is read when the item is created, so the lore is a
            // snapshot that existing items do not update.
            lore.add("§7剩余生命: §a" + plugin.getBlockManager().getRemainingBlocks(playerId) + "/5");
            meta.setLore(lore);
            
            head.setItemMeta(meta);
        }
        
        return head;
    }
    
    /**
     * 检查皮肤是否已加载
     */
    public boolean isSkinLoaded(UUID playerId) {
        return playerSkinData.containsKey(playerId);
    }
    
    /**
     * 获取玩家的CustomModelData
     */
    public Integer getCustomModelData(UUID playerId) {
        return playerCustomModelData.get(playerId);
    }
    
    /**
     * 获取所有皮肤数据的副本
     */
    public Map<UUID, String> getAllSkinData() {
        // Returns a copy, so callers can iterate or modify it without touching the live concurrent
        // map.
        return new HashMap<>(playerSkinData);
    }
    
    /**
     * 获取所有模型数据的副本
     */
    public Map<UUID, Integer> getAllCustomModelData() {
        return new HashMap<>(playerCustomModelData);
    }
    
    /**
     * 从文件加载皮肤数据
     */
    private void loadSkinDataFromFile() {
        // With no file, as on a first run, the maps start empty.
        if (!skinDataFile.exists()) {
            return;
        }
        
        try {
            Yaml yaml = new Yaml();
            Map<String, Object> data;
            try (FileReader reader = new FileReader(skinDataFile)) {
                data = yaml.load(reader);
            }
            
            // Expected layout: "skins" maps UUID strings to payloads and "modelData" maps UUID
            // strings to integers, matching what saveSkinData writes.
            if (data != null && data.containsKey("skins")) {
                Map<String, Object> skins = (Map<String, Object>) data.get("skins");
                for (Map.Entry<String, Object> entry : skins.entrySet()) {
                    // A malformed key makes UUID.fromString throw, and the outer catch then stops
                    // the rest of the load; entries already put stay in memory.
                    UUID playerId = UUID.fromString(entry.getKey());
                    String skinData = (String) entry.getValue();
                    playerSkinData.put(playerId, skinData);
                }
            }
            
            if (data != null && data.containsKey("modelData")) {
                Map<String, Integer> modelData = (Map<String, Integer>) data.get("modelData");
                for (Map.Entry<String, Integer> entry : modelData.entrySet()) {
                    UUID playerId = UUID.fromString(entry.getKey());
                    playerCustomModelData.put(playerId, entry.getValue());
                    // Example: with the counter at 1000 and stored numbers 1000 and 1003, the
                    // counter ends at 1004, so new players never reuse a stored number.
                    nextCustomModelData = Math.max(nextCustomModelData, entry.getValue() + 1);
                }
            }
            
            plugin.logInfo("已加载 " + playerSkinData.size() + " 个玩家的皮肤数据");
        } catch (Exception e) {
            plugin.logError("加载皮肤数据文件失败", e);
        }
    }
    
    /**
     * 保存皮肤数据到文件
     */
    public void saveSkinData() {
        try {
            // Keys are written as UUID strings because loadSkinDataFromFile parses them back with
            // UUID.fromString.
            Map<String, Object> data = new HashMap<>();
            
            Map<String, String> skins = new HashMap<>();
            for (Map.Entry<UUID, String> entry : playerSkinData.entrySet()) {
                skins.put(entry.getKey().toString(), entry.getValue());
            }
            data.put("skins", skins);
            
            Map<String, Integer> modelData = new HashMap<>();
            for (Map.Entry<UUID, Integer> entry : playerCustomModelData.entrySet()) {
                modelData.put(entry.getKey().toString(), entry.getValue());
            }
            data.put("modelData", modelData);
            
            Yaml yaml = new Yaml();
            // FileWriter replaces the whole file, so after a successful save the YAML mirrors the
            // current maps.
            try (FileWriter writer = new FileWriter(skinDataFile)) {
                yaml.dump(data, writer);
            }
            
            plugin.logInfo("皮肤数据已保存");
        } catch (Exception e) {
            plugin.logError("保存皮肤数据失败", e);
        }
    }
    
    /**
     * 清理过期的皮肤缓存
     */
    public void cleanupOldCache() {
        // listFiles returns null if the directory is missing or unreadable, and in that case
        // nothing is cleaned.
        File[] cacheFiles = skinCacheDir.listFiles();
        if (cacheFiles != null) {
            long now = System.currentTimeMillis();
            int cleaned = 0;
            
            for (File file : cacheFiles) {
                // Age is measured from the last modification, which saveSkinToCache refreshes on
                // every fetch.
                if (now - file.lastModified() > SKIN_CACHE_TIME) {
                    if (file.delete()) {
                        cleaned++;
                    }
                }
            }
            
            if (cleaned > 0) {
                plugin.logInfo("清理了 " + cleaned + " 个过期皮肤缓存");
            }
        }
    }
}
