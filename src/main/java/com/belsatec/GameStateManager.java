/*
 * Runs a colour-based life-block elimination game on a Bukkit server. Non-OP players are assigned
 * unique wool colours from a pool of 16. startGame switches to STARTED, fills the alive list and
 * places up to five blocks of each colour near their owner. removeBlock maps a broken location
 * back to its owner and notifies players. It eliminates the owner when their list empties and
 * calls checkGameEnd, which ends the game when at most one player is alive or the time limit has
 * passed. resetGame clears blocks and records and reassigns colours. Each state change rebuilds a
 * sidebar scoreboard shared by everyone, while updatePlayerScoreboard builds a separate per-player
 * board.
 */
package com.belsatec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.Vector;

/**
 * Holds all game state in plain collections with no synchronisation, so its methods are expected
 * to run on the server thread that fires the calling events.
 */
public class GameStateManager {
    /**
     * Used for the config manager (spread range, minimum distance), the block manager during
     * reset, and the plugin version shown on the scoreboards.
     */
    private final BelsaTec plugin;
    
    /**
     * Transitions are gated: startGame only acts in WAITING, endGame only in STARTED, and
     * resetGame always returns to WAITING.
     */
    public enum GameState {
        WAITING,    // 等待开始
        STARTED,    // 游戏中
        FINISHED    // 游戏结束
    }
    
    /**
     * Changed only through setCurrentState, which also applies game modes and inventories for the
     * new state.
     */
    private GameState currentState = GameState.WAITING;
    /**
     * Values are kept distinct because assignPlayerColor picks only unused wool. The map never
     * grows beyond WOOL_COLORS.length. Entries are released only by resetGame, so players who
     * leave keep their colour until then.
     */
    private final Map<UUID, Material> playerColors = new HashMap<>();
    /**
     * Locations are block coordinates taken from Block.getLocation(). Lookups use Location.equals,
     * so callers must pass an equal block location. An owner whose list has been emptied by
     * removeBlock is eliminated.
     */
    private final Map<UUID, List<Location>> playerBlocks = new HashMap<>();
    /**
     * Insertion order matters: endGame names the first remaining entry as the winner.
     */
    private final List<UUID> alivePlayers = new ArrayList<>();
    /**
     * Compared against whole elapsed minutes in checkGameEnd and the scoreboards; only meaningful
     * while isLimitedTime is true.
     */
    private int gameDuration = 0; // 游戏时长（分钟）
    /**
     * Epoch milliseconds, set on every switch to STARTED. Zero means no game has started, and
     * checkGameEnd skips the time check in that case.
     */
    private long gameStartTime = 0; // 游戏开始时间
    /**
     * Set only by startTimedGame and cleared by resetGame.
     */
    private boolean isLimitedTime = false;
    
    // 记分板相关
    private final ScoreboardManager scoreboardManager;
    /**
     * A single board assigned to every online player by updateScoreboard, replacing any per-player
     * board made by updatePlayerScoreboard.
     */
    private Scoreboard gameScoreboard;
    private Objective gameObjective;
    
    // 物块颜色映射
    private static final Material[] WOOL_COLORS = {
        Material.WHITE_WOOL,
        Material.ORANGE_WOOL,
        Material.MAGENTA_WOOL,
        Material.LIGHT_BLUE_WOOL,
        Material.YELLOW_WOOL,
        Material.LIME_WOOL,
        Material.PINK_WOOL,
        Material.GRAY_WOOL,
        Material.LIGHT_GRAY_WOOL,
        Material.CYAN_WOOL,
        Material.PURPLE_WOOL,
        Material.BLUE_WOOL,
        Material.BROWN_WOOL,
        Material.GREEN_WOOL,
        Material.RED_WOOL,
        Material.BLACK_WOOL
    };
    
    // 玻璃颜色
    private static final Material[] GLASS_COLORS = {
        Material.WHITE_STAINED_GLASS,
        Material.ORANGE_STAINED_GLASS,
        Material.MAGENTA_STAINED_GLASS,
        Material.LIGHT_BLUE_STAINED_GLASS,
        Material.YELLOW_STAINED_GLASS,
        Material.LIME_STAINED_GLASS,
        Material.PINK_STAINED_GLASS,
        Material.GRAY_STAINED_GLASS,
        Material.LIGHT_GRAY_STAINED_GLASS,
        Material.CYAN_STAINED_GLASS,
        Material.PURPLE_STAINED_GLASS,
        Material.BLUE_STAINED_GLASS,
        Material.BROWN_STAINED_GLASS,
        Material.GREEN_STAINED_GLASS,
        Material.RED_STAINED_GLASS,
        Material.BLACK_STAINED_GLASS
    };
    
    // 混凝土颜色
    private static final Material[] CONCRETE_COLORS = {
        Material.WHITE_CONCRETE,
        Material.ORANGE_CONCRETE,
        Material.MAGENTA_CONCRETE,
        Material.LIGHT_BLUE_CONCRETE,
        Material.YELLOW_CONCRETE,
        Material.LIME_CONCRETE,
        Material.PINK_CONCRETE,
        Material.GRAY_CONCRETE,
        Material.LIGHT_GRAY_CONCRETE,
        Material.CYAN_CONCRETE,
        Material.PURPLE_CONCRETE,
        Material.BLUE_CONCRETE,
        Material.BROWN_CONCRETE,
        Material.GREEN_CONCRETE,
        Material.RED_CONCRETE,
        Material.BLACK_CONCRETE
    };
    
    /**
     * The plugin and scoreboard manager must be assigned before createGameScoreboard runs, because
     * it and updateScoreboard read both.
     */
    public GameStateManager(BelsaTec plugin) {
        this.plugin = plugin;
        this.scoreboardManager = Bukkit.getScoreboardManager();
        createGameScoreboard();
    }
    
    /**
     * 创建游戏记分板
     */
    private void createGameScoreboard() {
        // The objective uses the dummy criterion, so its scores change only when this class sets
        // them.
        gameScoreboard = scoreboardManager.getNewScoreboard();
        gameObjective = gameScoreboard.registerNewObjective("pbl_game", "dummy",
            ChatColor.GOLD + "BelsaTec 游戏");
        // updateScoreboard looks the objective up by the SIDEBAR slot, so the slot must be set
        // before the first refresh on the next line.
        gameObjective.setDisplaySlot(DisplaySlot.SIDEBAR);
        updateScoreboard();
    }
    
    public GameState getCurrentState() {
        return currentState;
    }
    
    /**
     * Side effects run on every call, even if the state is unchanged; calling it with STARTED
     * again, for example, resets gameStartTime.
     */
    public void setCurrentState(GameState state) {
        this.currentState = state;
        
        // 根据游戏状态切换玩家游戏模式
        switch (state) {
            case WAITING:
                // 等待中：非OP设为ADVENTURE模式，OP设为SPECTATOR模式（隐身旁观）
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Non-OP players without a colour get no mode or inventory change in this
                    // branch.
                    if (player.isOp()) {
                        // OP在等待阶段隐身旁观
                        player.setGameMode(GameMode.SPECTATOR);
                    } else if (playerColors.containsKey(player.getUniqueId())) {
                        // 分配到颜色的非OP在等待阶段保持冒险模式，没有颜色的保持观察者模式
                        player.setGameMode(GameMode.ADVENTURE);
                        // 清空物品栏
                        player.getInventory().clear();
                        // 分配颜色方块
                        giveColorBlockToPlayer(player);
                    }
                }
                break;
            // Every non-OP, coloured or not, is switched to survival and has their inventory
            // cleared. Only coloured players are added to the alive list, and the contains check
            // keeps repeated calls from adding duplicates.
            case STARTED:
                // 游戏开始：非OP设为SURVIVAL模式
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!player.isOp()) {
                        player.setGameMode(GameMode.SURVIVAL);
                        // 清空物品栏（收回方块）
                        player.getInventory().clear();
                        // 将所有参与游戏的非OP玩家加入存活列表
                        if (playerColors.containsKey(player.getUniqueId()) && !alivePlayers.contains(player.getUniqueId())) {
                            alivePlayers.add(player.getUniqueId());
                        }
                    }
                }
                // 记录游戏开始时间
                gameStartTime = System.currentTimeMillis();
                break;
            // alivePlayers is left untouched here so that endGame can still read the winner after
            // switching to FINISHED.
            case FINISHED:
                // 游戏结束：非OP恢复冒险模式，OP旁观
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.isOp()) {
                        player.setGameMode(GameMode.SPECTATOR);
                    } else {
                        player.setGameMode(GameMode.ADVENTURE);
                    }
                }
                break;
        }
        // 切换完成后（开始时间已记录）刷新记分板，向所有在线玩家显示新状态
        updateScoreboard();
    }
    
    /**
     * 为玩家分配颜色
     */
    public void assignPlayerColor(Player player) {
        // A repeat call does nothing, so the player keeps their colour and gets no extra block.
        if (playerColors.containsKey(player.getUniqueId())) {
            return; // 玩家已经分配了颜色
        }
        
        // 检查是否还有可用颜色（最多16个玩家）
        if (playerColors.size() >= WOOL_COLORS.length) {
            // 所有颜色都已使用，作为旁观者参与
            player.setGameMode(GameMode.SPECTATOR);
            // Reached once all 16 colours are held, including those of players who have left. The
            // player is made a spectator but is not recorded, so a later call tries again.
            player.sendMessage(ChatColor.YELLOW + "所有颜色都已分配，您将作为观察者参与游戏。");
            return;
        }
        
        // 收集可用颜色（未被占用的颜色）
        List<Material> availableColors = new ArrayList<>();
        // Nested scan of at most 16 by 16 checks. For example, with 3 colours taken, 13 remain and
        // nextInt(13) picks an index from 0 to 12.
        for (Material wool : WOOL_COLORS) {
            boolean isUsed = false;
            for (Material usedColor : playerColors.values()) {
                if (usedColor == wool) {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed) {
                availableColors.add(wool);
            }
        }
        
        // 随机选择一个可用颜色
        if (!availableColors.isEmpty()) {
            Material selectedColor = availableColors.get(new Random().nextInt(availableColors.size()));
            // The colour must be stored first, because giveColorBlockToPlayer reads it back from
            // the map.
            playerColors.put(player.getUniqueId(), selectedColor);
            
            // 给玩家发放颜色方块
            giveColorBlockToPlayer(player);
            
            // 获取颜色名称
            String colorName = getMaterialColorName(selectedColor);
            player.sendMessage(ChatColor.GREEN + "您被分配了 " + ChatColor.AQUA + colorName + ChatColor.GREEN + " 颜色的生命方块！");
        }
    }
    
    /**
     * 给玩家发放颜色方块
     */
    private void giveColorBlockToPlayer(Player player) {
        // Does nothing for uncoloured players. Otherwise it clears the whole inventory before
        // adding one block, so calling it repeatedly still leaves exactly one block.
        Material color = playerColors.get(player.getUniqueId());
        if (color != null) {
            // 清空物品栏
            player.getInventory().clear();
            // 添加颜色方块
            player.getInventory().addItem(new ItemStack(color, 1));
        }
    }
    
    /**
     * 获取方块材质的颜色名称
     */
    private String getMaterialColorName(Material material) {
        // Checks are substring matches, so order matters. LIGHT_GRAY_WOOL also contains "GRAY" and
        // LIGHT_BLUE_WOOL contains "BLUE", which is why the LIGHT_ variants are tested first.
        String name = material.name();
        if (name.contains("WHITE")) return "白色";
        if (name.contains("ORANGE")) return "橙色";
        if (name.contains("MAGENTA")) return "品红色";
        if (name.contains("LIGHT_BLUE")) return "淡蓝色";
        if (name.contains("YELLOW")) return "黄色";
        if (name.contains("LIME")) return "黄绿色";
        if (name.contains("PINK")) return "粉色";
        if (name.contains("LIGHT_GRAY")) return "淡灰色";
        if (name.contains("GRAY")) return "灰色";
        if (name.contains("CYAN")) return "青色";
        if (name.contains("PURPLE")) return "紫色";
        if (name.contains("BLUE")) return "蓝色";
        if (name.contains("BROWN")) return "棕色";
        if (name.contains("GREEN")) return "绿色";
        if (name.contains("RED")) return "红色";
        if (name.contains("BLACK")) return "黑色";
        return "未知";
    }
    
    /**
     * 为玩家生成生命方块
     */
    public boolean generateLifeBlocksForPlayer(Player player) {
        // Only works after the state has become STARTED, which is why startGame switches state
        // before calling this.
        if (!playerColors.containsKey(player.getUniqueId()) || currentState != GameState.STARTED) {
            return false;
        }
        
        Material color = playerColors.get(player.getUniqueId());
        ConfigManager config = plugin.getConfigManager();
        
        // 固定生成5个方块
        int blockAmount = 5;
        // The block count is fixed at 5, matching the "/ 5" in notifyBlockBreak and the "/5" on
        // the personal scoreboard.
        int spreadRange = config.getSpreadRange();
        int minDistance = config.getMinDistance();
        
        List<Location> blocks = new ArrayList<>();
        int blocksPlaced = 0;
        int attempts = 0;
        Random random = new Random();
        
        // 最多尝试50次，找到合适位置
        while (blocksPlaced < blockAmount && attempts < 50) {
            // 以玩家当前位置为中心
            Location center = player.getLocation();
            
            // 随机计算X和Z坐标
            int x = random.nextInt(spreadRange * 2 + 1) - spreadRange;
            // nextInt(2r+1) - r yields offsets from -r to r. With r = 10, nextInt(21) gives 0 to
            // 20, shifted to -10 to 10.
            int z = random.nextInt(spreadRange * 2 + 1) - spreadRange;
            
            // 计算与中心的距离
            double distance = Math.sqrt(x * x + z * z);
            // Uses horizontal distance only. With x = 3 and z = 4 the distance is 5, so a minimum
            // of 6 rejects it. If the minimum exceeds about r·1.414, every candidate is rejected
            // and the method returns false.
            if (distance < minDistance) {
                // attempts counts only rejected candidates; successful placements do not use up
                // the limit.
                attempts++;
                continue; // 跳过太近的位置
            }
            
            // The centre is cloned so the player's location object is not changed. It is re-read
            // every iteration, so a moving player shifts the spread area.
            Location testLoc = center.clone().add(x, 0, z);
            
            // 从世界最大高度向下查找，找到第一个固体方块
            World world = testLoc.getWorld();
            if (world == null) {
                continue;
            }
            
            int maxHeight = world.getMaxHeight();
            Block groundBlock = null;
            
            // Scans from the top down, so the first solid, opaque block counts as ground, even if
            // it is a roof or tree canopy above the real terrain.
            for (int y = maxHeight; y > world.getMinHeight(); y--) {
                testLoc.setY(y);
                Block block = testLoc.getBlock();
                Material type = block.getType();
                
                if (type.isSolid() && type.isBlock() && !type.isTransparent()) {
                    // 找到地面，在上方一格放置方块
                    groundBlock = block;
                    break;
                }
            }
            
            if (groundBlock == null) {
                attempts++;
                continue; // 跳过找不到地面的位置
            }
            
            // 放置位置是地面方块的上方一格
            Location surfaceLoc = groundBlock.getLocation().add(0, 1, 0);
            
            // 检查是否已经有其他玩家的方块在此位置
            if (isLifeBlock(surfaceLoc)) {
                attempts++;
                continue; // 跳过已放置方块的位置
            }
            
            // 检查位置是否适合放置方块
            if (!isSuitableLocation(surfaceLoc)) {
                attempts++;
                continue; // 跳过不合适的位置
            }
            
            // 放置方块
            Block block = surfaceLoc.getBlock();
            // The target block may be grass or a flower, which isSuitableLocation allows; it is
            // replaced outright.
            block.setType(color);
            // Stores the block-aligned location, which removeBlock later matches with equals.
            blocks.add(surfaceLoc);
            blocksPlaced++;
            
            // 播放放置效果
            spawnPlaceEffects(surfaceLoc);
        }
        
        // A player with zero placements never gets an entry. A successful call replaces any
        // earlier list for the same player.
        if (blocksPlaced > 0) {
            playerBlocks.put(player.getUniqueId(), blocks);
            return true;
        }
        
        return false;
    }
    
    /**
     * 检查位置是否适合放置方块
     */
    private boolean isSuitableLocation(Location location) {
        // Accepts air or non-solid, non-fluid blocks such as plants, and requires a support block
        // below that is neither air nor fluid.
        Block block = location.getBlock();
        
        // 检查是否是生命方块所在位置
        if (isLifeBlock(location)) {
            return false;
        }
        
        // 检查方块是否可以放置在这里
        Material type = block.getType();
        if (!type.isAir()) {
            // 如果不是空气，只能放在植被、草地等地方
            if (type.isSolid()) {
                return false;
            }
            // 流体不行
            if (type == Material.WATER || type == Material.LAVA) {
                return false;
            }
        }
        
        // 检查下方是否有支撑
        Block below = location.clone().add(0, -1, 0).getBlock();
        Material belowType = below.getType();
        
        // 下方不能是流体或空气
        if (belowType.isAir() || belowType == Material.WATER || belowType == Material.LAVA) {
            return false;
        }
        
        return true;
    }
    
    /**
     * 生成放置方块的特殊效果
     */
    private void spawnPlaceEffects(Location location) {
        // Adding 0.5 on each axis centres the effect in the block, since the location is the
        // block's corner.
        if (location.getWorld() != null) {
            location.getWorld().spawnParticle(
                Particle.ENCHANTMENT_TABLE,
                location.clone().add(0.5, 0.5, 0.5),
                30,
                0.3, 0.3, 0.3, 0.1
            );
            
            location.getWorld().playSound(
                location,
                Sound.BLOCK_ANVIL_PLACE,
                0.5f, 1.2f
            );
        }
    }
    
    /**
     * 检查指定位置是否是生命方块
     */
    private boolean isLifeBlock(Location location) {
        // Linear scan over every player's list using Location.equals.
        for (List<Location> playerBlockList : playerBlocks.values()) {
            if (playerBlockList.contains(location)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 移除方块并处理游戏逻辑
     */
    public boolean removeBlock(Location location, Player breaker) {
        // 查找方块所属玩家
        UUID ownerId = null;
        // Finds the owner by scanning all lists; a false return means no life block is recorded at
        // this location.
        for (Map.Entry<UUID, List<Location>> entry : playerBlocks.entrySet()) {
            if (entry.getValue().contains(location)) {
                ownerId = entry.getKey();
                break;
            }
        }
        
        if (ownerId == null) {
            return false; // 这不是生命方块
        }
        
        List<Location> blocks = playerBlocks.get(ownerId);
        if (blocks != null && blocks.contains(location)) {
            blocks.remove(location);
            
            // 粒子效果和音效 - 方块破碎效果（在方块变为空气前读取其方块数据）
            spawnBreakEffects(location, breaker);
            // The block is set to air directly, so the caller's own handling of the break event is
            // not relied on to remove it.
            location.getBlock().setType(Material.AIR);
            
            // 通知方块所有者和破坏者
            notifyBlockBreak(ownerId, breaker, blocks.size());
            
            // 检查所有者是否被淘汰
            if (blocks.isEmpty()) {
                handlePlayerElimination(ownerId);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * 生成破坏方块的特殊效果
     */
    private void spawnBreakEffects(Location location, Player breaker) {
        // Skips all effects, including the knockback, when the location has no world.
        if (location.getWorld() != null) {
            // 方块破碎粒子效果
            location.getWorld().spawnParticle(
                Particle.BLOCK_CRACK, 
                location.clone().add(0.5, 0.5, 0.5), 
                50, 
                0.5, 0.5, 0.5, 
                0.5, 
                location.getBlock().getBlockData()
            );
            
            // 烟雾效果
            location.getWorld().spawnParticle(
                Particle.SMOKE_LARGE,
                location.clone().add(0.5, 0.5, 0.5),
                20,
                0.3, 0.3, 0.3,
                0.05
            );
            
            // 音效
            location.getWorld().playSound(location, Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
            location.getWorld().playSound(location, Sound.BLOCK_GLASS_BREAK, 0.8f, 1.0f);
            
            // 破坏者反馈 - 击退效果
            if (breaker != null) {
                Location breakerLoc = breaker.getLocation();
                // Takes the unit vector from the breaker to the block and flips it to push the
                // breaker away. For a breaker at (0,64,0) and a block at (3,64,4), the direction
                // is (0.6,0,0.8); times -0.5 gives (-0.3,0,-0.4), and then Y is set to 0.3.
                Vector direction = location.toVector().subtract(breakerLoc.toVector()).normalize();
                breaker.setVelocity(direction.multiply(-0.5).setY(0.3));  // 轻微击退
            }
        }
    }
    
    /**
     * 通知方块破坏事件
     */
    private void notifyBlockBreak(UUID ownerId, Player breaker, int remaining) {
        // The owner may be offline: the direct message is then skipped, but the name is still
        // looked up for the breaker's message and may be null.
        Player owner = Bukkit.getPlayer(ownerId);
        String ownerName = Bukkit.getOfflinePlayer(ownerId).getName();
        
        // 通知方块所有者
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(ChatColor.RED + "⚠ 警告！你的生命方块被破坏了！");
            owner.sendMessage(ChatColor.GRAY + "破坏者: " + 
                ChatColor.YELLOW + (breaker != null ? breaker.getName() : "未知"));
            owner.sendMessage(ChatColor.GRAY + "剩余生命方块: " + 
                ChatColor.GREEN + remaining + " " + ChatColor.GRAY + "/ " + ChatColor.RED + "5");
            
            // 如果剩余方块很少，发出警告
            if (remaining <= 2) {
                owner.sendMessage(ChatColor.DARK_RED + "⚠ 警告！生命方块即将耗尽！");
            }
            
            // 音效
            owner.playSound(owner.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);
        }
        
        // 通知破坏者
        if (breaker != null && !breaker.getUniqueId().equals(ownerId)) {
            breaker.sendMessage(ChatColor.GOLD + "你破坏了一个生命方块！");
            breaker.sendMessage(ChatColor.GRAY + "所有者: " + 
                ChatColor.YELLOW + (ownerName != null ? ownerName : "未知玩家"));
            breaker.sendMessage(ChatColor.GRAY + "对方剩余生命方块: " + 
                ChatColor.GREEN + remaining);
            
            // 破坏奖励 - 给予经验
            breaker.giveExp(5);
            breaker.playSound(breaker.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
        
        // 通知所有玩家（在同一区域的）
        World world = breaker != null ? breaker.getWorld() : (owner != null ? owner.getWorld() : null);
        if (world != null) {
            for (Player nearby : world.getPlayers()) {
                // Excludes the owner and breaker by reference and messages anyone within 30 blocks
                // of the reference player.
                if (nearby != owner && nearby != breaker && 
                    nearby.getLocation().distance(breaker != null ? breaker.getLocation() : owner.getLocation()) < 30) {
                    nearby.sendMessage(ChatColor.GRAY + "[附近] " + ChatColor.YELLOW + "一个生命方块被破坏了！");
                }
            }
        }
    }
    
    /**
     * 处理玩家淘汰
     */
    private void handlePlayerElimination(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            player.setGameMode(GameMode.SPECTATOR);
            // Title timings are in ticks: 20, 100 and 20 at 20 ticks per second give 1 s fade-in,
            // 5 s display and 1 s fade-out.
            player.sendTitle(
                ChatColor.DARK_RED + "☠ 你被淘汰了！",
                ChatColor.RED + "所有生命方块已被挖光",
                20, 100, 20
            );
        }
        
        // 不在线的玩家同样从存活玩家列表中移除
        alivePlayers.remove(playerId);
        
        // 检查游戏是否结束
        checkGameEnd();
    }
    
    /**
     * 检查游戏是否结束
     */
    public void checkGameEnd() {
        // 如果是限时模式，检查时间是否到了
        if (isLimitedTime && gameStartTime > 0) {
            // The time limit is only evaluated when this method is called. Integer division floors
            // the result: 119 999 ms counts as 1 minute, so a 2-minute game ends at the first call
            // from 120 000 ms on.
            long currentTime = System.currentTimeMillis();
            long elapsedMinutes = (currentTime - gameStartTime) / 60000; // 转换为分钟
            
            if (elapsedMinutes >= gameDuration) {
                // 时间到了，结束游戏
                endGame();
                return;
            }
        }
        
        // 当存活玩家少于2个时结束
        if (alivePlayers.size() <= 1) {
            // With one or no alive player the game ends. Outside STARTED, endGame returns
            // immediately, so calling this method while waiting has no effect.
            endGame();
        }
    }
    
    /**
     * 结束游戏并宣布胜者
     */
    private void endGame() {
        // Switching to FINISHED before announcing means any nested or repeated call returns here,
        // so the winner is announced once.
        if (currentState != GameState.STARTED) {
            return; // 游戏已经结束
        }
        
        setCurrentState(GameState.FINISHED);
        
        // 宣布胜者
        Player winner = null;
        if (!alivePlayers.isEmpty()) {
            // When the timer ends with several players alive, the one added to the list first is
            // named. If that player is offline, getPlayer returns null and a draw is announced
            // instead.
            winner = Bukkit.getPlayer(alivePlayers.get(0));
        }
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (winner != null) {
                player.sendTitle(
                    ChatColor.GOLD + "🎉 恭喜！",
                    ChatColor.YELLOW + winner.getName() + " 获得了胜利！",
                    10, 70, 20
                );
                player.sendMessage(ChatColor.GOLD + "🎉 游戏结束！" + ChatColor.YELLOW + winner.getName() + ChatColor.GOLD + " 获得了胜利！");
            } else {
                player.sendTitle(
                    ChatColor.GOLD + "游戏结束！",
                    ChatColor.YELLOW + "平局！",
                    10, 70, 20
                );
                player.sendMessage(ChatColor.GOLD + "游戏结束！没有获胜者！");
            }
        }
    }
    
    /**
     * 开始限时游戏
     */
    public void startTimedGame(int minutes) {
        // Both fields are set before startGame checks the state, so they stay set even if the game
        // was not in WAITING.
        this.gameDuration = minutes;
        this.isLimitedTime = true;
        startGame();
    }
    
    /**
     * 开始游戏
     */
    public void startGame() {
        if (currentState != GameState.WAITING) {
            return;
        }
        
        // The state must switch first: generateLifeBlocksForPlayer refuses to place blocks unless
        // the state is STARTED.
        setCurrentState(GameState.STARTED);
        
        // 为所有已分配颜色的非OP玩家生成生命方块
        for (UUID playerId : playerColors.keySet()) {
            // Offline coloured players get no blocks and, not being online in setCurrentState, are
            // not added to the alive list either.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline() && !player.isOp()) {
                // 生成生命方块
                generateLifeBlocksForPlayer(player);
            }
        }
    }
    
    /**
     * 重置游戏
     */
    public void resetGame() {
        // 移除游戏中生成的所有方块
        removeGameBlocksFromWorld();
        
        // Must run after removeGameBlocksFromWorld, which iterates playerBlocks before the clear
        // below.
        if (plugin.getBlockManager() != null) {
            plugin.getBlockManager().resetGameBlocks();
        }
        
        // 清空所有记录
        playerColors.clear();
        playerBlocks.clear();
        alivePlayers.clear();
        
        // 重置游戏计时
        gameDuration = 0;
        isLimitedTime = false;
        gameStartTime = 0;
        
        // 所有玩家重新分配随机颜色并回到冒险模式
        // 重置所有非OP玩家的游戏模式和颜色
        for (Player player : Bukkit.getOnlinePlayers()) {
            // OP players get no colour here, so startGame never places blocks for them after a
            // reset.
            if (player.isOp()) {
                // OP在等待阶段隐身旁观
                player.setGameMode(GameMode.SPECTATOR);
            } else {
                // 设为冒险模式
                player.setGameMode(GameMode.ADVENTURE);
                // 清空物品栏
                player.getInventory().clear();
                // 重新分配颜色
                assignPlayerColor(player);
            }
        }
        
        // The WAITING branch clears inventories and gives the block again, so each coloured player
        // still ends with exactly one block.
        setCurrentState(GameState.WAITING);
    }
    
    /**
     * 移除所有游戏生成的方块
     */
    private void removeGameBlocksFromWorld() {
        for (List<Location> blocks : playerBlocks.values()) {
            for (Location location : blocks) {
                if (location.getWorld() != null) {
                    Block block = location.getBlock();
                    // 只移除生命方块材质
                    if (isLifeBlockMaterial(block.getType())) {
                        // A recorded location is erased only if it still holds wool, stained glass
                        // or concrete, so anything built there since is kept.
                        block.setType(Material.AIR);
                    }
                }
            }
        }
    }
    
    /**
     * 检查材质是否是生命方块
     */
    private boolean isLifeBlockMaterial(Material material) {
        // 检查是否是羊毛、玻璃或混凝土
        return material.name().endsWith("_WOOL") ||
               material.name().endsWith("_STAINED_GLASS") ||
               material.name().endsWith("_CONCRETE");
    }
    
    /**
     * 获取玩家剩余生命方块数量
     */
    public int getRemainingBlocks(UUID playerId) {
        List<Location> blocks = playerBlocks.get(playerId);
        // Returns 0 both for an eliminated player and for one whose blocks were never placed.
        return blocks != null ? blocks.size() : 0;
    }
    
    /**
     * 获取玩家颜色
     */
    public Material getPlayerColor(UUID playerId) {
        // Null for players without a colour.
        return playerColors.get(playerId);
    }
    
    /**
     * 更新游戏记分板
     */
    public void updateScoreboard() {
        // Guards against a call before createGameScoreboard has assigned the objective.
        if (gameObjective == null) {
            return;
        }
        
        // 清除旧的记分板条目
        for (String entry : gameScoreboard.getEntries()) {
            // Every entry is cleared first, because text lines such as the remaining time change
            // and stale lines would otherwise stay on the board.
            gameScoreboard.resetScores(entry);
        }
        
        // Scores rise from 1, and the sidebar lists higher scores first, so the version line
        // appears at the top and the blank entry at the bottom.
        int line = 1;
        gameObjective.setDisplayName(ChatColor.GOLD + "BelsaTec 游戏");
        
        // 游戏状态
        String statusText = "";
        switch (currentState) {
            case WAITING:
                statusText = ChatColor.YELLOW + "等待中...";
                break;
            case STARTED:
                statusText = ChatColor.GREEN + "开始游戏";
                break;
            case FINISHED:
                statusText = ChatColor.RED + "游戏结束";
                break;
        }
        
        // Spacer entries use distinct strings ("" + WHITE, " ", "  ", "   ") because a scoreboard
        // keeps only one score per entry text.
        gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore("" + ChatColor.WHITE).setScore(line++);
        gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.AQUA + "状态:").setScore(line++);
        gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(statusText).setScore(line++);
        
        // 游戏信息（仅在游戏进行中显示）
        if (currentState == GameState.STARTED) {
            gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(" ").setScore(line++);
            
            // 限时模式显示剩余时间
            if (isLimitedTime) {
                long currentTime = System.currentTimeMillis();
                long elapsedMinutes = (currentTime - gameStartTime) / 60000;
                // Math.max keeps the display at 0 after time runs out. For a 10-minute game with 3
                // minutes elapsed, it shows 7.
                long remainingMinutes = Math.max(0, gameDuration - elapsedMinutes);
                gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.AQUA + "剩余时间:").setScore(line++);
                gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.YELLOW + "" + remainingMinutes + "分钟").setScore(line++);
                gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore("  ").setScore(line++);
            }
            
            // 我的状态
            gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.AQUA + "我的方块:").setScore(line++);
        }
        
        gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore("   ").setScore(line++);
        // The shared board shows only the "my blocks" label; the count appears only on the board
        // built by updatePlayerScoreboard.
        gameScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.GRAY + "BelsaTec v" + plugin.getDescription().getVersion()).setScore(line++);
        
        // 同步到所有在线玩家
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Overwrites any per-player board, so personal counts vanish whenever the shared board
            // is refreshed.
            player.setScoreboard(gameScoreboard);
        }
    }
    
    /**
     * 更新特定玩家的记分板（显示个人信息）
     */
    public void updatePlayerScoreboard(Player player) {
        // Per-player boards are built only during a game; in other states the player keeps
        // whatever board they already have.
        if (currentState != GameState.STARTED || gameObjective == null) {
            return;
        }
        
        // 获取玩家的方块数量
        int remainingBlocks = getRemainingBlocks(player.getUniqueId());
        // For example, three remaining blocks are shown as "3/5".
        String blocksText = ChatColor.YELLOW + "" + remainingBlocks + "/5";
        
        // 创建玩家专属scoreboard副本
        Scoreboard customScoreboard = scoreboardManager.getNewScoreboard();
        Objective customObjective = customScoreboard.registerNewObjective("pbl_player", "dummy", ChatColor.GOLD + "BelsaTec 游戏");
        customObjective.setDisplaySlot(DisplaySlot.SIDEBAR);
        
        int line = 1;
        
        // 游戏状态
        String statusText = "";
        switch (currentState) {
            case WAITING:
                statusText = ChatColor.YELLOW + "等待中...";
                break;
            case STARTED:
                statusText = ChatColor.GREEN + "开始游戏";
                break;
            case FINISHED:
                statusText = ChatColor.RED + "游戏结束";
                break;
        }
        
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore("" + ChatColor.WHITE).setScore(line++);
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.AQUA + "状态:").setScore(line++);
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(statusText).setScore(line++);
        
        // 限时模式显示剩余时间
        if (isLimitedTime) {
            long currentTime = System.currentTimeMillis();
            long elapsedMinutes = (currentTime - gameStartTime) / 60000;
            long remainingMinutes = Math.max(0, gameDuration - elapsedMinutes);
            customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(" ").setScore(line++);
            customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.AQUA + "剩余时间:").setScore(line++);
            customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.YELLOW + "" + remainingMinutes + "分钟").setScore(line++);
        }
        
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore("  ").setScore(line++);
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.AQUA + "我的方块:").setScore(line++);
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(blocksText).setScore(line++);
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore("   ").setScore(line++);
        customScoreboard.getObjective(DisplaySlot.SIDEBAR).getScore(ChatColor.GRAY + "BelsaTec v" + plugin.getDescription().getVersion()).setScore(line++);
        
        // 设置玩家的新scoreboard
        player.setScoreboard(customScoreboard);
    }
    
    public int getAlivePlayersCount() {
        return alivePlayers.size();
    }
    
    public List<UUID> getAlivePlayers() {
        // Returns a copy, so callers cannot change the alive list through it.
        return new ArrayList<>(alivePlayers);
    }
    
    public Map<UUID, List<Location>> getPlayerBlocks() {
        // The map is copied but the inner lists are the same objects, so changing a returned list
        // changes this manager's records.
        return new HashMap<>(playerBlocks);
    }
    
    public void clearPlayerBlocks(UUID playerId) {
        // Unlike removeGameBlocksFromWorld, this sets every recorded location to air whatever it
        // now holds. It keeps the player's colour and does not call checkGameEnd.
        List<Location> blocks = playerBlocks.remove(playerId);
        if (blocks != null) {
            for (Location loc : blocks) {
                if (loc.getWorld() != null) {
                    loc.getBlock().setType(Material.AIR);
                }
            }
        }
        alivePlayers.remove(playerId);
    }
    
    public int getGameDuration() {
        return gameDuration;
    }
    
    public long getGameStartTime() {
        // Zero until the first switch to STARTED and again after resetGame.
        return gameStartTime;
    }
    
    public boolean isLimitedTime() {
        return isLimitedTime;
    }
}
