/*
 * Answers history lookups by picking which action tables a filter set touches, querying each table
 * on one pooled reader connection, and merging the rows into a single newest-first list capped at
 * the limit. The block-style tables and the entity table get their SQL from QueryBuilder. The
 * sign, chat, command, integration and session tables build their own SQL from shared helpers for
 * age, cube radius, world, user and action filters. Each per-table method turns the numeric ids it
 * reads into names with one extra query per distinct id, cached in maps that live only for that
 * call. Ids with no matching row show as "?".
 */
package io.github.jalrovia.manaslogger.lookup;

import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Executes coreprotect-style {@link Filters} against one or more action tables.
 *
 * <p>Every query runs on a connection from {@link Database#readerPool()}.</p>
 */
public class LookupEngine {

    /**
     * Source of the reader pool that run borrows its connection from; no other method touches it.
     */
    private final Database database;

    public LookupEngine(Database database) {
        this.database = database;
    }

    /**
     * Tables involved in block-level filtering — material must come from
     * ml_block / ml_container / ml_item, so we restrict the table set first.
     */
    private static final Set<String> MATERIAL_TABLES =
        Set.of("ml_block", "ml_container", "ml_item");

    /** Tables involved in entity-level filtering. */
    private static final Set<String> ENTITY_TABLES =
        Set.of("ml_entity");

    /**
     * Run a lookup. The action filter (if any) selects which tables to query;
     * if {@link Filters#actions()} is empty, every action table is queried.
     * Results are merged, sorted by time descending and cut to {@code limit}.
     */
    public List<LookupResult> run(Filters f, int limit) throws Exception {
        // Starts from the table set implied by the action filter; it is narrowed below by block,
        // entity and world filters in that order.
        Set<String> tables;
        if (f.actions() == null || f.actions().isEmpty()) {
            tables = ActionTable.allTables();
        } else {
            tables = ActionTable.tablesFor(f.actions());
        }

        // Block filters ⇒ only material tables. Entity filters ⇒ only entity table.
        // Block filters take precedence when both are specified.
        boolean hasBlockFilter =
            (f.includeBlocks() != null && !f.includeBlocks().isEmpty()) ||
            (f.excludeBlocks() != null && !f.excludeBlocks().isEmpty());
        // Only consulted when there is no block filter, so a filter naming both blocks and
        // entities queries the material tables alone.
        boolean hasEntityFilter =
            (f.includeEntities() != null && !f.includeEntities().isEmpty()) ||
            (f.excludeEntities() != null && !f.excludeEntities().isEmpty());

        // The set is copied before narrowing, so the set handed back by ActionTable is never
        // modified. For example, actions covering ml_block and ml_chat plus a block filter leave
        // only ml_block.
        if (hasBlockFilter) {
            tables = new LinkedHashSet<>(tables);
            tables.retainAll(MATERIAL_TABLES);
        } else if (hasEntityFilter) {
            tables = new LinkedHashSet<>(tables);
            tables.retainAll(ENTITY_TABLES);
        }

        // world filter on ml_chat: chat has no `wid` column, so skip chat when
        // a world filter is active.
        if (f.world() != null && tables.contains("ml_chat")) {
            // Copied again for the same reason before dropping chat. Without this step the shared
            // world filter would reference a wid column that the chat query does not select from.
            tables = new LinkedHashSet<>(tables);
            tables.remove("ml_chat");
        }

        // Each table contributes up to limit rows, so before the final cut this list can hold
        // tables × limit rows. For example, three tables with limit 10 give up to 30 rows, sorted
        // and then cut to 10.
        List<LookupResult> all = new ArrayList<>();
        // One connection serves every per-table query and every name lookup they make; it is
        // closed once all tables are read.
        try (Connection c = database.readerPool().getConnection()) {
            for (String table : tables) {
                // Dispatch is by exact table name. Any table not named here is assumed to have the
                // standard column layout that QueryBuilder and materialiseStandard expect.
                if ("ml_sign".equals(table)) {
                    all.addAll(querySignTable(c, f, limit));
                } else if ("ml_chat".equals(table)) {
                    all.addAll(queryChatTable(c, f, limit));
                } else if ("ml_command".equals(table)) {
                    all.addAll(queryCommandTable(c, f, limit));
                } else if ("ml_integration".equals(table)) {
                    all.addAll(queryIntegrationTable(c, f, limit));
                } else if ("ml_session".equals(table)) {
                    all.addAll(querySessionTable(c, f, limit));
                } else if ("ml_entity".equals(table)) {
                    all.addAll(queryEntityTable(c, f, limit));
                } else {
                    all.addAll(queryStandardTable(c, f, table, limit));
                }
            }
        }
        // Newest first. List.sort is stable, so rows with equal times keep the order in which
        // their tables were queried.
        all.sort((a, b) -> Long.compare(b.timeMs(), a.timeMs()));
        if (all.size() > limit) {
            // The sublist is copied so the returned list no longer depends on the larger list
            // behind it.
            all = new ArrayList<>(all.subList(0, limit));
        }
        return all;
    }

    /**
     * SQL text and its ordered parameters both come from QueryBuilder for the given table; this
     * method only binds, runs and materialises them.
     */
    private List<LookupResult> queryStandardTable(Connection c, Filters f, String table, int limit) throws Exception {
        QueryBuilder.Built built = QueryBuilder.build(f, table, limit);
        try (PreparedStatement ps = c.prepareStatement(built.sql())) {
            // JDBC parameters are 1-based, so list entry i fills placeholder i + 1.
            for (int i = 0; i < built.params().size(); i++) {
                ps.setObject(i + 1, built.params().get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Materialising happens inside both try blocks because the result set is closed
                // along with its statement.
                return materialiseStandard(c, rs);
            }
        }
    }

    /**
     * Works in three passes. First it copies every row into a long array, then resolves each
     * distinct id to a name, then builds the results. Because of this, the name queries on the
     * same connection run only after this result set has been fully read.
     */
    private List<LookupResult> materialiseStandard(Connection c, ResultSet rs) throws Exception {
        // Optional columns (source, amount, data) default to 0 when a table lacks them.
        // Each referenced id is looked up once and cached in these maps.
        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        Map<Integer, String> worldNames = new HashMap<>();
        Map<Integer, String> materialNames = new HashMap<>();
        Map<Integer, String> entityNames = new HashMap<>();

        List<long[]> raw = new ArrayList<>(); // [time, user, wid, type, action, x, y, z, source, amount, data]
        while (rs.next()) {
            // A table without the column makes getInt throw, and the value stays 0. A SQL NULL
            // also reads as 0, so both cases mean "none" further down.
            int sourceId = 0;
            try { sourceId = rs.getInt("source"); } catch (Exception ignored) {}
            int amount = 0;
            try { amount = rs.getInt("amount"); } catch (Exception ignored) {}
            int dataId = 0;
            try { dataId = rs.getInt("data"); } catch (Exception ignored) {}
            // Int columns are widened into the long array and narrowed back with casts later. The
            // index layout in the comment above must match every r[...] read below.
            raw.add(new long[] {
                rs.getLong("time"),
                rs.getInt("user"),
                rs.getInt("wid"),
                rs.getInt("type"),
                rs.getInt("action"),
                rs.getInt("x"),
                rs.getInt("y"),
                rs.getInt("z"),
                sourceId,
                amount,
                dataId
            });
        }

        // Resolve all ids, caching each name.
        for (long[] r : raw) {
            // A user id is queried at most once per call. A missing user is cached as "?" with a
            // null uuid, so it is not queried again.
            int userId = (int) r[1];
            if (!userNames.containsKey(userId)) {
                try (PreparedStatement ps = c.prepareStatement("SELECT name, uuid FROM ml_user WHERE id = ?")) {
                    ps.setInt(1, userId);
                    try (ResultSet u = ps.executeQuery()) {
                        if (u.next()) {
                            userNames.put(userId, u.getString("name"));
                            userUuids.put(userId, u.getString("uuid"));
                        } else {
                            userNames.put(userId, "?");
                            userUuids.put(userId, null);
                        }
                    }
                }
            }
            // World and material ids are resolved even when 0. Any id without a row caches "?", so
            // the later map reads never return null for these.
            if (!worldNames.containsKey((int) r[2])) {
                worldNames.put((int) r[2], lookupName(c, "ml_world", (int) r[2]));
            }
            if (!materialNames.containsKey((int) r[3])) {
                materialNames.put((int) r[3], lookupName(c, "ml_material_map", (int) r[3]));
            }
            int sourceId = (int) r[8];
            // A source id of 0 or below means no source and triggers no lookup.
            if (sourceId > 0 && !entityNames.containsKey(sourceId)) {
                entityNames.put(sourceId, lookupName(c, "ml_entity_map", sourceId));
            }
            // Container-transfer rows stash the resolved material id in `data`,
            // so warm the material cache for those.
            int actionId = (int) r[4];
            // For transfer actions the data column holds a material id. It is resolved into the
            // same material cache, so a data id equal to some row's type costs no extra query.
            if (isContainerTransfer(actionId)) {
                int dataId = (int) r[10];
                if (dataId > 0 && !materialNames.containsKey(dataId)) {
                    materialNames.put(dataId, lookupName(c, "ml_material_map", dataId));
                }
            }
        }

        // Third pass: every value it needs is already in the caches, so no further queries run
        // here.
        List<LookupResult> out = new ArrayList<>(raw.size());
        for (long[] r : raw) {
            int userId = (int) r[1];
            int sourceId = (int) r[8];
            int actionId = (int) r[4];
            // The entity name wins whenever source is positive. Only a source of 0 lets a transfer
            // fall back to its material: for example, source 0, a hopper push and data 7 give the
            // material name for id 7.
            String src = sourceId > 0 ? entityNames.get(sourceId) : null;
            // For container transfers, surface the material name in the `source` field.
            if (src == null && isContainerTransfer(actionId)) {
                int dataId = (int) r[10];
                if (dataId > 0) src = materialNames.get(dataId);
            }
            // Arguments are passed in this order: time, user name, uuid, world name, x, y, z,
            // material name, action id, source text and the amount column.
            out.add(new LookupResult(
                r[0],
                userNames.get(userId),
                userUuids.get(userId),
                worldNames.get((int) r[2]),
                (int) r[5], (int) r[6], (int) r[7],
                materialNames.get((int) r[3]),
                actionId,
                src,
                (int) r[9]
            ));
        }
        return out;
    }

    /**
     * Any exception from Action.fromId yields false, so an id it rejects only disables the
     * material fallback for that row.
     */
    private static boolean isContainerTransfer(int actionId) {
        try {
            Action a = Action.fromId(actionId);
            return a == Action.CONTAINER_TRANSACTION
                || a == Action.HOPPER_PUSH
                || a == Action.HOPPER_PULL;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds its own SQL. The WHERE 1=1 lets every optional filter begin with AND, whichever
     * filters are present.
     */
    private List<LookupResult> querySignTable(Connection c, Filters f, int limit) throws Exception {
        StringBuilder sb = new StringBuilder("SELECT time, user, wid, x, y, z, line1, line2, line3, line4, side FROM ml_sign WHERE 1=1");
        List<Object> params = new ArrayList<>();

        if (f.maxAgeSeconds() != null) {
            sb.append(" AND time >= ?");
            // Age becomes an absolute cutoff in milliseconds: 3600 seconds gives now − 3,600,000.
            // The 1000L keeps the product in long arithmetic.
            params.add(System.currentTimeMillis() - f.maxAgeSeconds() * 1000L);
        }
        if (f.radius() != null && f.radius() >= 0 && f.origin() != null) {
            int r = f.radius();
            int ox = f.origin().getX();
            int oy = f.origin().getY();
            int oz = f.origin().getZ();
            // The radius selects an axis-aligned cube, inclusive at both ends, not a sphere. For
            // example, ox = 100 and r = 5 give x from 95 to 105; r = 0 is the origin block alone.
            // A null or negative radius, or a missing origin, adds no bound.
            sb.append(" AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ?");
            params.add(ox - r); params.add(ox + r);
            params.add(oy - r); params.add(oy + r);
            params.add(oz - r); params.add(oz + r);
        }
        if (f.world() != null) {
            // The world is matched by name through a subquery. An unknown name makes the subquery
            // empty, so wid = NULL matches no row.
            sb.append(" AND wid = (SELECT id FROM ml_world WHERE name = ?)");
            params.add(f.world());
        }
        // Appended after the world clause so the user names follow the world name in params,
        // matching the placeholder order.
        appendUserFilter(sb, params, f);

        // The limit is an int and is concatenated directly instead of bound; the SQL sorts newest
        // first so the cap keeps the newest rows.
        sb.append(" ORDER BY time DESC LIMIT ").append(limit);

        // These caches live for this call only, so one user or world is looked up once per sign
        // query.
        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        Map<Integer, String> worldNames = new HashMap<>();
        List<LookupResult> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong("time");
                    int userId = rs.getInt("user");
                    int wid = rs.getInt("wid");
                    int x = rs.getInt("x"), y = rs.getInt("y"), z = rs.getInt("z");
                    String l1 = rs.getString("line1");
                    String l2 = rs.getString("line2");
                    String l3 = rs.getString("line3");
                    String l4 = rs.getString("line4");
                    // Same lookup and "?" fallback as resolveUser, done inline.
                    if (!userNames.containsKey(userId)) {
                        try (PreparedStatement userQuery = c.prepareStatement("SELECT name, uuid FROM ml_user WHERE id = ?")) {
                            userQuery.setInt(1, userId);
                            try (ResultSet u = userQuery.executeQuery()) {
                                if (u.next()) { userNames.put(userId, u.getString("name")); userUuids.put(userId, u.getString("uuid")); }
                                else { userNames.put(userId, "?"); userUuids.put(userId, null); }
                            }
                        }
                    }
                    if (!worldNames.containsKey(wid)) worldNames.put(wid, lookupName(c, "ml_world", wid));
                    // The four sign lines are collapsed into one quoted string that takes the
                    // material slot of the result.
                    String detail = joinLines(l1, l2, l3, l4);
                    // Every sign row reports the SIGN_EDIT action, no source and amount 0,
                    // whatever the stored row holds.
                    out.add(new LookupResult(time, userNames.get(userId), userUuids.get(userId), worldNames.get(wid), x, y, z,
                        detail, Action.SIGN_EDIT.id(), null, 0));
                }
            }
        }
        return out;
    }

    /**
     * Skips null and blank lines and joins the rest with " | " inside quotes. For example, "Hi",
     * null, " ", "there" gives "Hi | there" in quotes, and four blank lines give "(empty)" in
     * quotes.
     */
    private static String joinLines(String l1, String l2, String l3, String l4) {
        StringBuilder sb = new StringBuilder("\"");
        boolean first = true;
        for (String line : new String[] { l1, l2, l3, l4 }) {
            if (line == null || line.isBlank()) continue;
            if (!first) sb.append(" | ");
            sb.append(line);
            first = false;
        }
        if (first) sb.append("(empty)");
        sb.append("\"");
        return sb.toString();
    }

    /**
     * The table name is concatenated because SQL identifiers can't be bound. Every caller in this
     * class passes a literal name. Returns "?" when no row has that id, and callers cache that
     * answer too.
     */
    private String lookupName(Connection c, String table, int id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT name FROM " + table + " WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "?";
            }
        }
    }

    /** Chat table has columns: time, user, message — no wid. */
    private List<LookupResult> queryChatTable(Connection c, Filters f, int limit) throws Exception {
        // Only the age and user filters reach this SQL; radius, world and action filters are not
        // applied to chat rows.
        StringBuilder sb = new StringBuilder("SELECT time, user, message FROM ml_chat WHERE 1=1");
        List<Object> params = new ArrayList<>();

        if (f.maxAgeSeconds() != null) {
            sb.append(" AND time >= ?");
            params.add(System.currentTimeMillis() - f.maxAgeSeconds() * 1000L);
        }
        appendUserFilter(sb, params, f);

        sb.append(" ORDER BY time DESC LIMIT ").append(limit);

        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        List<LookupResult> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong("time");
                    int userId = rs.getInt("user");
                    String message = rs.getString("message");
                    resolveUser(c, userNames, userUuids, userId);
                    // Chat rows get a fixed overworld name and coordinates 0,0,0, because the
                    // table stores no position. The message is wrapped in quotes, and null becomes
                    // an empty quoted string.
                    out.add(new LookupResult(time, userNames.get(userId), userUuids.get(userId), "minecraft:overworld", 0, 0, 0,
                        message != null ? "\"" + message + "\"" : "\"\"", Action.CHAT.id(), null, 0));
                }
            }
        }
        return out;
    }

    /** Command table has columns: time, user, wid, x, y, z, command, action. */
    private List<LookupResult> queryCommandTable(Connection c, Filters f, int limit) throws Exception {
        // Unlike chat, commands store a position and an action, so the shared spatial helper and
        // the action filter both apply.
        StringBuilder sb = new StringBuilder("SELECT time, user, wid, x, y, z, command, action FROM ml_command WHERE 1=1");
        List<Object> params = new ArrayList<>();

        // The helpers must run in this order, the same order they add SQL, because params is bound
        // by position.
        appendCommonSpatialFilters(sb, params, f);
        appendActionFilter(sb, params, f);

        sb.append(" ORDER BY time DESC LIMIT ").append(limit);

        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        Map<Integer, String> worldNames = new HashMap<>();
        List<LookupResult> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong("time");
                    int userId = rs.getInt("user");
                    int wid = rs.getInt("wid");
                    int x = rs.getInt("x"), y = rs.getInt("y"), z = rs.getInt("z");
                    String command = rs.getString("command");
                    // The COMMAND id is kept only if reading the column throws. A NULL action
                    // reads as 0 instead.
                    int actionId = Action.COMMAND.id();
                    try { actionId = rs.getInt("action"); } catch (Exception ignored) {}

                    resolveUser(c, userNames, userUuids, userId);
                    if (!worldNames.containsKey(wid)) worldNames.put(wid, lookupName(c, "ml_world", wid));
                    out.add(new LookupResult(time, userNames.get(userId), userUuids.get(userId), worldNames.get(wid), x, y, z,
                        command != null ? "\"" + command + "\"" : "\"\"", actionId, null, 0));
                }
            }
        }
        return out;
    }

    /** Integration table has columns: time, user, wid, x, y, z, detail, action. */
    private List<LookupResult> queryIntegrationTable(Connection c, Filters f, int limit) throws Exception {
        // Same query shape as the command table, with a free-text detail column in place of the
        // command.
        StringBuilder sb = new StringBuilder("SELECT time, user, wid, x, y, z, detail, action FROM ml_integration WHERE 1=1");
        List<Object> params = new ArrayList<>();

        appendCommonSpatialFilters(sb, params, f);
        appendActionFilter(sb, params, f);

        sb.append(" ORDER BY time DESC LIMIT ").append(limit);

        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        Map<Integer, String> worldNames = new HashMap<>();
        List<LookupResult> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong("time");
                    int userId = rs.getInt("user");
                    int wid = rs.getInt("wid");
                    int x = rs.getInt("x"), y = rs.getInt("y"), z = rs.getInt("z");
                    String detail = rs.getString("detail");
                    int actionId = rs.getInt("action");

                    resolveUser(c, userNames, userUuids, userId);
                    if (!worldNames.containsKey(wid)) worldNames.put(wid, lookupName(c, "ml_world", wid));
                    out.add(new LookupResult(time, userNames.get(userId), userUuids.get(userId), worldNames.get(wid), x, y, z,
                        detail != null ? detail : "", actionId, null, 0));
                }
            }
        }
        return out;
    }

    /** Session table has columns: time, user, wid, x, y, z, action, cause, damage_type, ability. */
    private List<LookupResult> querySessionTable(Connection c, Filters f, int limit) throws Exception {
        // Reads the cause, damage type and ability ids, all of which are resolved through
        // ml_entity_map.
        StringBuilder sb = new StringBuilder(
            "SELECT time, user, wid, x, y, z, action, cause, damage_type, ability FROM ml_session WHERE 1=1");
        List<Object> params = new ArrayList<>();

        appendCommonSpatialFilters(sb, params, f);
        appendActionFilter(sb, params, f);

        sb.append(" ORDER BY time DESC LIMIT ").append(limit);

        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        Map<Integer, String> worldNames = new HashMap<>();
        Map<Integer, String> entityNames = new HashMap<>();
        List<LookupResult> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sb.toString())) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong("time");
                    int userId = rs.getInt("user");
                    int wid = rs.getInt("wid");
                    int x = rs.getInt("x"), y = rs.getInt("y"), z = rs.getInt("z");
                    int actionId = rs.getInt("action");
                    // All three stay 0 when their column is absent or NULL, and 0 triggers no
                    // lookup.
                    int causeId = 0, damageId = 0, abilityId = 0;
                    try { causeId = rs.getInt("cause"); } catch (Exception ignored) {}
                    try { damageId = rs.getInt("damage_type"); } catch (Exception ignored) {}
                    try { abilityId = rs.getInt("ability"); } catch (Exception ignored) {}

                    resolveUser(c, userNames, userUuids, userId);
                    if (!worldNames.containsKey(wid)) worldNames.put(wid, lookupName(c, "ml_world", wid));
                    // Cause, damage and ability ids share one cache keyed by id, since all three
                    // name the same map table.
                    if (causeId > 0 && !entityNames.containsKey(causeId)) entityNames.put(causeId, lookupName(c, "ml_entity_map", causeId));
                    if (damageId > 0 && !entityNames.containsKey(damageId)) entityNames.put(damageId, lookupName(c, "ml_entity_map", damageId));
                    if (abilityId > 0 && !entityNames.containsKey(abilityId)) entityNames.put(abilityId, lookupName(c, "ml_entity_map", abilityId));

                    // Material field: damage type name if present, otherwise the dimension
                    String dim = worldNames.get(wid);
                    // For example, damage id 4 puts that entity-map name in the material slot.
                    // With no damage id, the world name is used instead.
                    String materialField = damageId > 0 ? entityNames.get(damageId) : (dim != null ? dim : "");
                    // This call passes a twelfth argument: the ability name, or null when there is
                    // none.
                    out.add(new LookupResult(time, userNames.get(userId), userUuids.get(userId), dim, x, y, z,
                        materialField, actionId, causeId > 0 ? entityNames.get(causeId) : null,
                        0, abilityId > 0 ? entityNames.get(abilityId) : null));
                }
            }
        }
        return out;
    }

    /** Entity table has columns: time, user, wid, x, y, z, type, damage_type, ability, action. */
    private List<LookupResult> queryEntityTable(Connection c, Filters f, int limit) throws Exception {
        // The entity table shares QueryBuilder with the standard tables, but its rows carry a
        // type, an action and optional damage and ability ids instead of material columns.
        QueryBuilder.Built built = QueryBuilder.build(f, "ml_entity", limit);
        Map<Integer, String> userNames = new HashMap<>();
        Map<Integer, String> userUuids = new HashMap<>();
        Map<Integer, String> worldNames = new HashMap<>();
        Map<Integer, String> entityTypes = new HashMap<>();
        List<LookupResult> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(built.sql())) {
            for (int i = 0; i < built.params().size(); i++) ps.setObject(i + 1, built.params().get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong("time");
                    int userId = rs.getInt("user");
                    int wid = rs.getInt("wid");
                    int x = rs.getInt("x"), y = rs.getInt("y"), z = rs.getInt("z");
                    int type = rs.getInt("type");
                    int actionId = rs.getInt("action");
                    int damageId = 0, abilityId = 0;
                    // Missing or NULL damage and ability columns leave 0, which skips the lookup
                    // and yields a null in the result.
                    try { damageId = rs.getInt("damage_type"); } catch (Exception ignored) {}
                    try { abilityId = rs.getInt("ability"); } catch (Exception ignored) {}

                    resolveUser(c, userNames, userUuids, userId);
                    if (!worldNames.containsKey(wid)) worldNames.put(wid, lookupName(c, "ml_world", wid));
                    // The type is resolved even when 0, so it falls back to "?" instead of null in
                    // the result.
                    if (!entityTypes.containsKey(type)) entityTypes.put(type, lookupName(c, "ml_entity_map", type));
                    if (damageId > 0 && !entityTypes.containsKey(damageId)) entityTypes.put(damageId, lookupName(c, "ml_entity_map", damageId));
                    if (abilityId > 0 && !entityTypes.containsKey(abilityId)) entityTypes.put(abilityId, lookupName(c, "ml_entity_map", abilityId));

                    // The damage type name takes the source slot and the ability name goes in the
                    // twelfth argument; amount is always 0 here.
                    out.add(new LookupResult(time, userNames.get(userId), userUuids.get(userId), worldNames.get(wid), x, y, z,
                        entityTypes.get(type), actionId, damageId > 0 ? entityTypes.get(damageId) : null,
                        0, abilityId > 0 ? entityTypes.get(abilityId) : null));
                }
            }
        }
        return out;
    }

    /**
     * Runs a query only on a cache miss. A user id with no row caches "?" and a null uuid, so
     * later rows with the same id cost nothing.
     */
    private void resolveUser(Connection c, Map<Integer, String> names, Map<Integer, String> uuids, int userId) throws Exception {
        if (names.containsKey(userId)) return;
        try (PreparedStatement ps = c.prepareStatement("SELECT name, uuid FROM ml_user WHERE id = ?")) {
            ps.setInt(1, userId);
            try (ResultSet u = ps.executeQuery()) {
                if (u.next()) { names.put(userId, u.getString("name")); uuids.put(userId, u.getString("uuid")); }
                else { names.put(userId, "?"); uuids.put(userId, null); }
            }
        }
    }

    /** Appends time/radius/world/user filters for the command, integration and session tables. */
    private static void appendCommonSpatialFilters(StringBuilder sb, List<Object> params, Filters f) {
        // Same age cutoff as the sign query: now minus maxAgeSeconds × 1000 milliseconds.
        if (f.maxAgeSeconds() != null) {
            sb.append(" AND time >= ?");
            params.add(System.currentTimeMillis() - f.maxAgeSeconds() * 1000L);
        }
        // Same inclusive cube as the sign query. A null or negative radius, or a missing origin,
        // adds no bound.
        if (f.radius() != null && f.radius() >= 0 && f.origin() != null) {
            int r = f.radius();
            int ox = f.origin().getX();
            int oy = f.origin().getY();
            int oz = f.origin().getZ();
            sb.append(" AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ?");
            params.add(ox - r); params.add(ox + r);
            params.add(oy - r); params.add(oy + r);
            params.add(oz - r); params.add(oz + r);
        }
        if (f.world() != null) {
            // A world name absent from ml_world compares wid with NULL and filters out every row.
            sb.append(" AND wid = (SELECT id FROM ml_world WHERE name = ?)");
            params.add(f.world());
        }
        // The user filter comes last, so its names follow the world name in params.
        appendUserFilter(sb, params, f);
    }

    /**
     * Users are matched by name through subqueries. For example, ["a", "b"] adds "user IN (SELECT
     * id FROM ml_user WHERE name IN (?, ?))" with params a, b. Names with no ml_user row match
     * nothing, and an empty list adds no clause.
     */
    private static void appendUserFilter(StringBuilder sb, List<Object> params, Filters f) {
        if (f.includeUsers() != null && !f.includeUsers().isEmpty()) {
            sb.append(" AND user IN (SELECT id FROM ml_user WHERE name IN (");
            for (int i = 0; i < f.includeUsers().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("?");
                params.add(f.includeUsers().get(i));
            }
            sb.append("))");
        }
        if (f.excludeUsers() != null && !f.excludeUsers().isEmpty()) {
            // Both clauses can apply together; a name in both lists ends up excluded.
            sb.append(" AND user NOT IN (SELECT id FROM ml_user WHERE name IN (");
            for (int i = 0; i < f.excludeUsers().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append("?");
                params.add(f.excludeUsers().get(i));
            }
            sb.append("))");
        }
    }

    /**
     * Binds the numeric id of each selected action into one IN list; with no actions selected it
     * adds nothing, so every action in the table matches.
     */
    private static void appendActionFilter(StringBuilder sb, List<Object> params, Filters f) {
        if (f.actions() != null && !f.actions().isEmpty()) {
            sb.append(" AND action IN (");
            boolean first = true;
            for (Action a : f.actions()) {
                if (!first) sb.append(", ");
                sb.append("?"); params.add(a.id()); first = false;
            }
            sb.append(")");
        }
    }
}
