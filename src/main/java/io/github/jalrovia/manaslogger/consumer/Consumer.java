package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

import java.util.Deque;
import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon-thread consumer that ping-pongs the {@link BatchBuffer} every {@code flushIntervalMs}.
 * Listeners on the main thread enqueue rows; this thread drains and hands them to the registered
 * {@link Sink}. While {@code paused} is set, no flushes run.
 */
public final class Consumer {
    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.consumer");

    private final BatchBuffer buffer;
    private final Sink sink;
    private final long flushIntervalMs;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private Thread thread;

    public Consumer(BatchBuffer buffer, Sink sink, long flushIntervalMs) {
        this.buffer = buffer;
        this.sink = sink;
        this.flushIntervalMs = flushIntervalMs;
    }

    public synchronized void start() {
        if (running.getAndSet(true)) return;
        thread = new Thread(this::run, "manaslogger-consumer");
        // As a daemon, this thread never holds the JVM open. Rows still buffered are written only
        // if stop() runs.
        thread.setDaemon(true);
        thread.start();
    }

    public void setPaused(boolean pause) {
        paused.set(pause);
        // The interrupt cuts the current sleep short, so flushing resumes at once instead of after
        // up to a full interval.
        if (!pause && thread != null) thread.interrupt();
    }

    /**
     * Waits at most 2000 ms for the thread, then flushes on the calling thread even while paused.
     */
    public synchronized void stop() {
        if (!running.getAndSet(false)) return;
        if (thread != null) {
            thread.interrupt();
            try { thread.join(2000); } catch (InterruptedException ignored) {}
            thread = null;
        }
        // Final flush on clean shutdown so the tail of events isn't lost.
        flushOnce();
    }

    private void run() {
        while (running.get()) {
            if (!paused.get()) {
                flushOnce();
            }
            // flushIntervalMs must not be negative. Thread.sleep throws IllegalArgumentException
            // for that, and this loop does not catch it.
            try { Thread.sleep(flushIntervalMs); }
            catch (InterruptedException ignored) { /* setPaused/stop interrupt the sleep */ }
        }
    }

    private void flushOnce() {
        try {
            EnumMap<Action, Deque<Row>> snap = buffer.flipAndDrain();
            sink.drain(snap);
        } catch (Throwable t) {
            LOG.error("Consumer drain failed", t);
        }
    }

    /** Receives a per-Action snapshot map of drained rows. */
    @FunctionalInterface
    public interface Sink {
        /**
         * The map holds an entry for every Action, and some may be empty.
         */
        void drain(EnumMap<Action, Deque<Row>> rows);
    }
}
