package com.belsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Rotatable;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.profile.PlayerProfile;

/**
 * 每项功能一个测试（../shared/JOBS.md 1-15）
 */
class JobsTest extends PluginTestBase {

    @Test
    void job1EnableWritesFilesAndRegistersCommandsAndDisableSaves() throws Exception {
        start();
        assertTrue(data("config.yml").exists());
        assertTrue(data("messages.yml").exists());
        for (String name : List.of("setlifeblocks", "checklifeblocks", "pblreload", "pbldelete", "pblrevive",
                "pblstats", "pbl")) {
            assertNotNull(plugin.getCommand(name).getExecutor(), name);
        }
        join("Alice");
        assertFalse(data("skindata.yml").exists());
        server.stop();
        assertTrue(Files.readString(data("skindata.yml").toPath()).contains(server.getOfflinePlayer("Alice").getUniqueId().toString()));
        assertTrue(data("blockdata.yml").exists());
        assertTrue(server.log.contains("[BelsaTec] BelsaTec 插件已禁用"));
    }
}
