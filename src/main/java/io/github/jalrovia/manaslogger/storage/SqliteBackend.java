package io.github.jalrovia.manaslogger.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite backend powered by the JIJ'd {@code org.xerial:sqlite-jdbc}.
 *
 * <p>Pool strategy: WAL allows many concurrent readers + one writer. The writer pool is
 * fixed at size=1, so writes serialize through a single connection. The reader pool
 * size is given by the caller.
 *
 * <p>PRAGMAs (per connection):
 * <ul>
 *   <li>busy_timeout=30000 - wait for the one writer</li>
 *   <li>journal_mode=WAL - many readers + one writer</li>
 *   <li>synchronous=NORMAL</li>
 *   <li>temp_store=MEMORY - skip tmp-file writes</li>
 *   <li>mmap_size={mmapBytes} - memory-mapped I/O (256 MiB by default)</li>
 *   <li>cache_size=-{cachePages*4} - page cache in KiB (256 MiB by default)</li>
 *   <li>foreign_keys=ON - referential integrity</li>
 * </ul>
 */
public class SqliteBackend implements Backend {

    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.sqlite");

    /** Open() retry policy. */
    private static final int OPEN_ATTEMPTS = 3;
    private static final long OPEN_BACKOFF_MS = 1_000L;
    private static final int BUSY_TIMEOUT_MS = 30_000;

    private final HikariDataSource writer;
    private final HikariDataSource reader;
    private final int cachePages;
    private final long mmapBytes;

    private SqliteBackend(HikariDataSource writer, HikariDataSource reader,
                          int cachePages, long mmapBytes) {
        this.writer = writer;
        this.reader = reader;
        this.cachePages = cachePages;
        this.mmapBytes = mmapBytes;
    }

    public static SqliteBackend open(Path dbFile, int readerPoolSize) {
        // Defaults: 65536 pages * 4 = 262144 KiB of cache, and 268435456 bytes of mmap, both 256
        // MiB.
        return open(dbFile, readerPoolSize, 65536, 268435456L);
    }

    public static SqliteBackend open(Path dbFile, int readerPoolSize,
                                     int cachePages, long mmapBytes) {
        // Loading the class registers the driver with DriverManager, which recoverStaleState uses
        // directly without a pool.
        try { Class.forName("org.sqlite.JDBC"); }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(
                "sqlite-jdbc not on classpath - check that the org.xerial:sqlite-jdbc JIJ is present", e);
        }

        // Force a TRUNCATE checkpoint before opening pools so the WAL is empty on disk,
        // then attach.
        try { recoverStaleState(dbFile); }
        catch (Exception e) { LOG.warn("Pre-open recovery skipped: {}", e.toString()); }

        // A failed recovery is only logged; opening the pools still goes ahead.
        String url = "jdbc:sqlite:" + dbFile.toAbsolutePath();
        SQLException last = null;
        for (int attempt = 1; attempt <= OPEN_ATTEMPTS; attempt++) {
            HikariDataSource w = null;
            try {
                // HikariDataSource connects during construction and reports a failed connect as a
                // RuntimeException whose cause is the SQLException; the catch below keeps that
                // cause as the final error's cause.
                w = pool(url, 1, "manaslogger-writer", cachePages, mmapBytes);
                var r = pool(url, readerPoolSize, "manaslogger-reader", cachePages, mmapBytes);
                return new SqliteBackend(w, r, cachePages, mmapBytes);
            } catch (RuntimeException re) {
                // A writer pool opened before the reader pool failed is closed, not leaked.
                if (w != null) w.close();
                if (re.getCause() instanceof SQLException se) last = se;
                LOG.warn("SQLite open attempt {}/{} failed: {}",
                    attempt, OPEN_ATTEMPTS, re.toString());
                if (attempt == OPEN_ATTEMPTS) throw re;
                // The backoff grows linearly: 1 s before attempt 2 and 2 s before attempt 3. The
                // third failure is rethrown as is.
                try { Thread.sleep(OPEN_BACKOFF_MS * attempt); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw re; }
            }
        }
        throw new RuntimeException("SQLite open failed after " + OPEN_ATTEMPTS + " attempts", last);
    }

    /** Pre-open state reset: TRUNCATE-checkpoints any existing WAL so the next open sees
     *  an empty journal. No-op when the DB file does not yet exist. */
    private static void recoverStaleState(Path dbFile) throws SQLException {
        if (!Files.exists(dbFile)) return;
        String url = "jdbc:sqlite:" + dbFile.toAbsolutePath();
        try (var c = DriverManager.getConnection(url);
             var s = c.createStatement()) {
            // 30000 ms: a locked database makes these statements wait up to 30 s instead of
            // failing at once.
            s.execute("PRAGMA busy_timeout=" + BUSY_TIMEOUT_MS);
            s.execute("PRAGMA journal_mode=WAL");
            // TRUNCATE copies WAL frames into the main file and then resets the WAL file to zero
            // bytes.
            s.execute("PRAGMA wal_checkpoint(TRUNCATE)");
            // integrity_check is best-effort: a problem is only logged here.
            try (var rs = s.executeQuery("PRAGMA integrity_check(1)")) {
                // integrity_check(1) returns at most one row, and that row is "ok" when nothing is
                // found.
                if (rs.next()) {
                    String r = rs.getString(1);
                    if (!"ok".equalsIgnoreCase(r)) LOG.warn("SQLite integrity_check reported: {}", r);
                }
            }
            LOG.info("SQLite pre-open recovery completed for {}", dbFile);
        }
    }

    private static HikariDataSource pool(String url, int size, String name,
                                         int cachePages, long mmapBytes) {
        HikariConfig cfg = new HikariConfig();
        cfg.setJdbcUrl(url);
        cfg.setDriverClassName("org.sqlite.JDBC");
        // The writer pool is built with size 1, so every write from this backend goes through one
        // connection.
        cfg.setMaximumPoolSize(size);
        cfg.setMinimumIdle(0);
        cfg.setPoolName(name);
        cfg.setConnectionTimeout(10_000);
        // The per-connection PRAGMAs go to the driver, which applies them to every connection the
        // pool opens, including those that replace retired ones (journal_mode=WAL is kept in the
        // database file itself).
        cfg.addDataSourceProperty("busy_timeout", String.valueOf(BUSY_TIMEOUT_MS));
        cfg.addDataSourceProperty("synchronous", "NORMAL");
        cfg.addDataSourceProperty("temp_store", "MEMORY");
        cfg.addDataSourceProperty("mmap_size", String.valueOf(mmapBytes));
        cfg.addDataSourceProperty("cache_size", String.valueOf(-Math.max(1, cachePages * 4)));
        cfg.addDataSourceProperty("foreign_keys", "true");
        return new HikariDataSource(cfg);
    }

    @Override public HikariDataSource writerPool() { return writer; }
    @Override public HikariDataSource readerPool() { return reader; }
    @Override public Dialect dialect() { return Dialect.SQLITE; }

    @Override
    public void onBootstrap() {
        try { applyPragmas(writer); applyPragmas(reader); }
        catch (Exception e) { throw new RuntimeException("Failed to apply SQLite PRAGMAs", e); }
    }

    private void applyPragmas(HikariDataSource ds) throws Exception {
        try (var c = ds.getConnection();
             var s = c.createStatement()) {
            // Order: busy_timeout FIRST so it is armed before journal_mode change attempts
            // a lock.
            s.execute("PRAGMA busy_timeout=" + BUSY_TIMEOUT_MS);
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=NORMAL");
            s.execute("PRAGMA temp_store=MEMORY");
            s.execute("PRAGMA mmap_size=" + mmapBytes);
            // A negative cache_size is read as KiB. Math.max keeps the value at -1 or lower, so a
            // zero or negative cachePages cannot produce "-0" or a doubled minus sign.
            s.execute("PRAGMA cache_size=-" + Math.max(1, cachePages * 4));   // negative = KiB
            s.execute("PRAGMA foreign_keys=ON");
        }
    }

    @Override
    public void checkpoint() {
        try (var c = writer.getConnection();
             var s = c.createStatement()) {
            // The checkpoint runs on the writer pool's only connection, so it waits for an
            // in-progress write from this backend instead of running alongside it.
            s.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (Exception e) {
            throw new RuntimeException("WAL checkpoint failed", e);
        }
    }

    @Override
    public void close() {
        if (writer != null) writer.close();
        if (reader != null) reader.close();
    }
}
