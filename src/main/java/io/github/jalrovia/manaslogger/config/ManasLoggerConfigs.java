package io.github.jalrovia.manaslogger.config;

import io.github.jalrovia.manascore.config.ConfigRegistry;

public class ManasLoggerConfigs {
    /** Registers the config with ManasCore's ConfigRegistry. */
    public static void init() {
        // get() can only find the instance registered here once init() has run, because the lookup
        // is keyed by class.
        ConfigRegistry.registerConfig(new ManasLoggerConfig());
    }

    /** Returns the live config instance. */
    public static ManasLoggerConfig get() {
        return ConfigRegistry.getConfig(ManasLoggerConfig.class);
    }

    /** Reload from disk. */
    public static void reloadAll() {
        get().load();
    }
}
