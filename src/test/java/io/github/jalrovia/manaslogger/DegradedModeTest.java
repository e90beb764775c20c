/*
 * Checks that a second server start on a database already held by a running server comes up in
 * degraded mode, and that the hold clears on stop and returns on restart.
 */
package io.github.jalrovia.manaslogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Job 2: a second start on a database another running server holds refuses, and says why. */
class DegradedModeTest {
    static final String CAUSE = " Cause: IllegalStateException: Database is locked by another running instance";

    /** Starts the console server in dir (its config names the same database) and checks both answers. */
    static void assertSecondStartRefused(Path dir) throws Exception {
        String out = TestServer.startConsole(dir, "ml status\nml lookup a:block\nstop\n");
        // status and lookup report the refusal with slightly different wording, so both messages
        // are checked with the same cause.
        assertTrue(out.contains("ManasLogger storage is unavailable (degraded mode)." + CAUSE), out);
        assertTrue(out.contains("ManasLogger storage unavailable (degraded mode)." + CAUSE), out);
        assertTrue(out.contains("Server stopped."), out);
    }

    @Test
    void secondStartOnTheSameSqliteDatabaseRefusesUntilTheFirstStops() throws Exception {
        MinecraftServer server = TestServer.server();
        assertSecondStartRefused(Paths.get("").toAbsolutePath());
        // Status 1 in ml_database_lock marks the database as held by the running server.
        assertEquals(1, TestServer.count("SELECT status FROM ml_database_lock"));
        server.stop();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:config/manaslogger/manaslogger.db");
             ResultSet rs = c.createStatement().executeQuery("SELECT status FROM ml_database_lock")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        } finally {
            // Restarting in finally leaves the server running for later tests, and it takes the
            // hold again.
            server.start();
        }
        assertEquals(1, TestServer.count("SELECT status FROM ml_database_lock"));
    }
}
