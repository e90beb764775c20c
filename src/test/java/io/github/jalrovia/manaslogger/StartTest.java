/*
 * Checks that a running server has storage available and that one block break, fired as a player's
 * event, reads back through LookupEngine and the raw tables with its material, action, position
 * and stored block state.
 */
package io.github.jalrovia.manaslogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.BlockEvent;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.lookup.FilterParser;
import io.github.jalrovia.manaslogger.lookup.LookupEngine;
import io.github.jalrovia.manaslogger.lookup.LookupResult;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Job 1: the host constructs the mod, starts the server, and a logged break reads back. */
class StartTest {

    @Test
    void serverStartOpensStorageAndLogsABreak() throws Exception {
        ServerLevel level = TestServer.server().overworld();
        assertTrue(ManasLogger.api().isAvailable());
        ServerPlayer steve = TestServer.join("StartSteve", 0);
        BlockPos pos = new BlockPos(3, 64, 5);
        BlockState stone = Blocks.STONE.defaultBlockState();
        TestServer.server().call(() -> {
            level.setBlock(pos, stone, 3);
            BlockEvent.BREAK.invoker().breakBlock(level, pos, stone, steve, null);
            // The break event is fired before the block turns to air, while the stone is still in
            // place.
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        });
        TestServer.flush();

        List<LookupResult> rows = new LookupEngine(ManasLogger.database())
                .run(FilterParser.parse("u:StartSteve a:-block"), 10);
        assertEquals(1, rows.size());
        LookupResult row = rows.get(0);
        assertEquals("minecraft:stone", row.materialName());
        assertEquals(Action.BLOCK_BREAK.id(), row.actionId());
        assertEquals(List.of(3, 64, 5), List.of(row.x(), row.y(), row.z()));
        // ml_block.meta points at ml_blockdata_map, whose data holds the state string as UTF-8
        // bytes; the default stone state has no properties, so it is just the block id.
        Object state = TestServer.query("SELECT d.data FROM ml_block b JOIN ml_blockdata_map d ON d.id = b.meta"
                + " WHERE b.x = 3 AND b.y = 64 AND b.z = 5");
        assertEquals("minecraft:stone", new String((byte[]) state, StandardCharsets.UTF_8));
        assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ml_session WHERE action = ?",
                Action.SERVER_START.id()));
        // Every pooled connection carries the per-connection PRAGMAs, not only the first one opened.
        assertEquals(List.of("1", "1"), TestServer.onTwoReaders("PRAGMA foreign_keys"));
        // busy_timeout is in milliseconds, so each reader waits up to 30 seconds on a locked
        // database.
        assertEquals(List.of("30000", "30000"), TestServer.onTwoReaders("PRAGMA busy_timeout"));
    }
}
