package architectury_inject_manaslogger_common_b77dc9020f224a029615a14b47c206c8_ed3d9f26cf1fc32aeb4e344d1c0ce3584aa002e7c80a4c27e2a00823efe77df1common1000devjar;

/**
 * Architectury-injected helper that reports the loader this build targets.
 */
public final class PlatformMethods {
        /**
         * Fixed in this build: it always reports the NeoForge target.
         */
        public static String getCurrentTarget() {
                return "neoforge";
        }
}
