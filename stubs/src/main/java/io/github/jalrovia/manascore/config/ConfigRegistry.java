// Stand-in for ManasCore's ConfigRegistry: keeps the registered configs by class, loading or writing their files.
package io.github.jalrovia.manascore.config;

import io.github.jalrovia.manascore.config.api.ManasConfig;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigRegistry {
    private static final Map<Class<?>, ManasConfig> CONFIGS = new ConcurrentHashMap<>();

    /** Loads the file when it exists (then rewrites it so new keys appear), else writes the defaults. */
    public static void registerConfig(ManasConfig config) {
        if (Files.exists(config.getPath())) config.load();
        config.save();
        CONFIGS.put(config.getClass(), config);
    }

    public static <T extends ManasConfig> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.get(type));
    }
}
