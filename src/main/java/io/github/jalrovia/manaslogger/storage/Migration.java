package io.github.jalrovia.manaslogger.storage;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the current schema version from {@code ml_version}, then applies
 * any missing migrations in ascending order. Each migration is its own transaction.
 *
 * <p>v1 lays down all tables on a fresh database (re-using {@link Schema#allDdl(Dialect)}
 * verbatim). Future schema deltas should add a new {@code case} here.
 */
public class Migration {

    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.migration");

    /**
     * The version-table DDL runs on every start, so it must succeed when the table already exists.
     * Every version above the recorded maximum, up to Schema.CURRENT_VERSION, is then applied in
     * order. On a fresh database the maximum reads as 0, so v1 through v9 run.
     */
    public static void run(HikariDataSource ds, Dialect dialect) throws Exception {
        try (Connection c = ds.getConnection();
             Statement s = c.createStatement()) {
            for (String stmt : Schema.versionTableDdl(dialect)) {
                s.execute(stmt);
            }
        }
        int latest = readLatestVersion(ds);
        // Adding a migration means raising Schema.CURRENT_VERSION and adding a switch case.
        for (int v = latest + 1; v <= Schema.CURRENT_VERSION; v++) {
            applyVersion(ds, dialect, v);
        }
    }

    private static int readLatestVersion(HikariDataSource ds) throws Exception {
        try (Connection c = ds.getConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT MAX(CAST(version AS INTEGER)) FROM ml_version")) {
            if (!rs.next()) return 0;
            int v = rs.getInt(1);
            // An empty table yields a NULL maximum, which is read as version 0.
            return rs.wasNull() ? 0 : v;
        }
    }

    private static void applyVersion(HikariDataSource ds, Dialect dialect, int version) throws Exception {
        LOG.info("Applying schema migration v{}", version);
        try (Connection c = ds.getConnection()) {
            // The version row is inserted in the same transaction as the DDL, so it is recorded
            // only once commit is reached.
            c.setAutoCommit(false);
            try (Statement s = c.createStatement()) {
                List<String> ddl;
                switch (version) {
                    case 1 -> ddl = Schema.allDdl(dialect);
                    case 2 -> ddl = Schema.v2Ddl(dialect);
                    case 3 -> ddl = Schema.v3Ddl(dialect);
                    case 4 -> ddl = Schema.v4Ddl(dialect);
                    case 5 -> ddl = Schema.v5Ddl(dialect);
                    case 6 -> ddl = Schema.v6Ddl(dialect);
                    case 7 -> ddl = Schema.v7Ddl(dialect);
                    case 8 -> ddl = Schema.v8Ddl(dialect);
                    case 9 -> ddl = Schema.v9Ddl(dialect);
                    // Reached only if the loop bound in run() exceeds the highest case.
                    default -> throw new IllegalStateException("No migration registered for v" + version);
                }
                for (String stmt : ddl) {
                    s.execute(stmt);
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO ml_version (version, time) VALUES (?, ?)")) {
                    ps.setString(1, Integer.toString(version));
                    ps.setLong(2, System.currentTimeMillis());
                    ps.executeUpdate();
                }
            }
            c.commit();
        }
    }
}
