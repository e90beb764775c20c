/*
 * Defines the logger's settings tree with defaults. Each public field of the root holds an
 * instance of the nested ManasSubConfig subclass of the same name, and each section exposes plain
 * public fields, most carrying @Comment text. Sections cover the storage backend with its SQLite
 * or MySQL settings, consumer flush pacing, lookup limits, which actions get logged and which
 * commands are filtered, inspector behaviour, integration event toggles and rollback pacing.
 * getFileName names the file that the ManasConfig base works with.
 */
package io.github.jalrovia.manaslogger.config;

import io.github.jalrovia.manascore.config.api.Comment;
import io.github.jalrovia.manascore.config.api.ManasConfig;
import io.github.jalrovia.manascore.config.api.ManasSubConfig;

import java.util.List;

/**
 * ManasLogger's primary config root. Sub-configs nest under this class.
 */
public class ManasLoggerConfig extends ManasConfig {

    /**
     * The field and the nested class share a name. Inside this class, a bare Storage in an
     * expression resolves to the field, because Java prefers a variable over a type for an
     * ambiguous simple name, so write ManasLoggerConfig.Storage where the class is meant. The same
     * holds for every section below.
     */
    public Storage Storage = new Storage();
    public static class Storage extends ManasSubConfig {
        @Comment("Storage backend: \"sqlite\" (default) or \"mysql\".")
        public String backend = "sqlite";

        @Comment("Optional global database path. Empty = per-world default under config/manaslogger/.")
        public String globalDatabasePath = "";

        @Comment("Reader connection pool size. Concurrent lookups; raise if you have many staff querying.")
        public int readerPoolSize = 6;

        @Comment("Minutes between automatic SQLite WAL checkpoints.")
        public int checkpointIntervalMinutes = 30;
    }

    public Sqlite Sqlite = new Sqlite();
    public static class Sqlite extends ManasSubConfig {
        /**
         * The default works out as 65,536 pages × 4,096 bytes = 268,435,456 bytes, the same 256
         * MiB as mmapBytes below. A larger page size makes the same count cost proportionally more
         * memory.
         */
        @Comment("Page cache size (in pages, default page = 4 KiB). 65536 ≈ 256 MiB.")
        public int cachePages = 65_536;

        /**
         * Held as a long so that sizes past Integer.MAX_VALUE (2,147,483,647 bytes, just under 2
         * GiB) can be set; the 256 MiB default fits either type.
         */
        @Comment("Memory-mapped I/O size in bytes. 268435456 = 256 MiB.")
        public long mmapBytes = 268_435_456L;
    }

    public Mysql Mysql = new Mysql();
    public static class Mysql extends ManasSubConfig {
        public String host = "localhost";
        /**
         * 3306 is MySQL's standard server port.
         */
        public int port = 3306;
        public String database = "manaslogger";
        public String user = "manaslogger";
        public String password = "";
    }

    public Consumer Consumer = new Consumer();
    public static class Consumer extends ManasSubConfig {
        /**
         * At the default of 50 ms this allows at most 20 flush passes per second.
         */
        @Comment("Milliseconds between consumer-thread flush passes (ping-pong buffer drain).")
        public int flushIntervalMillis = 50;

        /**
         * The deques in BatchBuffer have no bound of their own, so this limit holds only where
         * rows are enqueued.
         */
        @Comment("Soft cap on rows that may sit in the buffer between flushes. Past this, listeners drop rows.")
        public int maxBufferSize = 100_000;
    }

    public Lookup Lookup = new Lookup();
    public static class Lookup extends ManasSubConfig {
        @Comment("Default radius (in blocks) when r: token is omitted from a lookup.")
        public int defaultRadius = 8;

        @Comment("Rows per page in lookup output.")
        public int pageSize = 8;

        /**
         * With pageSize 8, a lookup capped at 10,000 rows fills at most 10,000 / 8 = 1,250 pages.
         */
        @Comment("Hard upper bound on rows returned by a single lookup query.")
        public int maxRows = 10_000;

        @Comment("Worker threads dedicated to running lookups off the main server thread.")
        public int workerThreads = 2;

        @Comment("Minutes a previous lookup result is kept per-player for /page navigation.")
        public int cacheMinutes = 5;
    }

    public Logging Logging = new Logging();
    public static class Logging extends ManasSubConfig {
        @Comment("Log block place / break / explode / TNT prime.")
        public boolean block = true;

        @Comment("Log container open / close / slot transactions, plus hopper push/pull.")
        public boolean container = true;

        @Comment("Log item drop / pickup / consume / throw.")
        public boolean item = true;

        @Comment("Log sign edits.")
        public boolean sign = true;

        @Comment("Log chat messages.")
        public boolean chat = true;

        @Comment("Log slash commands.")
        public boolean command = true;

        @Comment("Log player session events (join / quit / death).")
        public boolean session = true;

        @Comment("Log entity events (kills, paintings, item frames, projectiles).")
        public boolean entity = true;

        @Comment("Log ManasCore EntityEvents.LIVING_EFFECT_ADDED (potion / mob-effect application). Routes through ml_session with effect-id + source entity.")
        public boolean effect = true;

        @Comment("Effect-add category filter. \"all\" = log every effect; \"harm\" = log only harmful effects (skip beneficial + neutral); \"no-benefit\" = log harmful and neutral. No-op when effect = false.")
        public String effectFilter = "harm";

        @Comment("Skip logging actions whose actor is an environment/system sentinel: #environment, #server (server start/stop), #hopper.")
        public boolean skipEnvironmentActions = true;

        @Comment("Skip logging actions whose actor is a non-player mob or damage source - raw registry-id strings like minecraft:creeper or minecraft:fall (used when an explosion/kill/death has no human actor).")
        public boolean skipMobActions = true;

        /**
         * Lists from List.of are immutable, so replacing a default means assigning a new list.
         * Example: "/ml lookup r:5" starts with "/ml" and matches no exception, so it is skipped.
         * "/ml rollback r:5" also starts with "/ml" but matches the exception "/ml rollback", so
         * it is logged.
         */
        @Comment("Command inputs whose prefix matches one of these strings will NOT be logged. Exceptions below override.")
        public List<String> commandBlacklistPrefixes = List.of("/help", "/manaslogger", "/ml", "/warp", "/lobby", "/spawn", "/tpa", "/manasqueue status", "/manasqueue bypass list", "/tensura get", "/ability");

        @Comment("Exceptions to commandBlacklistPrefixes - commands whose prefix matches one of these ARE logged even when caught by the blacklist.")
        public List<String> commandBlacklistExceptions = List.of("/manaslogger rollback", "/manaslogger restore", "/manaslogger undo", "/ml rollback", "/ml restore", "/ml undo");
    }

    public Inspector Inspector = new Inspector();
    public static class Inspector extends ManasSubConfig {
        @Comment("Cancel block-break damage when an inspector left-clicks a block (only the lookup runs).")
        public boolean cancelDamageOnLeftClick = true;
    }

    public Integration Integration = new Integration();
    /**
     * Of the toggles below, only skillLearn, skillTemporary and raceAbility default to off.
     */
    public static class Integration extends ManasSubConfig {
        @Comment("Master switch - disables every Tensura + ManasCore integration event when false. No-op when Tensura is absent (those subscriptions never register).")
        public boolean enabled = true;

        @Comment("Skip integration rows whose actor isn't a real player (e.g. a cow unlocks a skill, a mob drains energy, environment-driven warps). When true, only ServerPlayer-driven events get logged.")
        public boolean playerOnly = true;

        @Comment("Log Tensura ENERGY_DRAIN_EVENT.")
        public boolean energyDrain = true;

        @Comment("Log Tensura AWAKENING_EVENT.")
        public boolean awakening = true;

        @Comment("Log Tensura NAMING_EVENT.")
        public boolean naming = true;

        @Comment("Log Tensura POSSESSION_EVENT.")
        public boolean possession = true;

        @Comment("Log Tensura SPIRITUAL_HURT_EVENT.")
        public boolean spiritualHurt = true;

        @Comment("Log Tensura INSTANT_TRANSMISSION_EVENT (warps).")
        public boolean warp = true;

        @Comment("Log Tensura DIMENSION_TRAVEL_EVENT.")
        public boolean dimensionTravel = true;

        @Comment("Log Tensura SKILL_PLUNDER.")
        public boolean skillPlunder = true;

        @Comment("Log Tensura SPIRIT_UPDATE.")
        public boolean spiritUpdate = true;

        @Comment("Log Tensura FORCE_TAME_EVENT.")
        public boolean forceTame = true;

        @Comment("Log Tensura SKILL_GRIEF_PRE per-block. Writes to ml_block so /ml rollback reverts the grief like any other block break.")
        public boolean skillGrief = true;

        @Comment("Log ManasCore SkillEvents.UNLOCK_SKILL.")
        public boolean skillUnlock = true;

        @Comment("Log ManasCore SkillEvents.UNLOCK_SKILL with negative Mastery.")
        public boolean skillLearn = false;

        @Comment("Log ManasCore SkillEvents.UNLOCK_SKILL with positive RemoveTime.")
        public boolean skillTemporary = false;

        @Comment("Log ManasCore RaceEvents.SET_RACE.")
        public boolean raceSet = true;

        @Comment("Log ManasCore RaceEvents.ACTIVATE_ABILITY.")
        public boolean raceAbility = false;
    }

    public Rollback Rollback = new Rollback();
    public static class Rollback extends ManasSubConfig {
        /**
         * At Minecraft's 20 ticks per second a tick lasts 50 ms, so the default 5 ms gives
         * rollback about a tenth of each tick.
         */
        @Comment("Wall-clock budget per server tick for rollback work, in milliseconds.")
        public int tickBudgetMs = 5;

        /**
         * Whichever limit is reached first ends a tick's work. With the defaults, a pass stops
         * after 4 chunks even if 5 ms have not yet elapsed.
         */
        @Comment("Hard cap on chunks visited per tick; pacing yields at min(chunkCap, budget).")
        public int maxChunksPerTick = 4;

        @Comment("Minutes a pending preview survives before being dropped.")
        public int previewTtlMinutes = 5;

        /**
         * The 60-minute undo window far outlasts the 5-minute preview lifetime, so a completed
         * rollback stays undoable long after its preview would have expired.
         */
        @Comment("Minutes the /ml undo window stays open after a rollback / restore completes.")
        public int undoWindowMinutes = 60;
    }

    /**
     * The returned name carries a manaslogger/ directory segment and no file extension.
     */
    @Override
    public String getFileName() {
        return "manaslogger/manaslogger_config";
    }
}
