/*
 * Sets up and tears down the logging pipeline. bootstrap() registers configs, commands and
 * listeners, and ties init() and close() to server start and stop. init() prepares the native
 * library and opens SQLite or MySQL storage, then builds the buffer, the per-table DAOs, the
 * consumer, the lookup cache, the inspector state and a one-thread scheduler. Producers call
 * enqueue(), which filters rows by config and queues them. The consumer hands each drained
 * snapshot to dispatch(), which groups rows by type and writes them in one transaction. All of
 * this state lives in volatile static fields that init() and close() set and clear under the class
 * lock.
 */
package io.github.jalrovia.manaslogger;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.api.ManasLoggerAPI;
import io.github.jalrovia.manaslogger.api.ManasLoggerAPIImpl;
import io.github.jalrovia.manaslogger.command.ManasLoggerCommands;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.consumer.BatchBuffer;
import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.consumer.ChatRow;
import io.github.jalrovia.manaslogger.consumer.CommandRow;
import io.github.jalrovia.manaslogger.consumer.Consumer;
import io.github.jalrovia.manaslogger.consumer.ContainerRow;
import io.github.jalrovia.manaslogger.consumer.EntityRow;
import io.github.jalrovia.manaslogger.consumer.IntegrationRow;
import io.github.jalrovia.manaslogger.consumer.ItemRow;
import io.github.jalrovia.manaslogger.consumer.Row;
import io.github.jalrovia.manaslogger.consumer.SessionRow;
import io.github.jalrovia.manaslogger.consumer.SignRow;
import io.github.jalrovia.manaslogger.event.EventBus;
import io.github.jalrovia.manaslogger.inspector.InspectorListener;
import io.github.jalrovia.manaslogger.inspector.InspectorState;
import io.github.jalrovia.manaslogger.integration.tensura.TensuraIntegration;
import io.github.jalrovia.manaslogger.lookup.LookupCache;
import io.github.jalrovia.manaslogger.rollback.RollbackEngine;
import io.github.jalrovia.manaslogger.storage.Database;
import io.github.jalrovia.manaslogger.storage.NativeLoader;
import io.github.jalrovia.manaslogger.storage.dao.BlockDao;
import io.github.jalrovia.manaslogger.storage.dao.ChatDao;
import io.github.jalrovia.manaslogger.storage.dao.CommandDao;
import io.github.jalrovia.manaslogger.storage.dao.ContainerDao;
import io.github.jalrovia.manaslogger.storage.dao.EntityDao;
import io.github.jalrovia.manaslogger.storage.dao.IntegrationDao;
import io.github.jalrovia.manaslogger.storage.dao.ItemDao;
import io.github.jalrovia.manaslogger.storage.dao.SessionDao;
import io.github.jalrovia.manaslogger.storage.dao.SignDao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static bootstrap facade for ManasLogger.
 *
 * <p>
 * Responsibilities:
 * <ul>
 * <li>Prepare the native storage library.</li>
 * <li>Open the SQLite or MySQL database.</li>
 * <li>Build the {@link BatchBuffer} and the {@link Consumer}.</li>
 * <li>Drain queued rows into per-table DAOs in one transaction per
 * cycle.</li>
 * <li>Run the heartbeat, checkpoint and rollback-sweep scheduler.</li>
 * <li>Wire {@link LifecycleEvent#SERVER_BEFORE_START} /
 * {@link LifecycleEvent#SERVER_STOPPING} so we initialise + tear
 * down cleanly, with a JVM shutdown hook as a fallback.</li>
 * </ul>
 *
 * <p>
 * Once {@code init()} completes, {@link #enqueue(Row)} becomes the
 * single producer entry point for the event capture classes.
 * Rows that arrive before init() fires are silently dropped.
 */
public final class ManasLogger {

        /**
         * Used as the prefix for the scheduler and shutdown thread names. It also names the config
         * subdirectory that holds the default database file.
         */
        public static final String MOD_ID = "manaslogger";
        public static final String DISPLAY_NAME = "ManasLogger";
        /**
         * Shared logger, named by DISPLAY_NAME rather than by class.
         */
        public static final Logger LOG = LoggerFactory.getLogger(DISPLAY_NAME);

        /** Heartbeat row interval. */
        private static final long HEARTBEAT_INTERVAL_S = 30L;

        /** Sentinel user and dimension for server lifecycle rows. */
        private static final String SERVER_USER = "#server";
        /**
         * Position and identity used for the server start and stop rows. SERVER_USER starts with
         * '#', so isEnvironmentSentinel would match it. Those rows bypass enqueue(), though, so
         * the skip flags never drop them.
         */
        private static final String SERVER_DIM = "minecraft:overworld";

        /**
         * Each field is null before init(), after close(), or after an init() that returned early.
         * The getters and enqueue() read them without the lock, so volatile makes writes from the
         * synchronized init() and close() visible to those readers.
         */
        private static volatile Database database;
        private static volatile BatchBuffer buffer;
        private static volatile Consumer consumer;
        private static volatile ScheduledExecutorService scheduler;
        private static volatile LookupCache lookupCache;
        private static volatile InspectorState inspectorState;

        /** Last error message from {@link #init()}, or {@code null} on success. */
        private static volatile String lastBootstrapError;

        /** Returns the most recent bootstrap error message (or {@code null} on success). */
        public static String lastBootstrapError() {
                // A null result does not prove success: the field also starts null, before init()
                // has ever run.
                return lastBootstrapError;
        }

        /**
         * Registers configs, commands, capture listeners and integrations, and hooks
         * init/close on {@link LifecycleEvent#SERVER_BEFORE_START} and
         * {@link LifecycleEvent#SERVER_STOPPING}. Capture listeners go through
         * {@link EventBus}.
         */
        public static void bootstrap() {
                // Runs once, at mod construction. Nothing here opens storage; that waits for the
                // SERVER_BEFORE_START callback below.
                ManasLoggerConfigs.init();
                ManasLoggerCommands.init();
                EventBus.register();
                InspectorListener.register();
                RollbackEngine.registerTickHook();
                TensuraIntegration.register();
                // Registered without checking init state, so it calls RollbackEngine even when
                // storage failed to open.
                PlayerEvent.PLAYER_QUIT.register(p -> RollbackEngine.get().onPlayerQuit(p.getUUID()));
                // Storage opens only when the server is about to start, and closes on the stopping
                // event.
                LifecycleEvent.SERVER_BEFORE_START.register(s -> init());
                LifecycleEvent.SERVER_STOPPING.register(s -> close());
                // Defensive JVM-exit hook.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        // close() may already have run from SERVER_STOPPING. A second call finds
                        // every field null and only logs, so the hook is harmless after a normal
                        // stop.
                        try {
                                close();
                        } catch (Throwable t) {
                                LOG.warn("Shutdown hook close() failed: {}", t.toString());
                        }
                }, MOD_ID + "-shutdown"));
        }

        /**
         * Initialise storage + consumer + scheduler. A second call while storage is
         * open is a no-op.
         */
        public static synchronized void init() {
                // Only a non-null database counts as initialised. Each early return below leaves
                // database null, so a later init() call tries again from the start.
                if (database != null) {
                        LOG.warn("init() called twice - ignoring");
                        return;
                }

                // Resolved against the process working directory, not any game-provided config
                // path.
                Path configDir = Paths.get("config");

                // Prepare the native library before opening storage.
                try {
                        // If this fails, storage never opens and buffer stays null, so enqueue()
                        // silently drops every row.
                        NativeLoader.prepare(configDir);
                } catch (Exception e) {
                        lastBootstrapError = "Native loader failed: " + e;
                        LOG.error("ManasLogger storage bootstrap failed (native loader); mod will run in degraded mode",
                                        e);
                        return;
                }

                ManasLoggerConfig cfg = ManasLoggerConfigs.get();
                // A blank setting gives config/manaslogger/manaslogger.db. A non-blank one is used
                // as given and may be relative to the working directory.
                Path dbFile = cfg.Storage.globalDatabasePath.isBlank()
                                ? configDir.resolve(MOD_ID).resolve("manaslogger.db")
                                : Paths.get(cfg.Storage.globalDatabasePath);

                // Ensure the parent directory exists for the file-based backend.
                if (!"mysql".equalsIgnoreCase(cfg.Storage.backend)) {
                        // toAbsolutePath gives a bare name such as "x.db" a parent (the working
                        // directory). getParent() is null only for a root path.
                        Path parent = dbFile.toAbsolutePath().getParent();
                        if (parent != null) {
                                try {
                                        Files.createDirectories(parent);
                                } catch (Exception e) {
                                        lastBootstrapError = "Cannot create parent dir " + parent + ": " + e;
                                        LOG.error("ManasLogger storage bootstrap failed (parent dir); "
                                                        + "mod will run in degraded mode. Path: {}", parent, e);
                                        return;
                                }
                        }
                }

                try {
                        if ("mysql".equalsIgnoreCase(cfg.Storage.backend)) {
                                // The MySQL branch ignores dbFile and the SQLite cache and mmap
                                // settings. Only the reader pool size is shared between backends.
                                database = Database.openMysql(
                                                cfg.Mysql.host, cfg.Mysql.port, cfg.Mysql.database,
                                                cfg.Mysql.user, cfg.Mysql.password,
                                                cfg.Storage.readerPoolSize);
                        } else {
                                // The same reader pool size setting, plus SQLite-only page cache
                                // and mmap sizes.
                                database = Database.openSqlite(dbFile,
                                                cfg.Storage.readerPoolSize,
                                                cfg.Sqlite.cachePages,
                                                cfg.Sqlite.mmapBytes);
                        }
                        // Successful bootstrap - clear any prior error.
                        lastBootstrapError = null;
                } catch (Throwable t) {
                        // Catch Throwable, not Exception, so a storage failure leaves the mod
                        // in degraded mode instead of propagating.
                        lastBootstrapError = t.getClass().getSimpleName() + ": " + t.getMessage();
                        // lastBootstrapError keeps only the simple class name and message; the
                        // full stack trace goes to this log line.
                        LOG.error("ManasLogger storage bootstrap failed; "
                                        + "mod will run in degraded mode. dbFile={}",
                                        dbFile.toAbsolutePath(), t);
                        return;
                }

                // The buffer is created only after the database opens. enqueue() checks buffer, so
                // rows start being accepted from here. They wait in the buffer until
                // consumer.start() below.
                buffer = new BatchBuffer();
                // Per-category DAOs.
                final var blockDao = new BlockDao(database.lookupTables());
                final var containerDao = new ContainerDao(database.lookupTables());
                final var itemDao = new ItemDao(database.lookupTables());
                final var signDao = new SignDao(database.lookupTables());
                final var chatDao = new ChatDao(database.lookupTables());
                final var commandDao = new CommandDao(database.lookupTables());
                final var sessionDao = new SessionDao(database.lookupTables());
                final var entityDao = new EntityDao(database.lookupTables());
                final var integrationDao = new IntegrationDao(database.lookupTables());

                // The drain lambda captures the DAOs built above, so dispatch needs no static DAO
                // fields. The flush interval comes from config in milliseconds.
                consumer = new Consumer(buffer,
                                snap -> dispatch(snap, blockDao, containerDao, itemDao, signDao, chatDao,
                                                commandDao, sessionDao, entityDao, integrationDao),
                                cfg.Consumer.flushIntervalMillis);
                consumer.start();

                // Converts minutes to seconds in long arithmetic; a setting of 5 gives 300.
                lookupCache = new LookupCache(cfg.Lookup.cacheMinutes * 60L);
                inspectorState = new InspectorState();

                // One daemon thread runs the heartbeat, checkpoint and sweep tasks one at a time,
                // and does not keep the JVM alive at exit.
                scheduler = Executors.newScheduledThreadPool(1, r -> {
                        Thread t = new Thread(r, MOD_ID + "-scheduler");
                        t.setDaemon(true);
                        return t;
                });
                // The first heartbeat runs 30 s after init, then every 30 s.
                scheduler.scheduleAtFixedRate(database::heartbeat,
                                HEARTBEAT_INTERVAL_S, HEARTBEAT_INTERVAL_S, TimeUnit.SECONDS);
                // scheduleAtFixedRate rejects a period of zero or less. A setting of 0 or -3 is
                // therefore clamped to 1 minute, while 15 stays 15.
                long checkpointMin = Math.max(1, cfg.Storage.checkpointIntervalMinutes);
                // A periodic task that throws is suppressed by the executor for all later runs.
                // Catching here keeps checkpoints going after a single failure.
                scheduler.scheduleAtFixedRate(() -> {
                        try {
                                database.backend().checkpoint();
                        } catch (Exception e) {
                                LOG.warn("checkpoint failed: {}", e.toString());
                        }
                }, checkpointMin, checkpointMin, TimeUnit.MINUTES);

                // Rollback expiry sweep.
                scheduler.scheduleAtFixedRate(
                                () -> RollbackEngine.get().sweepExpired(),
                                1L, 1L, TimeUnit.MINUTES);

                // Queued straight on the buffer, so neither the category gate nor the skip flags
                // in enqueue() apply. The start row is written even with session logging off.
                // Coordinates are all zero.
                buffer.enqueue(new SessionRow(System.currentTimeMillis(),
                                SERVER_USER, SERVER_DIM, 0, 0, 0,
                                Action.SERVER_START));

                // Reached only when storage, consumer and scheduler are all up; the early returns
                // above skip it.
                LOG.info("ManasLogger init complete (storage at {})", dbFile);
        }

        /**
         * The order matters. The stop row is queued while the buffer still exists and before the
         * consumer stops. The scheduler stops before the database it uses closes. A final
         * checkpoint runs just before the database closes.
         */
        public static synchronized void close() {
                if (buffer != null) {
                        buffer.enqueue(new SessionRow(System.currentTimeMillis(),
                                        SERVER_USER, SERVER_DIM, 0, 0, 0,
                                        Action.SERVER_STOP));
                }
                if (scheduler != null) {
                        // shutdownNow interrupts any task in progress and discards pending runs.
                        scheduler.shutdownNow();
                        scheduler = null;
                }
                if (consumer != null) {
                        consumer.stop();
                        consumer = null;
                }
                // Clearing buffer makes later enqueue() calls return early, so no new rows are
                // accepted after this point.
                buffer = null;
                lookupCache = null;
                inspectorState = null;
                if (database != null) {
                        try {
                                // Throwable is caught so that a failed checkpoint still lets
                                // database.close() run.
                                database.backend().checkpoint();
                        } catch (Throwable t) {
                                LOG.warn("Final WAL checkpoint failed during close: {}", t.toString());
                        }
                        database.close();
                        database = null;
                }
                LOG.info("ManasLogger shut down");
        }

        /**
         * This and the getters below return null outside a successful init()/close() window, so
         * callers must null-check.
         */
        public static Database database() {
                return database;
        }

        public static BatchBuffer buffer() {
                return buffer;
        }

        public static Consumer consumer() {
                return consumer;
        }

        public static LookupCache lookupCache() {
                return lookupCache;
        }

        public static InspectorState inspectorState() {
                return inspectorState;
        }

        /** Cross-mod public API singleton. */
        public static ManasLoggerAPI api() {
                // Delegates to the implementation singleton without checking whether storage is
                // open.
                return ManasLoggerAPIImpl.get();
        }

        /**
         * Producer entry point. Drops the row if its action is disabled in the
         * config, or if the skip-environment / skip-mob flags are set and its
         * {@code userName} is a '#'-prefixed sentinel or a namespaced id; otherwise
         * hands it to the {@link BatchBuffer}.
         */
        public static void enqueue(Row row) {
                // Reads the volatile field once, so the null check and the enqueue use the same
                // buffer even if close() runs between them.
                BatchBuffer buf = buffer;
                if (buf == null || row == null)
                        return;
                // The filters apply in order: category gate first, then environment sentinel, then
                // namespaced id. The first to match drops the row.
                ManasLoggerConfig full = ManasLoggerConfigs.get();
                ManasLoggerConfig.Logging cfg = full.Logging;
                if (!isCategoryEnabled(full, row.action()))
                        return;
                String user = row.userName();
                // With the flag set, a user "#tnt" is dropped and "Steve" is kept. A null user
                // never matches.
                if (cfg.skipEnvironmentActions && isEnvironmentSentinel(user))
                        return;
                // With the flag set, "minecraft:zombie" is dropped because it contains ':'. A
                // plain player name is kept.
                if (cfg.skipMobActions && isMobOrDamageId(user))
                        return;
                buf.enqueue(row);
        }

        /**
         * Per-Action gate: maps each action to its flag in
         * {@link ManasLoggerConfig.Logging} or, for integration actions, to
         * {@link ManasLoggerConfig.Integration}.
         */
        private static boolean isCategoryEnabled(ManasLoggerConfig full, Action a) {
                ManasLoggerConfig.Logging cfg = full.Logging;
                ManasLoggerConfig.Integration integ = full.Integration;
                // A switch expression over the enum without a default must cover every Action, so
                // adding a constant fails compilation until it is mapped here.
                return switch (a) {
                        case BLOCK_PLACE, BLOCK_BREAK, BLOCK_CLICK, BLOCK_EXPLODE, TNT_PRIME,
                                        BUCKET_FILL, BUCKET_EMPTY ->
                                cfg.block;
                        case CONTAINER_OPEN, CONTAINER_CLOSE, CONTAINER_TRANSACTION, HOPPER_PUSH,
                                        HOPPER_PULL ->
                                cfg.container;
                        case ITEM_DROP, ITEM_PICKUP, ITEM_CONSUME -> cfg.item;
                        case SIGN_EDIT -> cfg.sign;
                        case CHAT -> cfg.chat;
                        case COMMAND -> cfg.command;
                        case SESSION_JOIN, SESSION_QUIT, SESSION_DEATH, DIMENSION_CHANGE,
                                        SERVER_START, SERVER_STOP ->
                                cfg.session;
                        case ENTITY_KILL, HANGING_PLACE, HANGING_REMOVE, PROJECTILE_LAUNCH -> cfg.entity;
                        case EFFECT_ADDED -> cfg.effect;
                        // Each integration action needs both the master switch and its own flag.
                        // With enabled false, all of them are dropped whatever their individual
                        // flags say.
                        case TENSURA_ENERGY_DRAIN -> integ.enabled && integ.energyDrain;
                        case TENSURA_AWAKENING -> integ.enabled && integ.awakening;
                        case TENSURA_NAMING -> integ.enabled && integ.naming;
                        case TENSURA_POSSESSION -> integ.enabled && integ.possession;
                        case TENSURA_SPIRITUAL_HURT -> integ.enabled && integ.spiritualHurt;
                        case TENSURA_WARP -> integ.enabled && integ.warp;
                        case TENSURA_DIMENSION_TRAVEL -> integ.enabled && integ.dimensionTravel;
                        case TENSURA_SKILL_PLUNDER -> integ.enabled && integ.skillPlunder;
                        case TENSURA_SPIRIT_UPDATE -> integ.enabled && integ.spiritUpdate;
                        case TENSURA_FORCE_TAME -> integ.enabled && integ.forceTame;
                        case TENSURA_SKILL_GRIEF -> integ.enabled && integ.skillGrief;
                        case MANASCORE_SKILL_UNLOCK -> integ.enabled && integ.skillUnlock;
                        case MANASCORE_RACE_SET -> integ.enabled && integ.raceSet;
                        case MANASCORE_RACE_ABILITY -> integ.enabled && integ.raceAbility;
                };
        }

        /**
         * Only the first character is checked, so "#server" and "#fire" both match.
         */
        private static boolean isEnvironmentSentinel(String userName) {
                // Any '#'-prefixed name is treated as an environment sentinel.
                return userName != null && userName.startsWith("#");
        }

        /**
         * A ':' anywhere matches, not only a namespace prefix.
         */
        private static boolean isMobOrDamageId(String userName) {
                // Mob and damage ids are namespaced; any name containing ':' counts.
                return userName != null
                                && (userName.indexOf(':') >= 0);
        }

        /**
         * Called with one drained snapshot keyed by Action. The nine DAO parameters are the ones
         * captured in init().
         */
        private static void dispatch(EnumMap<Action, Deque<Row>> snap,
                        BlockDao blockDao, ContainerDao containerDao, ItemDao itemDao,
                        SignDao signDao, ChatDao chatDao, CommandDao commandDao,
                        SessionDao sessionDao, EntityDao entityDao, IntegrationDao integrationDao) {
                List<BlockRow> blockRows = new ArrayList<>();
                List<ContainerRow> containerRows = new ArrayList<>();
                List<ItemRow> itemRows = new ArrayList<>();
                List<SignRow> signRows = new ArrayList<>();
                List<ChatRow> chatRows = new ArrayList<>();
                List<CommandRow> commandRows = new ArrayList<>();
                List<SessionRow> sessionRows = new ArrayList<>();
                List<EntityRow> entityRows = new ArrayList<>();
                List<IntegrationRow> integrationRows = new ArrayList<>();

                // Bucket every queued row by its concrete row type.
                for (Action a : Action.values()) {
                        // Actions are visited in enum declaration order. Within each type list,
                        // rows therefore appear grouped by action, each group in its deque's
                        // order.
                        Deque<Row> deque = snap.get(a);
                        if (deque == null || deque.isEmpty())
                                continue;
                        // A row whose type matches none of the nine checks is skipped and never
                        // written.
                        for (Row r : deque) {
                                if (r instanceof BlockRow br) {
                                        blockRows.add(br);
                                } else if (r instanceof ContainerRow cr) {
                                        containerRows.add(cr);
                                } else if (r instanceof ItemRow ir) {
                                        itemRows.add(ir);
                                } else if (r instanceof SignRow sr) {
                                        signRows.add(sr);
                                } else if (r instanceof ChatRow ch) {
                                        chatRows.add(ch);
                                } else if (r instanceof CommandRow cm) {
                                        commandRows.add(cm);
                                } else if (r instanceof SessionRow se) {
                                        sessionRows.add(se);
                                } else if (r instanceof EntityRow en) {
                                        entityRows.add(en);
                                } else if (r instanceof IntegrationRow ig) {
                                        integrationRows.add(ig);
                                }
                        }
                }

                // total counts only rows that matched a type, so the error log below reports
                // exactly the rows in this transaction.
                int total = blockRows.size() + containerRows.size() + itemRows.size()
                                + signRows.size() + chatRows.size() + commandRows.size()
                                + sessionRows.size() + entityRows.size() + integrationRows.size();
                // Returns before borrowing a connection when nothing is to be written, or when
                // close() has already cleared the database.
                if (total == 0 || database == null)
                        return;
                // try-with-resources returns the connection to the writer pool on both success and
                // failure.
                try (Connection conn = database.writerPool().getConnection()) {
                        // Turning off autocommit puts all nine bulk inserts in one transaction, so
                        // a batch is committed together or not at all.
                        conn.setAutoCommit(false);
                        // Each DAO receives its list even when empty, and all share the same
                        // connection.
                        blockDao.bulkInsert(conn, blockRows);
                        containerDao.bulkInsert(conn, containerRows);
                        itemDao.bulkInsert(conn, itemRows);
                        signDao.bulkInsert(conn, signRows);
                        chatDao.bulkInsert(conn, chatRows);
                        commandDao.bulkInsert(conn, commandRows);
                        sessionDao.bulkInsert(conn, sessionRows);
                        entityDao.bulkInsert(conn, entityRows);
                        integrationDao.bulkInsert(conn, integrationRows);
                        // Committed only after every DAO has run. An SQLException from any insert
                        // skips the commit and goes to the catch below.
                        conn.commit();
                } catch (SQLException e) {
                        // The batch is dropped, not retried; log at ERROR and keep the
                        // consumer running for the next batch.
                        LOG.error("Batch insert failed; dropping {} rows", total, e);
                }
        }
}
