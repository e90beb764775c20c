package io.github.jalrovia.manaslogger.storage;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Name to id maps for ml_user, ml_world, ml_material_map, ml_entity_map and ml_blockdata_map.
 * A new name is inserted on the caller's connection, so it commits or rolls back with the
 * caller's rows. A null name gives id 0, which readers treat as "none".
 */
public class LookupTables {
    private final Map<String, Integer> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> worlds = new ConcurrentHashMap<>();
    private final Map<String, Integer> materials = new ConcurrentHashMap<>();
    private final Map<String, Integer> entities = new ConcurrentHashMap<>();
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    /**
     * Ids inserted inside a still-open transaction, per connection. They join the shared maps only
     * once a later transaction finds them committed, so a rolled-back insert never leaves a
     * cached id behind.
     */
    private final Map<Connection, Map<String, Integer>> uncommitted =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Ids are resolved on the connection each caller passes in, not on the pool. */
    public LookupTables(HikariDataSource writerPool) {
    }

    public int userId(Connection c, String name) throws SQLException {
        if (name == null) return 0;
        Integer id = users.get(name);
        if (id != null) return id;
        // ml_user needs a uuid, but rows carry only the name: use the name's offline-player UUID.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
        return resolve(c, users, name, "ml_user", "uuid", uuid,
                "INSERT INTO ml_user (uuid, name) VALUES (?, ?)", uuid, name);
    }

    public int worldId(Connection c, String name) throws SQLException {
        return named(c, worlds, "ml_world", name);
    }

    public int materialId(Connection c, String name) throws SQLException {
        return named(c, materials, "ml_material_map", name);
    }

    public int entityId(Connection c, String name) throws SQLException {
        return named(c, entities, "ml_entity_map", name);
    }

    /** A state string is keyed by the SHA-256 hex of its UTF-8 bytes, which are stored as data. */
    public int blockStateId(Connection c, String state) throws SQLException {
        if (state == null) return 0;
        Integer id = states.get(state);
        if (id != null) return id;
        byte[] data = state.getBytes(StandardCharsets.UTF_8);
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return resolve(c, states, state, "ml_blockdata_map", "hash", hash,
                "INSERT INTO ml_blockdata_map (hash, data) VALUES (?, ?)", hash, data);
    }

    private int named(Connection c, Map<String, Integer> cache, String table, String name) throws SQLException {
        if (name == null) return 0;
        Integer id = cache.get(name);
        return id != null ? id
                : resolve(c, cache, name, table, "name", name, "INSERT INTO " + table + " (name) VALUES (?)", name);
    }

    /** Finds the row whose column equals value, inserting it first when missing. */
    private int resolve(Connection c, Map<String, Integer> cache, String key, String table, String column,
                        String value, String insert, Object... args) throws SQLException {
        Map<String, Integer> pending = c.getAutoCommit() ? null
                : uncommitted.computeIfAbsent(c, k -> new ConcurrentHashMap<>());
        String pendingKey = table + '\0' + key;
        Integer id = pending != null ? pending.get(pendingKey) : null;
        if (id != null) return id;
        // Found without having been inserted by this transaction, so the row is committed.
        id = select(c, table, column, value);
        if (id != null) {
            cache.put(key, id);
            return id;
        }
        try (PreparedStatement ps = c.prepareStatement(insert)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
        id = select(c, table, column, value);
        if (id == null) throw new SQLException("No id for '" + value + "' in " + table + " after insert");
        if (pending != null) pending.put(pendingKey, id);
        else cache.put(key, id);
        return id;
    }

    private static Integer select(Connection c, String table, String column, String value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + table + " WHERE " + column + " = ?")) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }
}
