/*
 * Starts a server from the console in a freshly wiped directory, feeds it a script of commands
 * ending in stop, then opens the SQLite file directly to check what the shutdown left behind.
 */
package io.github.jalrovia.manaslogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalrovia.manaslogger.api.Action;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Job 1 from the console: the README's start command, typed commands, then stop. */
class ConsoleStartTest {

    @Test
    void consoleStartAnswersAndStopReleasesTheLock() throws Exception {
        Path dir = Paths.get("console").toAbsolutePath();
        // The empty directory gives a new database, which is why status must report Block rows: 0.
        TestServer.wipe(dir);
        String out = TestServer.startConsole(dir, String.join("\n", "ml status", "ml",
                "manaslogger lookup a:server", "ml consumer pause", "ml consumer resume", "ml purge t:1d",
                "ml page 0", "ml inspect", "ml rollback", "stop", ""));
        for (String expected : new String[] {"Backend: SQLITE", "Block rows: 0", "--- ManasLogger ---",
                "#server started", "Consumer paused.", "Consumer resumed.", "Purging rows older than 1d",
                "Integer must not be less than 1, found 0", "Inspector requires a player context.",
                "Unknown or incomplete command", "Server stopped."}) {
            assertTrue(out.contains(expected), expected + " missing in:\n" + out);
        }
        try (Connection c = DriverManager.getConnection(
                "jdbc:sqlite:" + dir.resolve("config/manaslogger/manaslogger.db"))) {
            ResultSet stop = c.createStatement().executeQuery(
                    "SELECT COUNT(*) FROM ml_session WHERE action = " + Action.SERVER_STOP.id());
            stop.next();
            assertEquals(1, stop.getInt(1));
            ResultSet lock = c.createStatement().executeQuery("SELECT status FROM ml_database_lock");
            lock.next();
            // Status 0 in ml_database_lock means the stopped server released its hold on the
            // database.
            assertEquals(0, lock.getInt(1));
        }
    }
}
