package io.github.jalrovia.manaslogger.api;

import java.util.UUID;

/**
 * Immutable status snapshot for a rollback/restore job.
 */
public record RollbackJobStatus(
        UUID jobId,
        String kind,
        int totalRows,
        int processedRows,
        int processedChunks,
        long startedAtEpochMs,
        boolean finished,
        boolean cancelled
) {}
