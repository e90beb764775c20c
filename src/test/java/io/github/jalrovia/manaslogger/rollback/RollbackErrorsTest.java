/*
 * Checks that mistaken or out-of-order rollback commands only answer with a message, that cancel
 * stops a queued job before it touches the world, and that expired previews, expired undo entries
 * and a quitting player leave nothing to confirm or undo. Each test joins its own admin at a
 * far-apart spot and filters by that admin's name, so rows logged by other tests stay out of its
 * previews. Config limits are lowered on the live section and put back in finally blocks, so a
 * failed assertion does not leave a changed limit behind for later tests.
 */
package io.github.jalrovia.manaslogger.rollback;

import static io.github.jalrovia.manaslogger.rollback.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 16's harmless mistakes, cancel, expiry and quitting. */
class RollbackErrorsTest {
    /**
     * The answer to a confirm when no rollback preview is pending; several assertions below expect
     * exactly this single line.
     */
    static final String NO_ROLLBACK = "No pending rollback. Run /ml rollback <filters> first.";

    /** The live config section (the server is started first). */
    static ManasLoggerConfig.Rollback cfg() {
        // Reading S loads Host, whose static initializer calls TestServer.server(), so the server
        // is set up before ManasLoggerConfigs.get() is asked for the section.
        return S != null ? ManasLoggerConfigs.get().Rollback : null;
    }

    @Test
    void mistakesAnswerAndChangeNothing() {
        ServerPlayer p = admin("RbOops", 1300, 64, 1300);
        assertEquals(List.of(NO_ROLLBACK), TestServer.run(p, "/ml rollback confirm"));
        assertEquals(List.of("Nothing to undo."), TestServer.run(p, "/ml undo"));
        // An unknown filter key is answered with the parser's message and creates no preview,
        // which the confirm right after shows.
        assertEquals(List.of("Filter parse error: Unknown filter key: q"), TestServer.run(p, "/ml rollback q:1"));
        assertEquals(List.of(NO_ROLLBACK), TestServer.run(p, "/ml rollback confirm"));
        // From the console there is no player to own a preview, so the command is refused before
        // any filter is used.
        assertEquals(List.of("/rollback requires a player context."), TestServer.console("ml rollback u:RbOops t:1h"));

        // This leaves a rollback preview pending, yet the restore confirm still finds nothing, so
        // pending previews are told apart by kind.
        TestServer.run(p, "/ml rollback u:RbOops t:1h");
        assertEquals(List.of("No pending restore. Run /ml restore <filters> first."), TestServer.run(p, "/ml restore confirm"));
        // Cancel clears the preview, which the following confirm proves.
        assertEquals(List.of("Cancelled any pending preview / active job."), TestServer.run(p, "/ml rollback cancel"));
        assertEquals(List.of(NO_ROLLBACK), TestServer.run(p, "/ml rollback confirm"));
    }

    @Test
    void cancelDropsARunningJob() {
        ServerPlayer p = admin("RbHalt", 1400, 64, 1400);
        BlockPos pos = new BlockPos(1400, 64, 1401);
        place(p, pos, Blocks.OAK_LOG);
        TestServer.flush();
        // The old cap is kept so the finally block can restore it even if an assertion fails.
        int cap = cfg().maxChunksPerTick;
        cfg().maxChunksPerTick = 0; // ticks do no work, so the job stays queued
        try {
            TestServer.run(p, "/ml rollback u:RbHalt t:1h r:5");
            assertEquals("Rollback started: 1 rows queued.", TestServer.run(p, "/ml rollback confirm").get(0));
            // A second confirm while the first job is still queued is refused instead of starting
            // another job.
            assertEquals(List.of("Rollback already in progress; use /ml rollback cancel first."),
                    TestServer.run(p, "/ml rollback confirm"));
            TestServer.run(p, "/ml rollback cancel");
            assertTrue(RollbackEngine.get().activeJob(p.getUUID()).isEmpty());
        } finally {
            cfg().maxChunksPerTick = cap;
        }
        // 200 ms is about four ticks at 50 ms each, now with the normal cap back; the log still
        // standing and no row flagged rolled back show the cancelled job did no work in them.
        TestServer.sleep(200);
        assertEquals(Blocks.OAK_LOG, block(pos));
        assertEquals(0L, rows("ml_block", "RbHalt", 1));
        assertTrue(p.getMessages().stream().noneMatch(m -> m.getString().startsWith("Rolled back")));
    }

    @Test
    void previewsAndUndoEntriesExpireAndQuittingDropsPreviewAndJob() {
        ServerPlayer p = admin("RbLate", 1500, 64, 1500);
        TestServer.run(p, "/ml rollback u:RbLate t:1h");
        int from = p.getMessages().size();
        assertEquals("Rollback started: 0 rows queued.", TestServer.run(p, "/ml rollback confirm").get(0));
        // Even a job of 0 rows finishes and reports 0 rows in 0 chunks; it also leaves an undo
        // entry, which lastFor finds below.
        await(p, from, "Rolled back 0 rows in 0 chunks");
        // A new preview after the job gives the player both a pending session and an undo entry to
        // expire.
        TestServer.run(p, "/ml rollback u:RbLate t:1h");
        RollbackEngine eng = RollbackEngine.get();
        // A sweep under the normal limits keeps both, so whatever the later sweep removes is due
        // to the zero limits.
        eng.sweepExpired();
        assertTrue(eng.session(p.getUUID()).isPresent() && eng.lastFor(p.getUUID()).isPresent());
        int ttl = cfg().previewTtlMinutes, window = cfg().undoWindowMinutes;
        cfg().previewTtlMinutes = 0;
        cfg().undoWindowMinutes = 0;
        try {
            // With both limits at zero, anything created before the sweep is already past its
            // limit; the 5 ms wait lets the clock move beyond the creation times.
            TestServer.sleep(5);
            eng.sweepExpired();
        } finally {
            cfg().previewTtlMinutes = ttl;
            cfg().undoWindowMinutes = window;
        }
        assertEquals(List.of(NO_ROLLBACK), TestServer.run(p, "/ml rollback confirm"));
        assertEquals(List.of("Nothing to undo."), TestServer.run(p, "/ml undo"));

        ServerPlayer q = admin("RbGone", 1600, 64, 1600);
        BlockPos pos = new BlockPos(1600, 64, 1601);
        place(q, pos, Blocks.OAK_PLANKS);
        TestServer.flush();
        int cap = cfg().maxChunksPerTick;
        cfg().maxChunksPerTick = 0;
        try {
            TestServer.run(q, "/ml rollback u:RbGone t:1h r:5");
            TestServer.run(q, "/ml rollback confirm");
            // A preview made after the confirm gives the player a pending session and an active
            // job at once, so quitting is checked against both.
            TestServer.run(q, "/ml rollback u:RbGone t:1h r:5");
            assertTrue(eng.session(q.getUUID()).isPresent() && eng.activeJob(q.getUUID()).isPresent());
            // Removing the player must drop the preview and the job; this is checked before the
            // cap goes back up, while the job could not yet have run.
            S.removePlayer(q);
            assertFalse(eng.session(q.getUUID()).isPresent() || eng.activeJob(q.getUUID()).isPresent());
        } finally {
            cfg().maxChunksPerTick = cap;
        }
        // About four ticks with the normal cap: the planks are still there, so the dropped job
        // never ran.
        TestServer.sleep(200);
        assertEquals(Blocks.OAK_PLANKS, block(pos));
        // Rejoining does not bring the dropped preview back.
        S.addPlayer(q);
        assertEquals(List.of(NO_ROLLBACK), TestServer.run(q, "/ml rollback confirm"));
    }
}
