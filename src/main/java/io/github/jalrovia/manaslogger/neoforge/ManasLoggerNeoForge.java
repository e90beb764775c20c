/*
 * NeoForge entry point for mod id manaslogger; the loader constructs it, and its constructor runs
 * the shared bootstrap.
 */
package io.github.jalrovia.manaslogger.neoforge;

import io.github.jalrovia.manaslogger.ManasLogger;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("manaslogger")
public final class ManasLoggerNeoForge {
    public ManasLoggerNeoForge(IEventBus modEventBus) {
        ManasLogger.bootstrap();
    }
}
