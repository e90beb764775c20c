package io.github.jalrovia.manaslogger.storage;

import com.zaxxer.hikari.HikariDataSource;

public interface Backend extends AutoCloseable {
    /** Pool used for all writes. */
    HikariDataSource writerPool();

    /** Pool used for all reads. */
    HikariDataSource readerPool();

    /**
     * Selects which DDL variant Migration applies and is reported in the open log line.
     */
    Dialect dialect();

    /** Apply session settings. Called once before migrations. */
    void onBootstrap();

    /** Periodic maintenance. */
    void checkpoint();

    /**
     * Narrowed to throw no checked exception, so callers need no catch around close.
     */
    @Override
    void close();
}
