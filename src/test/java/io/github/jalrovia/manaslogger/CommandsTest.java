/*
 * Drives the mod's commands end to end through the test server, from the console and from players
 * joined at given permission levels, and checks replies by substring. Each test joins its own
 * uniquely named player and filters by it, and tests that change the config file or pause the
 * consumer undo that in finally blocks.
 */
package io.github.jalrovia.manaslogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalrovia.manaslogger.consumer.ChatRow;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import dev.architectury.event.events.common.BlockEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Jobs 12, 14 and 15 as staff type them: /ml, lookup, page, status, reload, consumer, purge. */
class CommandsTest {

    /**
     * A reply passes when any line contains text, so assertions name fragments and not whole
     * lines.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void consoleCommandsAnswer() {
        TestServer.server();
        TestServer.flush();
        List<String> status = TestServer.console("ml status");
        assertTrue(has(status, "Backend: SQLITE") && has(status, "Block rows: "), status.toString());
        assertTrue(has(TestServer.console("ml"), "/manaslogger rollback <filters>"));
        assertTrue(has(TestServer.console("manaslogger lookup a:server"), "#server started"));
        // The page argument has a minimum of 1, so 0 is refused by the command parser with its own
        // message before any handler runs.
        assertTrue(has(TestServer.console("ml page 0"), "Integer must not be less than 1, found 0"));
        assertTrue(has(TestServer.console("ml inspect"), "Inspector requires a player context."));
        // A bare rollback with no filters does not parse as a command.
        assertTrue(has(TestServer.console("ml rollback"), "Unknown or incomplete command"));
        assertTrue(has(TestServer.console("ml lookup a:nonsense"), "Filter parse error: Unknown action token: nonsense"));
    }

    @Test
    void permissionLevelsGateCommands() {
        // Level 0 is refused status; level 2 may read status but not purge, so purge needs a level
        // above 2.
        ServerPlayer guest = TestServer.join("CmdGuest", 0);
        ServerPlayer mod = TestServer.join("CmdModerator", 2);
        assertTrue(has(TestServer.run(guest, "ml status"), "You do not have permission"));
        assertTrue(has(TestServer.run(mod, "ml status"), "Backend: SQLITE"));
        assertTrue(has(TestServer.run(mod, "ml purge t:30d"), "You do not have permission"));
    }

    @Test
    void reloadReadsPageSizeFromTheFile() throws Exception {
        ServerPlayer admin = TestServer.join("CmdReloader", 3);
        for (int i = 0; i < 3; i++) TestServer.server().chat(admin, "hello " + i);
        TestServer.flush();
        Path file = Paths.get("config", "manaslogger", "manaslogger_config.json");
        String original = Files.readString(file, StandardCharsets.UTF_8);
        // Checks the default first, so the replace below really changes the file and the test
        // cannot pass on an untouched config.
        assertTrue(original.contains("\"pageSize\": 8"), original);
        try {
            Files.writeString(file, original.replace("\"pageSize\": 8", "\"pageSize\": 2"));
            assertTrue(has(TestServer.run(admin, "ml reload"), "Configs reloaded."));
            assertEquals(2, ManasLoggerConfigs.get().Lookup.pageSize);
            List<String> page1 = TestServer.run(admin, "ml lookup u:CmdReloader a:chat");
            // Three messages at two per page give two pages: 2 entries on page 1 and 1 on page 2.
            assertTrue(has(page1, "page 1/2, 3 entries"), page1.toString());
            List<String> page2 = TestServer.run(admin, "ml page 2");
            // The oldest message, hello 0, lands on the last page, so lookups list newest first.
            assertTrue(has(page2, "page 2/2") && has(page2, "hello 0"), page2.toString());
        } finally {
            Files.writeString(file, original);
            TestServer.run(admin, "ml reload");
        }
    }

    @Test
    void nearParamsAndFilterKeysNarrowTheLookup() {
        ServerPlayer mod = TestServer.join("CmdNear", 2);
        ServerLevel nether = TestServer.server().getLevel(Level.NETHER);
        TestServer.server().call(() -> {
            // The player stands at 300.5, 64, 300.5: the stone at x 301 is within the radius of 5
            // that params reports, while the dirt at x 320 is 19.5 blocks away.
            mod.setPos(300.5, 64, 300.5);
            place(mod.serverLevel(), mod, new BlockPos(301, 64, 300), Blocks.STONE);
            place(mod.serverLevel(), mod, new BlockPos(320, 64, 300), Blocks.DIRT);
            // The cobblestone goes into the nether, so only a world filter separates it from the
            // overworld rows.
            place(nether, mod, new BlockPos(330, 64, 300), Blocks.COBBLESTONE);
            return null;
        });
        TestServer.flush();
        List<String> near = TestServer.run(mod, "ml near");
        assertTrue(has(near, "placed minecraft:stone @ 301 64 300") && !has(near, "minecraft:dirt"), near.toString());
        assertTrue(has(TestServer.run(mod, "ml params"), "radius=5"));
        List<String> dirt = TestServer.run(mod, "ml lookup u:CmdNear b:minecraft:dirt");
        assertTrue(has(dirt, "1 entries") && has(dirt, "minecraft:dirt"), dirt.toString());
        List<String> notStone = TestServer.run(mod, "ml lookup u:CmdNear b:!minecraft:stone a:block");
        // Excluding stone from this player's block rows leaves the dirt and the nether
        // cobblestone, so lookups without w: span both worlds.
        assertTrue(has(notStone, "2 entries") && !has(notStone, "minecraft:stone"), notStone.toString());
        List<String> inNether = TestServer.run(mod, "ml lookup u:CmdNear w:minecraft:the_nether");
        assertTrue(has(inNether, "1 entries") && has(inNether, "minecraft:cobblestone"), inNether.toString());
        assertTrue(has(TestServer.run(mod, "ml lookup u:CmdNear a:block #rolled_back"), "No matching entries."));
        assertTrue(has(TestServer.console("ml params"), "/params requires a player context."));
    }

    private static void place(ServerLevel level, ServerPlayer p, BlockPos pos, Block block) {
        // Flag 3 updates neighbours and clients; the PLACE event is then fired by hand with the
        // player as placer, and the lookups above read back rows tied to that player.
        level.setBlock(pos, block.defaultBlockState(), 3);
        BlockEvent.PLACE.invoker().placeBlock(level, pos, block.defaultBlockState(), p);
    }

    @Test
    void consumerPauseHoldsRowsUntilResume() {
        ServerPlayer admin = TestServer.join("CmdPauser", 3);
        String count = "SELECT COUNT(*) FROM ml_chat c JOIN ml_user u ON u.id = c.user WHERE u.name = 'CmdPauser'";
        assertTrue(has(TestServer.run(admin, "ml consumer pause"), "Consumer paused."));
        try {
            TestServer.server().chat(admin, "held back");
            TestServer.flush();
            // While paused, flush leaves the chat row unwritten, so the count stays 0.
            assertEquals(0, TestServer.count(count));
        } finally {
            // Resume sits in finally so a failed assertion does not leave the consumer paused for
            // later tests.
            assertTrue(has(TestServer.run(admin, "ml consumer resume"), "Consumer resumed."));
        }
        TestServer.flush();
        assertEquals(1, TestServer.count(count));
    }

    @Test
    void purgeDropsOnlyOlderRows() {
        ServerPlayer admin = TestServer.join("CmdPurger", 3);
        long now = System.currentTimeMillis();
        // 86_400_000 ms is one day, so this row is three days old and falls before the 1d cutoff
        // while the current one stays.
        ManasLogger.api().logCustom(new ChatRow(now - 3L * 86_400_000L, "CmdPurger", "ancient"));
        ManasLogger.api().logCustom(new ChatRow(now, "CmdPurger", "recent"));
        TestServer.flush();
        List<String> out = TestServer.run(admin, "ml purge t:1d");
        assertTrue(has(out, "Purging rows older than") && has(out, "Purge complete."), out.toString());
        assertEquals(0, TestServer.count("SELECT COUNT(*) FROM ml_chat WHERE message = 'ancient'"));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ml_chat WHERE message = 'recent'"));
        // A duration without the t: key is rejected with usage text, and an unparsable one never
        // reaches the purge.
        assertTrue(has(TestServer.run(admin, "ml purge 1d"), "Usage: /manaslogger purge t:<duration>"));
        assertFalse(has(TestServer.run(admin, "ml purge t:soon"), "Purge complete."));
    }
}
