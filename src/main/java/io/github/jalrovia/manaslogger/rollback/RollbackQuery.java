package io.github.jalrovia.manaslogger.rollback;

import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.lookup.ActionTable;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.QueryBuilder;
import io.github.jalrovia.manaslogger.storage.Database;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the stored rows a rollback or restore reverses, with their names resolved. */
public class RollbackQuery {

    /**
     * At most limit reversible rows of ml_block and ml_container. A rollback (rolledBack false)
     * gets the newest first and a restore the oldest first, so several edits of one block end in
     * the right state either way, also when the limit splits them across runs.
     */
    public static List<RollbackRow> collect(Database db, Filters f, int limit) throws SQLException {
        boolean restore = Boolean.TRUE.equals(f.rolledBack());
        EnumSet<Action> wanted = f.actions() == null || f.actions().isEmpty()
                ? EnumSet.allOf(Action.class) : EnumSet.copyOf(f.actions());
        wanted.removeIf(a -> !ReverseHandlers.reversible(a));
        List<RollbackRow> all = new ArrayList<>();
        Map<String, String> names = new HashMap<>();
        try (Connection c = db.readerPool().getConnection()) {
            for (String table : List.of("ml_block", "ml_container")) {
                // Only the table's own reversible actions, so the limit is not spent on rows that
                // would be dropped afterwards.
                EnumSet<Action> actions = EnumSet.noneOf(Action.class);
                for (Action a : wanted) if (ActionTable.tableFor(a).equals(table)) actions.add(a);
                if (actions.isEmpty()) continue;
                Filters scoped = new Filters(actions, f.includeUsers(), f.excludeUsers(), f.maxAgeSeconds(),
                        f.radius(), f.origin(), f.world(), f.includeBlocks(), f.excludeBlocks(),
                        f.includeEntities(), f.excludeEntities(), f.rolledBack());
                QueryBuilder.Built built = QueryBuilder.build(scoped, table, limit);
                String sql = restore ? built.sql().replace(" ORDER BY time DESC", " ORDER BY time ASC") : built.sql();
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    for (int i = 0; i < built.params().size(); i++) ps.setObject(i + 1, built.params().get(i));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) all.add(read(c, names, table, rs));
                    }
                }
            }
        }
        Comparator<RollbackRow> byTime = Comparator.comparingLong(RollbackRow::time);
        all.sort(restore ? byTime : byTime.reversed());
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }

    private static RollbackRow read(Connection c, Map<String, String> names, String table, ResultSet rs)
            throws SQLException {
        Action action = Action.fromId(rs.getInt("action"));
        int wid = rs.getInt("wid"), type = rs.getInt("type"), data = rs.getInt("data");
        String world = name(c, names, "ml_world", wid);
        if (table.equals("ml_block")) {
            int meta = rs.getInt("meta");
            return new RollbackRow(table, rs.getLong("time"), wid, world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                    action, name(c, names, "ml_material_map", type),
                    meta > 0 ? name(c, names, "ml_blockdata_map", meta) : null, rs.getBytes("nbt"), null, 0);
        }
        // Container transfers keep the item in type and the container in data; other container
        // actions the other way round (see ContainerDao).
        boolean transfer = action == Action.CONTAINER_TRANSACTION
                || action == Action.HOPPER_PUSH || action == Action.HOPPER_PULL;
        int item = transfer ? type : data, container = transfer ? data : type;
        return new RollbackRow(table, rs.getLong("time"), wid, world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                action, container > 0 ? name(c, names, "ml_material_map", container) : null, null, null,
                item > 0 ? name(c, names, "ml_material_map", item) : null, rs.getInt("amount"));
    }

    /** Name of an id in a lookup table (the state string for ml_blockdata_map), or null if missing. */
    private static String name(Connection c, Map<String, String> names, String table, int id) throws SQLException {
        String key = table + '\0' + id;
        if (names.containsKey(key)) return names.get(key);
        String name = null;
        boolean state = table.equals("ml_blockdata_map");
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + (state ? "data" : "name") + " FROM " + table + " WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) name = state ? new String(rs.getBytes(1), StandardCharsets.UTF_8) : rs.getString(1);
            }
        }
        names.put(key, name);
        return name;
    }
}
