package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

import java.util.Deque;
import java.util.EnumMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-Action ping-pong buffer. The fast path calls {@link #enqueue(Row)} which appends to the
 * currently-active map. The consumer thread periodically calls {@link #flipAndDrain()}; this
 * swaps the active map with a single atomic set, then drains the previous map into a fresh
 * snapshot. Listeners never block on the consumer drain.
 *
 * <p>The {@code enqueue} fast path looks up {@link #active}, then the inner per-Action deque, and
 * calls {@link ConcurrentLinkedDeque#add} — three operations, no locks. The drain side reads the
 * map by reference and iterates deques via {@link ConcurrentLinkedDeque#poll}, which is safe even
 * with concurrent {@code add} from the fast-path thread.
 */
public final class BatchBuffer {
    /**
     * Only these two maps and their deques ever exist, and flips reuse them. A row added to a map
     * just after it was drained is not lost: it waits until that map is drained again, so order
     * across such rows is not kept.
     */
    private final EnumMap<Action, Deque<Row>> bufferA = freshMap();
    private final EnumMap<Action, Deque<Row>> bufferB = freshMap();
    private final AtomicReference<EnumMap<Action, Deque<Row>>> active = new AtomicReference<>(bufferA);

    public void enqueue(Row row) {
        // A null action finds no deque and throws NullPointerException. Every non-null Action has
        // a deque because freshMap fills them all.
        active.get().get(row.action()).add(row);
    }

    /** Swap ping-pong maps, snapshot the inactive one, and clear it. Returns the snapshot. */
    public EnumMap<Action, Deque<Row>> flipAndDrain() {
        // Reading and then setting active is not one atomic step, so only one thread should drain
        // at a time.
        EnumMap<Action, Deque<Row>> previous = active.get();
        EnumMap<Action, Deque<Row>> other = (previous == bufferA) ? bufferB : bufferA;

        // Set active to the other map BEFORE we drain previous, so any concurrent enqueue
        // continues to accumulate. We then drain the no-longer-active previous map at our leisure.
        active.set(other);

        // Snapshot previous into a fresh map and clear the live deques in one pass. We snapshot
        // because subsequent enqueues are still happening against `other`, but we need a stable
        // view across the flush write loop.
        return snapshotAndClear(previous);
    }

    private static EnumMap<Action, Deque<Row>> snapshotAndClear(EnumMap<Action, Deque<Row>> source) {
        EnumMap<Action, Deque<Row>> snap = freshMap();
        // Every Action gets an entry, left empty if nothing arrived. Sinks can therefore index the
        // snapshot without null checks.
        for (Action a : Action.values()) {
            Deque<Row> srcDeque = source.get(a);
            Deque<Row> dst = snap.get(a);
            Row r;
            while ((r = srcDeque.poll()) != null) {
                dst.add(r);
            }
        }
        return snap;
    }

    private static EnumMap<Action, Deque<Row>> freshMap() {
        EnumMap<Action, Deque<Row>> m = new EnumMap<>(Action.class);
        for (Action a : Action.values()) {
            m.put(a, new ConcurrentLinkedDeque<>());
        }
        return m;
    }
}
