// Stand-in for ManasCore's ManasConfig: a config root kept as JSON at config/<getFileName()>.json.
package io.github.jalrovia.manascore.config.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class ManasConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public abstract String getFileName();

    public Path getPath() {
        return Path.of("config", getFileName() + ".json");
    }

    /** Reads the file back into this live instance; keys missing from the file keep their current values. */
    public void load() {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(getPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Class<?> c = getClass(); c != ManasConfig.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || !json.has(f.getName())) continue;
                    JsonElement e = json.get(f.getName());
                    f.setAccessible(true);
                    f.set(this, GSON.fromJson(e, f.getGenericType()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read config " + getPath(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void save() {
        try {
            Files.createDirectories(getPath().getParent());
            Files.writeString(getPath(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write config " + getPath(), e);
        }
    }
}
