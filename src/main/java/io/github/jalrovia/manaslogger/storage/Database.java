/*
 * Opens a storage backend (SQLite after creating the database file's parent directory, or MySQL)
 * and bootstraps it in a fixed order: session settings, schema migration, claiming the
 * single-instance lock, and then building the lookup-table cache over the writer pool. The lock is
 * the ml_database_lock row with id 1, holding a status flag and a millisecond time. heartbeat
 * keeps that time fresh so other instances see the lock as live, and close sets status to 0 before
 * closing the pools. purgeOlderThan deletes rows by time across a fixed list of tables.
 */
package io.github.jalrovia.manaslogger.storage;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Umbrella facade over {@link Backend} (SQLite or MySQL), the schema {@link Migration},
 * the {@link LookupTables} cache, and the single-instance lock.
 */
public class Database implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.db");

    /**
     * A row with status 1 whose time is younger than this counts as held by a running instance. An
     * instance whose heartbeat lapses this long loses its claim to a newcomer.
     */
    private static final long STALE_LOCK_MS = 60_000L;
    private static final int LOCK_ROW_ID = 1;

    private final Backend backend;
    private final LookupTables lookupTables;

    private Database(Backend backend, LookupTables lookupTables) {
        this.backend = backend;
        this.lookupTables = lookupTables;
    }

    // ---- factory: SQLite ----------------------------------------------------

    public static Database openSqlite(Path dbFile, int readerPoolSize) {
        // The defaults are 65536 cache pages and 268,435,456 bytes (256 MiB) of memory map, passed
        // to SqliteBackend.open.
        return openSqlite(dbFile, readerPoolSize, 65536, 268_435_456L);
    }

    public static Database openSqlite(Path dbFile, int readerPoolSize,
                                      int cachePages, long mmapBytes) {
        try {
            // Directories that already exist are not an error, so reopening an existing database
            // passes this step.
            Files.createDirectories(dbFile.getParent());
        } catch (Exception e) {
            throw new RuntimeException("Failed to create DB parent dir " + dbFile.getParent(), e);
        }
        SqliteBackend backend = SqliteBackend.open(dbFile, readerPoolSize, cachePages, mmapBytes);
        return finishOpen(backend);
    }

    // ---- factory: MySQL -----------------------------------------------------

    public static Database openMysql(String host, int port, String database,
                                     String user, String password,
                                     int readerPoolSize) {
        MysqlBackend backend = MysqlBackend.open(host, port, database, user, password, readerPoolSize);
        return finishOpen(backend);
    }

    // ---- shared bootstrap ---------------------------------------------------

    private static Database finishOpen(Backend backend) {
        // Set only after acquireLock returns, so a refused start never resets the lock row of the
        // instance that holds it.
        boolean locked = false;
        try {
            backend.onBootstrap();
            Migration.run(backend.writerPool(), backend.dialect());
            acquireLock(backend);
            locked = true;
            LookupTables tables = new LookupTables(backend.writerPool());
            LOG.info("Database opened ({}); schema v{}", backend.dialect(), Schema.CURRENT_VERSION);
            return new Database(backend, tables);
        } catch (RuntimeException re) {
            // A lock taken by this open is released, so a restart is not refused for a minute.
            if (locked) new Database(backend, null).releaseLock();
            // The backend is closed on every failure so its pools are not left open; runtime
            // exceptions are rethrown unchanged.
            backend.close();
            throw re;
        } catch (Exception e) {
            // releaseLock reads only the backend field, so a throwaway Database without lookup
            // tables is enough to call it.
            if (locked) new Database(backend, null).releaseLock();
            backend.close();
            throw new RuntimeException("Database bootstrap failed", e);
        }
    }

    // ---- single-instance lock: works identically on both dialects -----------

    private static void acquireLock(Backend backend) throws Exception {
        // One timestamp serves both the staleness check and the stamped claim time.
        long now = System.currentTimeMillis();
        try (Connection c = backend.writerPool().getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT status, time FROM ml_database_lock WHERE id = ?")) {
                ps.setInt(1, LOCK_ROW_ID);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        int status = rs.getInt("status");
                        long time = rs.getLong("time");
                        // Example: a status-1 row stamped 30 s ago gives 30000 < 60000, so the
                        // start is refused; at 90 s the lock is stale, a warning is logged and the
                        // row is reclaimed.
                        if (status == 1 && (now - time) < STALE_LOCK_MS) {
                            throw new IllegalStateException(
                                    "Database is locked by another running instance (last heartbeat "
                                            + (now - time) / 1000 + "s ago). Refuse to start.");
                        }
                        if (status == 1) {
                            LOG.warn("Recovering stale database lock (last heartbeat {}s ago)",
                                    (now - time) / 1000);
                        }
                        // A released (status 0) or stale row is claimed by stamping status 1 and
                        // the current time, only while it still holds what was read: an instance
                        // that claimed it in between makes this claim change no row.
                        try (PreparedStatement up = c.prepareStatement(
                                "UPDATE ml_database_lock SET status = 1, time = ? WHERE id = ? AND status = ? AND time = ?")) {
                            up.setLong(1, now);
                            up.setInt(2, LOCK_ROW_ID);
                            up.setInt(3, status);
                            up.setLong(4, time);
                            // Zero rows changed means the status or time differs from what the
                            // SELECT read, so another instance got there first.
                            if (up.executeUpdate() == 0) {
                                throw new IllegalStateException(
                                        "Database lock was claimed by another instance starting at the same time. Refuse to start.");
                            }
                        }
                        // The row existed and is now claimed, so the insert below is skipped.
                        return;
                    }
                }
            }
            // Reached only when no lock row exists yet, as on the first start against a fresh
            // table.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO ml_database_lock (id, status, time) VALUES (?, 1, ?)")) {
                ps.setInt(1, LOCK_ROW_ID);
                ps.setLong(2, now);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Errors are logged rather than thrown, so close still goes on to close the backend and
     * cleanup in finishOpen still rethrows the original failure.
     */
    private void releaseLock() {
        try (Connection c = backend.writerPool().getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE ml_database_lock SET status = 0, time = ? WHERE id = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, LOCK_ROW_ID);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warn("Failed to release database lock cleanly: {}", e.toString());
        }
    }

    // ---- accessors ----------------------------------------------------------

    public HikariDataSource writerPool() {
        return backend.writerPool();
    }

    public HikariDataSource readerPool() {
        return backend.readerPool();
    }

    public Dialect dialect() {
        return backend.dialect();
    }

    public LookupTables lookupTables() {
        return lookupTables;
    }

    public Backend backend() {
        return backend;
    }

    /**
     * Only the time is refreshed and status is left unchanged. A failure is logged, and once the
     * stamp is 60 s old another instance may take the lock.
     */
    public void heartbeat() {
        try (Connection c = backend.writerPool().getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "UPDATE ml_database_lock SET time = ? WHERE id = ?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, LOCK_ROW_ID);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.warn("Heartbeat failed: {}", e.toString());
        }
    }

    /**
     * Each table in turn gets its own pooled connection and a delete of rows with time strictly
     * below cutoffMs, and the affected counts are summed. Table names come only from the fixed
     * array, since they are concatenated into the SQL. An SQLException ends the loop and the
     * running total is lost.
     */
    public long purgeOlderThan(long cutoffMs) throws SQLException {
        long total = 0;
        String[] tables = {
            "ml_block", "ml_container", "ml_item", "ml_sign", "ml_chat", "ml_command",
            "ml_session", "ml_entity", "ml_skull", "ml_integration"
        };
        for (String t : tables) {
            try (Connection c = backend.writerPool().getConnection();
                 PreparedStatement ps = c.prepareStatement("DELETE FROM " + t + " WHERE time < ?")) {
                ps.setLong(1, cutoffMs);
                total += ps.executeUpdate();
            }
        }
        return total;
    }

    @Override
    public void close() {
        // The lock is released first because the release borrows a writer connection, which is
        // unavailable once the backend is closed.
        releaseLock();
        backend.close();
    }
}
