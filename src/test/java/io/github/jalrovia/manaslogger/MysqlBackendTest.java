/*
 * Runs the capture, lookup, rollback, lock and purge jobs against MySQL by stopping the shared
 * server, switching Storage.backend to mysql and starting it on emptied ml_ tables. The finally
 * block switches back to sqlite and restarts, and a direct JDBC check afterwards confirms the
 * MySQL lock was released.
 */
package io.github.jalrovia.manaslogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.BlockEvent;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.storage.Dialect;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Job 18: the same jobs with Storage.backend = "mysql" on the local MariaDB (see README). */
class MysqlBackendTest {

    @Test
    void mysqlBackendStartsCapturesLooksUpPurgesAndRollsBack() throws Exception {
        MinecraftServer server = TestServer.server();
        // A clean database, so the start applies v1..v9 again and reruns see only this run's rows.
        try (Connection c = mysql(); Statement s = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            // The backslash escapes the underscore so LIKE matches the ml_ prefix literally and
            // not any single character.
            try (ResultSet rs = s.executeQuery("SHOW TABLES LIKE 'ml\\_%'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String t : tables) s.execute("DROP TABLE `" + t + "`");
        }
        server.stop();
        ManasLoggerConfigs.get().Storage.backend = "mysql";
        try {
            server.start();
            assertEquals(Dialect.MYSQL, ManasLogger.database().dialect());
            // One ml_version row per applied migration, nine for v1 to v9.
            assertEquals(9, TestServer.count("SELECT COUNT(*) FROM ml_version"));
            assertEquals(1, TestServer.count("SELECT status FROM ml_database_lock"));
            // Both pooled readers report the strict sql_mode, so it is set on each connection and
            // not only on the first.
            assertEquals(List.of("STRICT_ALL_TABLES", "STRICT_ALL_TABLES"),
                    TestServer.onTwoReaders("SELECT @@SESSION.sql_mode"));

            ServerLevel level = server.overworld();
            ServerPlayer op = TestServer.join("MysqlOp", 4);
            BlockPos pos = new BlockPos(40, 70, -40);
            BlockState stone = Blocks.STONE.defaultBlockState();
            server.call(() -> {
                level.setBlock(pos, stone, 3);
                // The stone is set, the break event fired with the player, then air set, the same
                // sequence StartTest uses.
                BlockEvent.BREAK.invoker().breakBlock(level, pos, stone, op, null);
                return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            });
            TestServer.flush();
            // Exactly one start is logged because the tables were dropped before this start.
            assertEquals(1, TestServer.count("SELECT COUNT(*) FROM ml_session WHERE action = ?",
                    Action.SERVER_START.id()));

            String lookup = String.join("\n", TestServer.run(op, "/ml lookup u:MysqlOp a:-block"));
            assertTrue(lookup.contains("minecraft:stone"), lookup);
            List<String> status = TestServer.console("ml status");
            // status lists these exact lines with two leading spaces; the one block row is the
            // break just made.
            assertTrue(status.contains("  Backend: MYSQL") && status.contains("  Block rows: 1"), status.toString());

            TestServer.run(op, "/ml rollback u:MysqlOp a:-block");
            // The first rollback only previews; confirm runs it.
            String done = String.join("\n", TestServer.run(op, "/ml rollback confirm"));
            // Polls up to 40 times 50 ms, about two seconds, for the rollback to put the stone
            // back before checking it.
            for (int i = 0; i < 40 && server.call(() -> level.getBlockState(pos)) != stone; i++) TestServer.sleep(50);
            TestServer.flush();
            assertEquals(stone, server.call(() -> level.getBlockState(pos)), done);
            // The reversed break row is marked rolled_back 1.
            assertEquals(1, TestServer.count("SELECT rolled_back FROM ml_block WHERE x = 40 AND y = 70 AND z = -40"));

            // Job 2 on MySQL: a second server on the same database refuses while this one holds it.
            Path second = Paths.get("mysql-second").toAbsolutePath();
            Files.createDirectories(second.resolve("config/manaslogger"));
            // This config sets only the backend, so the second server points at the same MySQL
            // database as the first.
            Files.writeString(second.resolve("config/manaslogger/manaslogger_config.json"),
                    "{\"Storage\": {\"backend\": \"mysql\"}}");
            DegradedModeTest.assertSecondStartRefused(second);

            // Waiting 1.1 s makes the break row older than the 1s purge cutoff, after which
            // ml_block is empty.
            TestServer.sleep(1100);
            String purged = String.join("\n", TestServer.console("ml purge t:1s"));
            assertTrue(purged.contains("Purge complete."), purged);
            assertEquals(0, TestServer.count("SELECT COUNT(*) FROM ml_block"));
        } finally {
            server.stop();
            // Switches back to sqlite before restarting so later tests run on SQLite again.
            ManasLoggerConfigs.get().Storage.backend = "sqlite";
            server.start();
        }
        try (Connection c = mysql(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT status FROM ml_database_lock")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    private static Connection mysql() throws Exception {
        // Opens a direct connection from the configured MySQL host, port, database and
        // credentials, bypassing the mod's pools.
        ManasLoggerConfig.Mysql my = ManasLoggerConfigs.get().Mysql;
        return DriverManager.getConnection("jdbc:mysql://" + my.host + ":" + my.port + "/" + my.database,
                my.user, my.password);
    }
}
