package io.github.jalrovia.manaslogger.storage;

/** SQL dialect of the storage backend. */
public enum Dialect {
    /**
     * Passed to the Schema DDL methods so every migration emits statements for its backend.
     */
    SQLITE,
    MYSQL
}
