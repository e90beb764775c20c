package io.github.jalrovia.manaslogger.rollback;

import io.github.jalrovia.manaslogger.lookup.Filters;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One paginated rollback / restore enqueued on the world tick.
 *
 * Rows are pre-grouped by chunk key and iterated chunk-by-chunk. The world-tick
 * driver pulls one chunk at a time and stops when the per-tick budget is reached.
 */
public class RollbackJob {
    private final UUID player;
    private final RollbackSession.Kind kind;
    private final Filters filters;
    /**
     * Insertion order keeps chunks in the order their first row appeared; chunkOrder copies that
     * order.
     */
    private final Map<Long, Deque<RollbackRow>> byChunk;
    private final Deque<Long> chunkOrder;
    private final int totalRows;
    private final AtomicInteger processedRows = new AtomicInteger(0);
    private final AtomicInteger processedChunks = new AtomicInteger(0);
    private final long startedAt = System.currentTimeMillis();
    /**
     * Volatile so a cancel is seen by the tick thread without locking.
     */
    private volatile boolean cancelled = false;

    public RollbackJob(UUID player, RollbackSession.Kind kind,
                       Filters filters,
                       List<RollbackRow> rows) {
        this.player = player;
        this.kind = kind;
        this.filters = filters;
        this.byChunk = new LinkedHashMap<>();
        for (RollbackRow r : rows) {
            // Within a chunk, rows keep their query order.
            this.byChunk.computeIfAbsent(r.chunkKey(), k -> new ArrayDeque<>()).add(r);
        }
        this.chunkOrder = new ArrayDeque<>(byChunk.keySet());
        this.totalRows = rows.size();
    }

    public UUID player() { return player; }
    public RollbackSession.Kind kind() { return kind; }
    public Filters filters() { return filters; }
    public int totalRows() { return totalRows; }
    public int processedRows() { return processedRows.get(); }
    public int processedChunks() { return processedChunks.get(); }
    public long startedAt() { return startedAt; }
    /**
     * Cancelling makes this false at once, leaving the remaining chunks undrained.
     */
    public boolean hasMore() { return !cancelled && !chunkOrder.isEmpty(); }

    /** Pull the next chunk (returning {@code null} when drained). Caller owns rolled_back state. */
    public Deque<RollbackRow> nextChunk() {
        Long key = chunkOrder.poll();
        if (key == null) return null;
        Deque<RollbackRow> rows = byChunk.remove(key);
        // Counters rise when a chunk is pulled, not when it is applied. Example: a 10-row chunk
        // whose world is unknown still adds 1 chunk and 10 rows.
        processedChunks.incrementAndGet();
        if (rows != null) processedRows.addAndGet(rows.size());
        return rows;
    }

    public void cancel() { cancelled = true; }
    public boolean cancelled() { return cancelled; }
}
