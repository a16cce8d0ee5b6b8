/*
 * Drives setlifeblocks, checklifeblocks and the admin commands through the dispatcher and checks
 * that each refusal path answers with its own message instead of acting. Each test starts the
 * plug-in through PluginTestBase, sometimes after writing a config.yml that turns generation or
 * admin use off, then reads the replies gathered in each sender's received list.
 */
package com.belsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * 命令的拒绝与错误路径
 */
class CommandRulesTest extends PluginTestBase {

    @Test
    void setLifeBlocksRefusals() throws Exception {
        start();
        Player alice = join("Alice");
        Player admin = join("Admin", true);
        // The console is refused setlifeblocks even with no arguments, so the command needs a
        // player as sender.
        as(server.console, "setlifeblocks");
        assertTrue(got(server.console, "你没有权限使用此命令！"));
        as(alice, "setlifeblocks other Admin");
        assertTrue(got(alice, "你没有权限使用此命令！"));
        // Automatic generation already gave Alice her blocks during join, so a plain setlifeblocks
        // is refused as a duplicate.
        as(alice, "setlifeblocks");
        assertTrue(got(alice, "你已经有生命方块了！"));
        as(admin, "setlifeblocks other");
        assertTrue(got(admin, "用法: /setlifeblocks [reset|other|help]"));
        as(admin, "setlifeblocks other Nobody");
        assertTrue(got(admin, "找不到玩家: Nobody"));
        as(admin, "setlifeblocks other Alice");
        assertTrue(got(admin, "玩家 Alice 已经有生命方块了！"));
    }

    @Test
    void skinStillLoadingDelaysGenerationAndAdminUseCanBeOff() throws Exception {
        write("config.yml", "auto-generation:\n  enabled: false\ncommands:\n  setlifeblocks:\n    allow_admin_use: false\n");
        start();
        Player alice = server.join("Alice", false, null);
        as(alice, "setlifeblocks");
        assertTrue(got(alice, "你的皮肤正在加载中，请稍候..."));
        // A join without a skin URL leaves the skin loading. After 39 ticks there are still no
        // blocks, and the 40th tick places all five, so the command waits a fixed 40 ticks (two
        // seconds at 20 per second).
        server.tick(39);
        assertTrue(blocks(alice).isEmpty());
        server.tick(1);
        assertEquals(5, blocks(alice).size());
        assertTrue(got(alice, "已为你生成 5 个生命方块！"));

        Player admin = join("Admin", true);
        join("Bob");
        // With allow_admin_use false, even an op gets the permission refusal for the other form.
        as(admin, "setlifeblocks other Bob");
        assertTrue(got(admin, "你没有权限使用此命令！"));
    }

    @Test
    void checkLifeBlocksAndAdminCommandRefusals() throws Exception {
        write("config.yml", "auto-generation:\n  enabled: false\ncommands:\n  pblstats:\n    admin_only: true\n");
        start();
        Player alice = join("Alice");
        Player admin = join("Admin", true);
        as(admin, "pblstats");
        assertTrue(got(admin, "=== BelsaTec 统计 ==="));
        as(alice, "checklifeblocks");
        assertTrue(got(alice, "你还没有生命方块！"));
        as(server.console, "checklifeblocks");
        assertTrue(got(server.console, "你没有权限使用此命令！"));
        for (String command : new String[] {"pblstats", "pblreload", "pbldelete Alice", "pblrevive"}) {
            alice.received.clear();
            as(alice, command);
            assertTrue(got(alice, "你没有权限使用此命令！"), command);
        }
    }
}
