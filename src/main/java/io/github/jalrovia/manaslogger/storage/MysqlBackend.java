package io.github.jalrovia.manaslogger.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.Statement;

/**
 * MySQL backend. Writer and reader are separate pools; the writer pool holds a single connection.
 */
public class MysqlBackend implements Backend {

    private final HikariDataSource writer;
    private final HikariDataSource reader;

    /** Relocated MySQL driver class, loaded by name. */
    private static final String DRIVER_CLASS = "com.mysql.cj.jdbc.Driver";

    private MysqlBackend(HikariDataSource writer, HikariDataSource reader) {
        this.writer = writer;
        this.reader = reader;
    }

    public static MysqlBackend open(String host, int port, String database,
                                    String user, String password, int readerPoolSize) {
        // Force-load the relocated MySQL driver.
        try {
            // Loading the class by name fails fast with a clear message if the relocated driver is
            // absent, before any pool is built.
            Class.forName(DRIVER_CLASS);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "mysql-connector-j (relocated) not on classpath: " + DRIVER_CLASS, e);
        }

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useUnicode=true&characterEncoding=UTF-8&useSSL=false";
        // A single writer connection means all writes through this backend go one at a time.
        HikariDataSource w = pool(url, user, password, 1, "manaslogger-writer");
        HikariDataSource r = pool(url, user, password, readerPoolSize, "manaslogger-reader");
        return new MysqlBackend(w, r);
    }

    private static HikariDataSource pool(String url, String user, String password, int size, String name) {
        HikariConfig cfg = new HikariConfig();
        cfg.setJdbcUrl(url);
        cfg.setDriverClassName(DRIVER_CLASS);
        cfg.setUsername(user);
        cfg.setPassword(password);
        cfg.setMaximumPoolSize(size);
        // With no minimum idle, both pools may drop to zero connections when unused. Borrowing
        // waits at most 10 s, idle connections close after 10 min, and every connection is retired
        // after 30 min.
        cfg.setMinimumIdle(0);
        cfg.setPoolName(name);
        cfg.setConnectionTimeout(10_000);
        cfg.setIdleTimeout(600_000);
        cfg.setMaxLifetime(1_800_000);
        // Every connection the pool opens, including those that replace retired ones, starts with
        // the session settings that apply() sets.
        cfg.setConnectionInitSql("SET SESSION sql_mode='STRICT_ALL_TABLES', NAMES utf8mb4");
        return new HikariDataSource(cfg);
    }

    @Override public HikariDataSource writerPool() { return writer; }
    @Override public HikariDataSource readerPool() { return reader; }
    @Override public Dialect dialect() { return Dialect.MYSQL; }

    @Override
    public void onBootstrap() {
        // Enforce strict SQL mode and utf8mb4 on both pools.
        try {
            apply(writer);
            apply(reader);
        } catch (Exception e) {
            throw new RuntimeException("Failed to apply MySQL session vars", e);
        }
    }

    /**
     * SET SESSION affects only the connection borrowed here; the pools' connection init SQL gives
     * every other connection, and any opened later, the same settings.
     */
    private static void apply(HikariDataSource ds) throws Exception {
        try (Connection c = ds.getConnection();
             Statement s = c.createStatement()) {
            s.execute("SET SESSION sql_mode='STRICT_ALL_TABLES'");
            s.execute("SET NAMES utf8mb4");
        }
    }

    @Override
    public void checkpoint() {
        // No-op for MySQL.
    }

    /**
     * Both pools are closed even though only the writer is needed for the lock release in
     * Database.close().
     */
    @Override public void close() {
        if (writer != null) writer.close();
        if (reader != null) reader.close();
    }
}
