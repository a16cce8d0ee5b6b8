/*
 * Tracks which player owns each placed player-head "life block", keeping two maps in step: owner
 * id to that owner's list of locations, and location back to owner id. Generation samples random
 * columns around the player, finds the ground, checks the spot and places a skinned, randomly
 * rotated head. Breaking a block removes it from both maps, clears the block, plays effects and
 * messages the owner, the breaker and nearby players. Every change to the maps is followed by
 * saveData, which rewrites the whole YAML file, and loadData rebuilds both maps from that file.
 */
package com.belsatec;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class PlayerBlockManager {
    private final BelsaTec plugin;
    private final SkinManager skinManager;
    /**
     * Owner id to that owner's block locations; each location listed here must also be a key in
     * blockOwners, and removeBlock, clearPlayerBlocks and resetGameBlocks update both maps
     * together.
     */
    private final Map<UUID, List<Location>> playerBlocks = new ConcurrentHashMap<>();
    /**
     * Reverse index from block location to owner id. Lookups rely on Location equality, which
     * compares world, coordinates, yaw and pitch, so callers must pass block-aligned locations
     * with zero yaw and pitch, like those built here.
     */
    private final Map<Location, UUID> blockOwners = new ConcurrentHashMap<>();
    private final Map<UUID, Material> playerBlockTypes = new ConcurrentHashMap<>();
    private final File dataFile;
    private final Random random;

    public PlayerBlockManager(BelsaTec plugin, SkinManager skinManager) {
        this.plugin = plugin;
        this.skinManager = skinManager;
        this.random = new Random();
        // blockdata.yml sits in the plugin data folder; saveData writes it and loadData reads it.
        this.dataFile = new File(plugin.getDataFolder(), "blockdata.yml");
    }

    /**
     * Reads block count, spread range, open-sky flag and attempt limit from the config. The center
     * argument is not passed on: generation searches around the player's current location.
     */
    public boolean setLifeBlocks(Player player, Location center) {
        ConfigManager config = plugin.getConfigManager();
        int blockAmount = config.getBlocksPerPlayer();
        int spreadRange = config.getSpreadRange();
        boolean requireOpenSky = config.isRequireOpenSky();
        int maxAttempts = config.getMaxAttempts();
        
        return generateLifeBlocksForPlayer(player, blockAmount, spreadRange, requireOpenSky, maxAttempts);
    }

    /**
     * Returns false without placing anything if the player already has blocks or their skin is not
     * loaded, since placePlayerHead needs the skin. Each loop pass counts as one attempt whether
     * or not a block lands, so with 5 blocks wanted and maxAttempts 10 at most 10 searches run.
     * The method returns true if at least one block was placed, even when fewer than blockAmount
     * were.
     */
    public boolean generateLifeBlocksForPlayer(Player player, int blockAmount, int spreadRange, 
                                              boolean requireOpenSky, int maxAttempts) {
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();
        
        if (hasLifeBlocks(playerId)) {
            return false;
        }
        
        if (!skinManager.isSkinLoaded(playerId)) {
            return false;
        }
        
        List<Location> blocks = new ArrayList<>();
        int blocksPlaced = 0;
        int attempts = 0;
        
        while (blocksPlaced < blockAmount && attempts < maxAttempts) {
            // 寻找合适的地面位置
            Location blockLoc = findSurfaceLocation(player.getLocation(), spreadRange, requireOpenSky);
            attempts++;
            
            // blockOwners is updated inside the loop so the next findSurfaceLocation call rejects
            // this spot and two heads never share a location.
            if (blockLoc != null && placePlayerHead(blockLoc, playerId, playerName)) {
                blocks.add(blockLoc);
                blockOwners.put(blockLoc, playerId);
                blocksPlaced++;
                
                // 播放放置效果
                spawnPlaceEffects(blockLoc);
            }
        }
        
        // The owner's list is stored only once at least one block exists, so a failed run leaves
        // no empty entry behind.
        if (blocksPlaced > 0) {
            playerBlocks.put(playerId, blocks);
            saveData();
            return true;
        }
        
        return false;
    }

    /**
     * Makes up to 20 random column samples and returns the first fitting spot, or null. Each outer
     * attempt in generateLifeBlocksForPlayer can therefore scan up to 20 full columns.
     */
    private Location findSurfaceLocation(Location center, int spreadRange, boolean requireOpenSky) {
        // 从顶部开始向下寻找地面
        for (int i = 0; i < 20; i++) {
            // With spreadRange 10, nextInt(21) gives 0..20 and the offset becomes -10..10. A
            // spreadRange of 0 always gives 0, while a negative range below zero makes the bound
            // non-positive and nextInt throws.
            int x = random.nextInt(spreadRange * 2 + 1) - spreadRange;
            int z = random.nextInt(spreadRange * 2 + 1) - spreadRange;
            
            Location testLoc = center.clone().add(x, 0, z);
            World world = testLoc.getWorld();
            if (world == null) continue;
            
            // 从世界顶部开始向下寻找固体方块
            int maxHeight = world.getMaxHeight();
            Block groundBlock = null;
            
            // The scan stops one above getMinHeight, so the lowest world layer is never tested as
            // ground.
            for (int y = maxHeight; y > world.getMinHeight(); y--) {
                testLoc.setY(y);
                Block block = testLoc.getBlock();
                Material type = block.getType();
                
                // 找到第一个固体方块（作为地面）
                if (type.isSolid() && type.isBlock() && !type.isTransparent()) {
                    groundBlock = block;
                    break;
                }
            }
            
            if (groundBlock != null) {
                // The head goes on the block above the first solid, opaque block found from the
                // top; getLocation gives integer coordinates with zero yaw and pitch, which
                // matches the map keys.
                Location surfaceLoc = groundBlock.getLocation().add(0, 1, 0); // 地面上方
                
                // 检查位置是否可用
                if (!blockOwners.containsKey(surfaceLoc) && 
                    isSuitableLocationRelaxed(surfaceLoc)) {
                    
                    // 可选：检查是否有遮挡（开阔区域）
                    if (requireOpenSky) {
                        // Any non-air block in the three spaces above the head rejects this
                        // sample, and the loop moves on to the next of its 20 tries.
                        boolean hasCover = false;
                        for (int y = 1; y <= 3; y++) {
                            Block aboveBlock = surfaceLoc.clone().add(0, y, 0).getBlock();
                            if (!aboveBlock.getType().isAir()) {
                                hasCover = true;
                                break;
                            }
                        }
                        if (hasCover) continue;
                    }
                    
                    return surfaceLoc;
                }
            }
        }
        
        return null;
    }

    /**
     * Samples up to 10 spots in an 11 by 11 area one block below the given center and returns the
     * first that passes isSuitableLocation, or null.
     */
    private Location findSuitableLocation(Location center) {
        // 在玩家周围11x11的区域内随机寻找
        for (int i = 0; i < 10; i++) {
            int x = random.nextInt(11) - 5; // -5到5
            int z = random.nextInt(11) - 5;
            
            Location testLoc = center.clone().add(x, -1, z); //优先检测脚下
            if (isSuitableLocation(testLoc)) {
                return testLoc;
            }
        }
        
        return null;
    }

    /**
     * Stricter check than isSuitableLocationRelaxed: the spot must be air, a listed non-solid
     * block, or transparent; not a liquid or liquid cauldron; and it must sit on a solid,
     * non-liquid block.
     */
    private boolean isSuitableLocation(Location location) {
        Block block = location.getBlock();
        if (blockOwners.containsKey(location)) {
            return false; // 位置已被占用
        }

        Material type = block.getType();
        if (!type.isAir()) {
            if (type.isSolid()) {
                return false; // 固体方块不适合放置
            }

            if (type == Material.WATER || type == Material.LAVA || 
                type == Material.WATER_CAULDRON || type == Material.LAVA_CAULDRON) {
                return false; // 液体不适合放置
            }

            // The listed types fall through to the support check below even if they are not
            // transparent; any other non-solid type is rejected unless transparent.
            switch (type){
                case FIRE:
                case SOUL_FIRE:
                case COBWEB:
                case BAMBOO:
                case BAMBOO_SAPLING:
                case SCAFFOLDING:
                case LADDER:
                case VINE:
                case TWISTING_VINES:
                case WEEPING_VINES:
                case GLOW_LICHEN:
                    break; // 这些方块虽然不固体，但适合放置头颅
                default:
                    if (!type.isTransparent()) {
                        return false; // 不透明且不固体的方块不适合放置
                    }
                    break;
            }
        }

        Block below = location.clone().add(0, -1, 0).getBlock();
        Material belowType = below.getType();

        // A non-solid block below, such as a slab of snow layer or a torch, is rejected here as
        // well as air.
        if (belowType.isAir() || !belowType.isSolid()) {
            return false; // 下方既不是地面也不是其他固体方块
        }

        if (block.isLiquid() || below.isLiquid()) {
            return false; // 方块或下方为液体不适合放置
        }

        return true; // 适合放置
    }

    // 宽松版本：只检查基本可用性
    private boolean isSuitableLocationRelaxed(Location location) {
        Block block = location.getBlock();
        if (blockOwners.containsKey(location)) {
            return false; // 位置已被占用
        }

        Material type = block.getType();
        if (!type.isAir()) {
            // 如果不是空气，检查是否是固体方块
            if (type.isSolid()) {
                return false;
            }
            // 检查是否是液体
            if (type == Material.WATER || type == Material.LAVA) {
                return false;
            }
        }

        // 检查下方是否是可站立的表面
        Block below = location.clone().add(0, -1, 0).getBlock();
        Material belowType = below.getType();
        if (belowType.isAir() || belowType == Material.WATER || belowType == Material.LAVA) {
            return false; // 下方为空气或液体
        }

        return true;
    }

    /**
     * Rechecks occupancy and skin, sets the block to a player head, and copies the skin profile
     * from a head item built by SkinManager onto the block's state. Any exception is logged and
     * reported as false.
     */
    private boolean placePlayerHead(Location location, UUID playerId, String playerName) {
        try {
            Block block = location.getBlock();
            
            // 双重检查位置
            if (blockOwners.containsKey(location)) {
                return false;
            }
            
            // 检查皮肤
            if (!skinManager.isSkinLoaded(playerId)) {
                plugin.logWarning("玩家 " + playerName + " 的皮肤未加载，无法放置头颅方块");
                return false;
            }
            
            // 放置头颅方块
            block.setType(Material.PLAYER_HEAD);
            
            // 获取头颅状态
            Skull skullState = (Skull) block.getState();
            
            // 创建头颅物品并获取其PlayerProfile
            ItemStack headItem = skinManager.createPlayerHead(playerId, playerName);
            SkullMeta itemMeta = (SkullMeta) headItem.getItemMeta();
            
            if (itemMeta != null) {
                // 获取头颅物品的PlayerProfile并应用到方块
                PlayerProfile profile = itemMeta.getPlayerProfile();
                if (profile != null) {
                    skullState.setOwnerProfile(profile);
                } else {
                    // 回退到原版API
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
                    skullState.setOwningPlayer(offlinePlayer);
                }
            } else {
                // 回退到原版API
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
                skullState.setOwningPlayer(offlinePlayer);
            }
            
            // 设置随机旋转（4个方向）
            BlockData blockData = block.getBlockData();
            if (blockData instanceof Rotatable) {
                Rotatable rotatable = (Rotatable) blockData;
                // Only the four cardinal faces are used, so a head never faces a diagonal.
                BlockFace[] faces = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
                rotatable.setRotation(faces[random.nextInt(faces.length)]);
                // 写入头颅状态快照，否则下面的 update 会用快照中的旧朝向覆盖
                skullState.setBlockData(rotatable);
            }
            
            // force true writes the snapshot even if the block type changed since getState;
            // applyPhysics false keeps neighbours from updating.
            skullState.update(true, false);
            
            plugin.logInfo("成功放置玩家头颅方块: " + playerName + " 在 " + location);
            return true;
            
        } catch (Exception e) {
            plugin.logError("放置玩家头颅失败: " + location, e);
            return false;
        }
    }

    /**
     * The particles are offset by 0.5 on each axis so they center on the block rather than its
     * corner.
     */
    private void spawnPlaceEffects(Location location) {
        World world = location.getWorld();
        if (world == null) return;
        
        // 播放附魔粒子效果
        world.spawnParticle(
            Particle.ENCHANTMENT_TABLE,
            location.clone().add(0.5, 0.5, 0.5),
            30,
            0.3, 0.3, 0.3,
            0.1
        );
        
        // 播放声音
        world.playSound(location, Sound.BLOCK_ANVIL_PLACE, 
                       0.5f, 1.2f);
    }

    // 根据位置获取生命方块的所有者，如果没有则返回null
    public UUID getBlockOwner(Location location) {
        return blockOwners.get(location);
    }

    /**
     * Returns false if the location has no owner or is missing from the owner's list. Otherwise it
     * drops the record from both maps, sets the block to air, plays effects and notifies with the
     * count left after removal. When the last block goes, the owner's entry stays as an empty
     * list, so hasLifeBlocks turns false while getPlayerBlocksCount still counts that player.
     */
    public boolean removeBlock(Location location, Player breaker) {
        UUID ownerId = blockOwners.get(location);
        if (ownerId == null) {
            return false;
        }

        List<Location> blocks = playerBlocks.get(ownerId);
        if (blocks != null && blocks.contains(location)) {
            // 移除方块记录
            blocks.remove(location);
            blockOwners.remove(location);
            
            // 移除方块
            location.getBlock().setType(Material.AIR);
            
            // 播放破坏效果
            spawnBreakEffects(location, breaker);
            
            // 通知玩家
            int remaining = blocks.size();
            notifyBlockBreak(ownerId, breaker, remaining);
            
            // 保存数据
            saveData();
            
            return true;
        }
        
        return false;
    }

    /**
     * breaker may be null, for example when the block is removed without a player; only the
     * knockback needs a breaker.
     */
    private void spawnBreakEffects(Location location, Player breaker) {
        World world = location.getWorld();
        if (world == null) return;
        
        // 播放方块破坏粒子
        world.spawnParticle(
            Particle.BLOCK_CRACK,
            location.clone().add(0.5, 0.5, 0.5),
            50,
            0.5, 0.5, 0.5,
            0.5,
            Material.PLAYER_HEAD.createBlockData()
        );
        
        // 播放烟雾效果
        world.spawnParticle(
            Particle.SMOKE_LARGE,
            location.clone().add(0.5, 0.5, 0.5),
            20,
            0.3, 0.3, 0.3,
            0.05
        );
        
        // 播放声音
        world.playSound(location, Sound.ENTITY_ITEM_BREAK, 
                       1.0f, 0.8f);
        world.playSound(location, Sound.BLOCK_GLASS_BREAK, 
                       0.8f, 1.0f);
        
        // 给破坏者一些反作用力效果
        if (breaker != null) {
            Location breakerLoc = breaker.getLocation();
            // The direction points from the breaker to the block; multiplying by -0.5 pushes the
            // breaker half a unit away, and the vertical part is then set to 0.3 for a small lift.
            Vector direction = location.toVector().subtract(breakerLoc.toVector()).normalize();
            breaker.setVelocity(direction.multiply(-0.5).setY(0.3));
        }
    }

    /**
     * The owner is told only while online, and the breaker only when not the owner. Nearby players
     * within 30 blocks of the breaker, or of the owner when there is no breaker, get a short
     * notice.
     */
    private void notifyBlockBreak(UUID ownerId, Player breaker, int remaining) {
        Player owner = Bukkit.getPlayer(ownerId);
        String ownerName = Bukkit.getOfflinePlayer(ownerId).getName();
        
        // 通知所有者
        if (owner != null && owner.isOnline()) {
            owner.sendMessage("§c⚠ 警告！你的生命方块被破坏了！");
            owner.sendMessage("§7破坏者: §e" + (breaker != null ? breaker.getName() : "未知"));
            // The total shown is the current config value, not the number placed at generation, so
            // after a config change remaining may not match it.
            owner.sendMessage("§7剩余生命方块: §a" + remaining + " §7/ §c" + plugin.getConfigManager().getBlocksPerPlayer());
            
            // With 5 blocks per player, the extra warning first shows when the count drops to 2.
            if (remaining <= 2) {
                owner.sendMessage("§4⚠ 警告！生命方块即将耗尽！");
            }
            
            // 播放警告声音
            owner.playSound(owner.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);
        }
        
        // 通知破坏者
        if (breaker != null && !breaker.getUniqueId().equals(ownerId)) {
            breaker.sendMessage("§6你破坏了一个生命方块！");
            breaker.sendMessage("§7所有者: §e" + (ownerName != null ? ownerName : "未知玩家"));
            breaker.sendMessage("§7对方剩余生命方块: §a" + remaining);
            // The 5 experience points go only to a breaker who is not the owner.
            breaker.giveExp(5);
            breaker.playSound(breaker.getLocation(), 
                            Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
        
        // 通知附近玩家
        World world = breaker != null ? breaker.getWorld() : 
                     owner != null ? owner.getWorld() : null;
        
        if (world != null) {
            for (Player nearby : world.getPlayers()) {
                // Owner and breaker are excluded by reference, since both already got their own
                // messages.
                if (nearby != owner && nearby != breaker && 
                    nearby.getLocation().distance(breaker != null ? breaker.getLocation() : owner.getLocation()) < 30) {
                    nearby.sendMessage("§7[附近] §e一个生命方块被破坏了！");
                }
            }
        }
    }

    public int getRemainingBlocks(UUID playerId) {
        List<Location> blocks = playerBlocks.get(playerId);
        return blocks != null ? blocks.size() : 0;
    }

    public boolean hasLifeBlocks(UUID playerId) {
        List<Location> blocks = playerBlocks.get(playerId);
        return blocks != null && !blocks.isEmpty();
    }

    public List<Location> getPlayerBlocks(UUID playerId) {
        // For a player with no entry, a fresh empty list is returned that is not stored, so adding
        // to it changes nothing; for a known player the stored list itself is returned.
        return playerBlocks.getOrDefault(playerId, new ArrayList<>());
    }

    /**
     * Removes the owner's entry, clears each block to air and drops it from blockOwners, then
     * saves even if the player had no entry.
     */
    public void clearPlayerBlocks(UUID playerId) {
        List<Location> blocks = playerBlocks.remove(playerId);
        if (blocks != null) {
            for (Location loc : blocks) {
                blockOwners.remove(loc);
                loc.getBlock().setType(Material.AIR);
            }
        }
        saveData();
    }
    
    /**
     * 移除所有玩家的生命方块（游戏重置时调用）
     */
    public void resetGameBlocks() {
        // Sets every tracked location to air before both maps are cleared, since clearing first
        // would lose the locations.
        for (Location loc : blockOwners.keySet()) {
            loc.getBlock().setType(Material.AIR);
        }
        playerBlocks.clear();
        blockOwners.clear();
        saveData();
    }

    /**
     * After clearing, hasLifeBlocks is false, so generation can run again; if the skin is not
     * loaded the player ends up with no blocks.
     */
    public boolean regeneratePlayerBlocks(Player player) {
        UUID playerId = player.getUniqueId();
        
        // 清空现有方块
        clearPlayerBlocks(playerId);
        
        // 重新生成
        return setLifeBlocks(player, player.getLocation());
    }
    
    /**
     * Counts player entries, including players whose list is now empty.
     */
    public int getPlayerBlocksCount() {
        return playerBlocks.size();
    }
    
    public int getTotalBlocksCount() {
        int total = 0;
        for (List<Location> blocks : playerBlocks.values()) {
            total += blocks.size();
        }
        return total;
    }

    /**
     * Adds entries from the file to the current maps without clearing them first. Locations whose
     * world is not loaded are skipped, and because saveData writes only what is in memory, the
     * next save drops them from the file. A failure partway leaves entries already read in place
     * and is logged.
     */
    public void loadData() {
        if (!dataFile.exists()) {
            return;
        }
        
        try (FileReader reader = new FileReader(dataFile)) {
            Yaml yaml = new Yaml();
            Map<String, Object> data = yaml.load(reader);
            if (data == null) return;
            
            if (data.containsKey("blocks")) {
                @SuppressWarnings("unchecked")
                Map<String, List<Map<String, Object>>> blocksData = 
                    (Map<String, List<Map<String, Object>>>) data.get("blocks");
                
                for (Map.Entry<String, List<Map<String, Object>>> entry : blocksData.entrySet()) {
                    UUID playerId = UUID.fromString(entry.getKey());
                    List<Location> locations = new ArrayList<>();
                    
                    for (Map<String, Object> locData : entry.getValue()) {
                        String worldName = (String) locData.get("world");
                        // saveData stores coordinates from getX, getY and getZ, which are doubles,
                        // so the values read back as Double.
                        double x = (Double) locData.get("x");
                        double y = (Double) locData.get("y");
                        double z = (Double) locData.get("z");
                        
                        World world = Bukkit.getWorld(worldName);
                        if (world != null) {
                            Location location = new Location(world, x, y, z);
                            locations.add(location);
                            blockOwners.put(location, playerId);
                        }
                    }
                    
                    // Players whose saved list is empty, or whose every world is missing, get no
                    // entry.
                    if (!locations.isEmpty()) {
                        playerBlocks.put(playerId, locations);
                    }
                }
            }
            
            plugin.logInfo("已加载 " + playerBlocks.size() + " 个玩家的方块数据");
            plugin.logInfo("总共 " + blockOwners.size() + " 个生命方块");
            
        } catch (Exception e) {
            plugin.logError("加载方块数据失败", e);
        }
    }

    /**
     * Rewrites the whole file from playerBlocks under a "blocks" key holding id strings mapped to
     * lists of world, x, y, z maps. Players with empty lists are written as empty lists, and any
     * error is logged, not thrown.
     */
    public void saveData() {
        try {
            Map<String, Object> data = new HashMap<>();
            Map<String, List<Map<String, Object>>> blocksData = new HashMap<>();
            
            for (Map.Entry<UUID, List<Location>> entry : playerBlocks.entrySet()) {
                String playerId = entry.getKey().toString();
                List<Map<String, Object>> locations = new ArrayList<>();
                
                for (Location loc : entry.getValue()) {
                    Map<String, Object> locData = new HashMap<>();
                    locData.put("world", loc.getWorld().getName());
                    locData.put("x", loc.getX());
                    locData.put("y", loc.getY());
                    locData.put("z", loc.getZ());
                    locations.add(locData);
                }
                
                blocksData.put(playerId, locations);
            }
            
            data.put("blocks", blocksData);
            
            Yaml yaml = new Yaml();
            try (FileWriter writer = new FileWriter(dataFile)) {
                yaml.dump(data, writer);
            }
            
        } catch (Exception e) {
            plugin.logError("保存方块数据失败", e);
        }
    }
    
    public Map<UUID, List<Location>> getAllPlayerBlocks() {
        // The map is copied, but the location lists inside are the same objects the manager uses.
        return new HashMap<>(playerBlocks);
    }
    
    public Map<Location, UUID> getAllBlockOwners() {
        return new HashMap<>(blockOwners);
    }
    
    public boolean isLifeBlock(Location location) {
        return blockOwners.containsKey(location);
    }
    
    public List<String> getPlayerBlockLocations(UUID playerId) {
        List<Location> blocks = playerBlocks.get(playerId);
        List<String> locations = new ArrayList<>();
        
        if (blocks != null) {
            for (Location loc : blocks) {
                // Coordinates are shown as block integers, so 10.0, 64.0, -3.0 becomes "10, 64,
                // -3".
                String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "未知世界";
                locations.add(String.format("世界: %s, 坐标: %d, %d, %d", 
                    worldName, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
            }
        }
        
        return locations;
    }
    
    /**
     * Only blocks in the player's current world are compared, since distance across worlds is not
     * allowed. Returns null when the player has no blocks or none share the world.
     */
    public Location getNearestBlock(Player player) {
        UUID playerId = player.getUniqueId();
        List<Location> blocks = playerBlocks.get(playerId);
        
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }

        Location nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        
        for (Location block : blocks) {
            // 不同世界之间无法计算距离
            if (block.getWorld() != player.getWorld()) {
                continue;
            }
            double distance = player.getLocation().distance(block);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = block;
            }
        }
        
        return nearest;
    }
    
    /**
     * totalBlocks counts blockOwners entries, while totalPlayers counts playerBlocks entries,
     * including players whose lists are empty.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalPlayers", playerBlocks.size());
        stats.put("totalBlocks", blockOwners.size());
        
        Map<String, Integer> blocksPerWorld = new HashMap<>();
        for (Location loc : blockOwners.keySet()) {
            String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "unknown";
            blocksPerWorld.put(worldName, blocksPerWorld.getOrDefault(worldName, 0) + 1);
        }
        stats.put("blocksPerWorld", blocksPerWorld);
        
        return stats;
    }
}
