/*
 * Builds the SQL DDL statements for a given Dialect as plain strings and executes nothing itself.
 * allDdl assembles the baseline schema, while v2Ddl through v9Ddl each return the statements for
 * one migration step up to CURRENT_VERSION. Column types, key syntax and table options that differ
 * between SQLite and MySQL come from four private switch helpers called while the strings are
 * concatenated. Every baseline CREATE uses IF NOT EXISTS and can be rerun. The migration ALTER
 * TABLE ... ADD COLUMN statements have no such guard, so applying one twice to the same table
 * fails with a duplicate-column error in both dialects.
 */
package io.github.jalrovia.manaslogger.storage;

import io.github.jalrovia.manaslogger.api.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * DDL generator. Builds the SQL statements the current {@link Dialect} requires.
 *
 * <p>Dialect-specific column types and table options are picked at call time via helpers
 * like {@link #autoIncPk(Dialect)}, {@link #blob(Dialect)}, {@link #text(Dialect)}.
 *
 * <p>Migrations are version-keyed and additive. A migration never renames or drops data; it
 * keeps the prior on-disk shape and adds a new column/table/index.
 */
public class Schema {

    /** Latest schema migration version. */
    public static final int CURRENT_VERSION = 9;

    /**
     * The DEFAULT 0 is what lets a NOT NULL column be added to a table that already has rows: each
     * existing row is filled with 0.
     */
    public static List<String> v2Ddl(Dialect dialect) {
        // v2 - source column on ml_block
        return List.of(
            "ALTER TABLE ml_block ADD COLUMN source INT NOT NULL DEFAULT 0"
        );
    }

    /**
     * Both statements target ml_block and run in list order. nbt has no NOT NULL, so old rows get
     * NULL; its type comes from blob(), which is BLOB on SQLite and MEDIUMBLOB on MySQL.
     */
    public static List<String> v3Ddl(Dialect dialect) {
        // v3 - meta column + NBT blob on ml_block.
        // Additive - pre-v3 rows keep meta=0 + nbt=NULL.
        return List.of(
            "ALTER TABLE ml_block ADD COLUMN meta INT NOT NULL DEFAULT 0",
            "ALTER TABLE ml_block ADD COLUMN nbt " + blob(dialect)
        );
    }

    /**
     * Same pattern as v2: a single NOT NULL column whose default backfills existing session rows.
     */
    public static List<String> v4Ddl(Dialect dialect) {
        // v4 - new `cause` column on ml_session. Additive: pre-v4 rows keep cause = 0.
        return List.of(
            "ALTER TABLE ml_session ADD COLUMN cause INT NOT NULL DEFAULT 0"
        );
    }

    public static List<String> v5Ddl(Dialect dialect) {
        // v5 - new `damage_type` column on ml_session. Additive: pre-v5 rows keep 0.
        return List.of(
            "ALTER TABLE ml_session ADD COLUMN damage_type INT NOT NULL DEFAULT 0"
        );
    }

    /**
     * The default is whatever Action.COMMAND.id() returns when this string is built. Once the
     * ALTER has run, that number is fixed in the table definition and does not follow later
     * changes to the enum.
     */
    public static List<String> v6Ddl(Dialect dialect) {
        // v6 - action column on ml_command; existing rows default to Action.COMMAND.
        return List.of(
            "ALTER TABLE ml_command ADD COLUMN action TINYINT NOT NULL DEFAULT "
          + Action.COMMAND.id()
        );
    }

    public static List<String> v7Ddl(Dialect dialect) {
        // v7 - new ml_integration table with (wid, x, y, z) coords, a free-form detail
        // string, the actor user-id and an action. Additive (fresh table). Four indexes:
        // (position | actor | time | action).
        List<String> ddl = new ArrayList<>();
        // Like the baseline event tables, this table declares no primary key, so identical rows
        // may coexist.
        ddl.add(
            "CREATE TABLE IF NOT EXISTS ml_integration ("
          + "time BIGINT NOT NULL, "
          + "user INT NOT NULL, "
          + "wid INT NOT NULL, "
          + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
          + "detail " + text(dialect) + " NOT NULL, "
          + "action TINYINT NOT NULL"
          + ")" + engine(dialect));
        // y is left out of the key, so a lookup on wid, x and z plus a time range can use this
        // index for any height.
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_integration_pos  ON ml_integration (wid, x, z, time)");
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_integration_user ON ml_integration (user, time)");
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_integration_time ON ml_integration (time)");
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_integration_action ON ml_integration (action, time)");
        return ddl;
    }

    /** v8 - adds an {@code ability} column to {@code ml_session}. Additive; pre-v8 rows = 0. */
    public static List<String> v8Ddl(Dialect dialect) {
        // One column with default 0 on ml_session, completing cause, damage_type and ability
        // across v4, v5 and v8.
        return List.of(
            "ALTER TABLE ml_session ADD COLUMN ability INT NOT NULL DEFAULT 0"
        );
    }

    /** v9 - adds {@code damage_type} + {@code ability} columns to {@code ml_entity}, mirroring
     *  the columns {@code ml_session} gained in v5/v8. Additive; pre-v9 entity rows = 0. */
    public static List<String> v9Ddl(Dialect dialect) {
        // Two ALTERs in one step; if the second fails after the first succeeded, damage_type
        // already exists on ml_entity.
        return List.of(
            "ALTER TABLE ml_entity ADD COLUMN damage_type INT NOT NULL DEFAULT 0",
            "ALTER TABLE ml_entity ADD COLUMN ability INT NOT NULL DEFAULT 0"
        );
    }

    /** Returns the baseline DDL for the given dialect. */
    public static List<String> allDdl(Dialect dialect) {
        // Tables are emitted before indexes because each CREATE INDEX needs its table to exist. No
        // table declares a foreign key, so the order among the table groups carries no dependency.
        var ddl = new ArrayList<String>();
        ddl.addAll(versionTableDdl(dialect));
        ddl.addAll(databaseLockTable(dialect));
        ddl.addAll(eventTables(dialect));
        ddl.addAll(lookupTables(dialect));
        ddl.addAll(indexes(dialect));
        return ddl;
    }

    /**
     * The only builder here that is public. version is a VARCHAR primary key, so each version
     * string can be recorded only once.
     */
    public static List<String> versionTableDdl(Dialect d) {
        return List.of(
            "CREATE TABLE IF NOT EXISTS ml_version ("
          + "version VARCHAR(32) NOT NULL PRIMARY KEY, "
          + "time BIGINT NOT NULL"
          + ")" + engine(d)
        );
    }

    /**
     * id is the primary key, so there is at most one status row per id.
     */
    private static List<String> databaseLockTable(Dialect d) {
        return List.of(
            "CREATE TABLE IF NOT EXISTS ml_database_lock ("
          + "id INT NOT NULL PRIMARY KEY, "
          + "status TINYINT NOT NULL, "
          + "time BIGINT NOT NULL"
          + ")" + engine(d)
        );
    }

    private static List<String> lookupTables(Dialect d) {
        var ddl = new ArrayList<String>();
        ddl.add("CREATE TABLE IF NOT EXISTS ml_world ("
              + "id " + autoIncPk(d) + ", "
              + "name VARCHAR(256) NOT NULL UNIQUE"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_user ("
              + "id " + autoIncPk(d) + ", "
              + "uuid CHAR(36) NOT NULL UNIQUE, "
              + "name VARCHAR(64) NOT NULL"
              + ")" + engine(d));
        // No UNIQUE constraint here, so repeated (uuid, name) pairs accumulate as a history keyed
        // by time.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_username_log ("
              + "time BIGINT NOT NULL, "
              + "uuid CHAR(36) NOT NULL, "
              + "name VARCHAR(64) NOT NULL"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_material_map ("
              + "id " + autoIncPk(d) + ", "
              + "name VARCHAR(256) NOT NULL UNIQUE"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_entity_map ("
              + "id " + autoIncPk(d) + ", "
              + "name VARCHAR(256) NOT NULL UNIQUE"
              + ")" + engine(d));
        // Entries are deduplicated on the 64-character hash; data itself carries no uniqueness
        // constraint.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_blockdata_map ("
              + "id " + autoIncPk(d) + ", "
              + "hash CHAR(64) NOT NULL UNIQUE, "
              + "data " + blob(d) + " NOT NULL"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_art_map ("
              + "id " + autoIncPk(d) + ", "
              + "name VARCHAR(64) NOT NULL UNIQUE"
              + ")" + engine(d));
        return ddl;
    }

    private static List<String> eventTables(Dialect d) {
        var ddl = new ArrayList<String>();
        // Baseline shape only: source, meta and nbt are added by v2 and v3, so a fresh database
        // gets them through the migrations, not here.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_block ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "type INT NOT NULL, "
              + "data INT NOT NULL, "
              + "action TINYINT NOT NULL, "
              + "rolled_back TINYINT NOT NULL DEFAULT 0"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_container ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "type INT NOT NULL, "
              + "data INT NOT NULL, "
              + "amount INT NOT NULL, "
              + "metadata " + blob(d) + ", "
              + "action TINYINT NOT NULL, "
              + "rolled_back TINYINT NOT NULL DEFAULT 0"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_item ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "type INT NOT NULL, "
              + "data INT NOT NULL, "
              + "amount INT NOT NULL, "
              + "metadata " + blob(d) + ", "
              + "action TINYINT NOT NULL, "
              + "rolled_back TINYINT NOT NULL DEFAULT 0"
              + ")" + engine(d));
        // Every text line defaults to an empty string, so a sign row can be inserted with only the
        // lines that are set.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_sign ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "color INT NOT NULL DEFAULT 0, "
              + "line1 VARCHAR(384) NOT NULL DEFAULT '', "
              + "line2 VARCHAR(384) NOT NULL DEFAULT '', "
              + "line3 VARCHAR(384) NOT NULL DEFAULT '', "
              + "line4 VARCHAR(384) NOT NULL DEFAULT '', "
              + "waxed TINYINT NOT NULL DEFAULT 0, "
              + "side TINYINT NOT NULL DEFAULT 0"
              + ")" + engine(d));
        ddl.add("CREATE TABLE IF NOT EXISTS ml_chat ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "message " + text(d) + " NOT NULL"
              + ")" + engine(d));
        // The action column comes from v6.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_command ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "command " + text(d) + " NOT NULL"
              + ")" + engine(d));
        // cause, damage_type and ability are added by v4, v5 and v8.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_session ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "action TINYINT NOT NULL"
              + ")" + engine(d));
        // data is a nullable blob; damage_type and ability are added by v9.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_entity ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "type INT NOT NULL, "
              + "data " + blob(d) + ", "
              + "action TINYINT NOT NULL, "
              + "rolled_back TINYINT NOT NULL DEFAULT 0"
              + ")" + engine(d));
        // owner and texture have no NOT NULL, so rows may omit either one.
        ddl.add("CREATE TABLE IF NOT EXISTS ml_skull ("
              + "time BIGINT NOT NULL, "
              + "user INT NOT NULL, "
              + "wid INT NOT NULL, "
              + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
              + "owner CHAR(36), "
              + "texture " + text(d)
              + ")" + engine(d));
        return ddl;
    }

    private static List<String> indexes(Dialect d) {
        var ddl = new ArrayList<String>();
        // Three indexes per table for seven tables gives 21 statements, named like
        // idx_ml_block_pos, idx_ml_block_user and idx_ml_block_time.
        for (var t : List.of("ml_block","ml_container","ml_item","ml_sign","ml_session","ml_command","ml_skull")) {
            ddl.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_pos  ON " + t + " (wid, x, z, time)");
            ddl.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_user ON " + t + " (user, time)");
            ddl.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_time ON " + t + " (time)");
        }
        // ml_entity gets the same three indexes as the loop tables but is listed separately.
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_entity_pos  ON ml_entity (wid, x, z, time)");
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_entity_user ON ml_entity (user, time)");
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_entity_time ON ml_entity (time)");
        // Type lookups on the typed tables.
        for (var t : List.of("ml_block","ml_container","ml_item","ml_entity")) {
            // Four tables with a type column gain a (type, time) index. ml_integration's indexes
            // live only in v7Ddl.
            ddl.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_type ON " + t + " (type, time)");
        }
        // chat/username tables are not position-anchored, so they get user-leading and
        // time-only indexes only, no positional leg.
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_chat_user ON ml_chat (user, time)");
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_chat_time ON ml_chat (time)");
        // The index leads with uuid, which suits name-history lookups for one player ordered by
        // time.
        ddl.add("CREATE INDEX IF NOT EXISTS idx_ml_username_log_uuid ON ml_username_log (uuid, time)");
        return ddl;
    }

    private static String autoIncPk(Dialect d) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // Dialect value stops this and the helpers below from compiling until each one handles it.
        return switch (d) {
            // SQLite accepts AUTOINCREMENT only on a column declared exactly INTEGER PRIMARY KEY;
            // INT would be rejected.
            case SQLITE -> "INTEGER PRIMARY KEY AUTOINCREMENT";
            case MYSQL  -> "INT PRIMARY KEY AUTO_INCREMENT";
        };
    }

    private static String blob(Dialect d) {
        return switch (d) {
            case SQLITE -> "BLOB";
            // MySQL's plain BLOB holds at most 64 KiB, while MEDIUMBLOB allows up to 16 MiB per
            // value.
            case MYSQL  -> "MEDIUMBLOB";
        };
    }

    private static String text(Dialect d) {
        // Both branches give the same type, yet the switch keeps the exhaustiveness check that
        // applies to the other helpers.
        return switch (d) {
            case SQLITE -> "TEXT";
            case MYSQL  -> "TEXT";
        };
    }

    private static String engine(Dialect d) {
        // Table options suffix: none for SQLite, InnoDB/DYNAMIC/utf8mb4 for MySQL.
        return switch (d) {
            case SQLITE -> "";
            // The leading space is required because the suffix is appended directly after ")",
            // producing ") ENGINE=InnoDB ..."; SQLite's empty string leaves just ")".
            case MYSQL  -> " ENGINE=InnoDB ROW_FORMAT=DYNAMIC DEFAULT CHARSET=utf8mb4";
        };
    }

}
