package io.github.jalrovia.manaslogger.integration.tensura;

import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.event.player.DeathEnricher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public entry-point for the Tensura integration.
 *
 * <p>All Tensura-touching code lives in this {@code integration.tensura}
 * package. Tensura's presence is detected by name in the static initializer,
 * so on a Tensura-free server the integration is skipped instead of failing
 * with {@code NoClassDefFoundError}.
 */
public class TensuraIntegration {
    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.integration.tensura");
    private static final boolean PRESENT;

    static {
        boolean present;
        try {
            // Presence is probed by name only, and catching Throwable turns linkage errors into
            // "absent" as well.
            Class.forName("io.github.jalrovia.tensura.event.TensuraEntityEvents");
            present = true;
        } catch (Throwable t) {
            present = false;
        }
        PRESENT = present;
    }

    public static boolean present() {
        return PRESENT;
    }

    public static void register() {
        if (!PRESENT) {
            LOG.debug("Tensura not present - skipping integration");
            return;
        }
        // When disabled here, no handlers are registered at all. Every handler also rechecks
        // enabled per event.
        if (!ManasLoggerConfigs.get().Integration.enabled) {
            LOG.info("Tensura present but Integration.enabled = false - skipping integration");
            return;
        }
        // A failure partway through leaves earlier handlers registered. The ability provider is
        // added only after every hook registers.
        try {
            TensuraEventHooks.register();
            DeathEnricher.registerAbilityProvider(TensuraDeathSource::extractAbility);
            LOG.info("ManasLogger - Tensura integration active");
        } catch (LinkageError | Exception e) {
            LOG.warn("Tensura integration failed to register: {}", e.toString());
        }
    }
}
