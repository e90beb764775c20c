package io.github.jalrovia.manaslogger.storage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the platform-specific SQLite JDBC native binary from the bundled
 * SQLite JDBC jar's internal {@code org/sqlite/native/<os>/<arch>/}
 * directory to a per-platform directory on disk, then sets
 * {@code org.sqlite.lib.path} so the SQLite JDBC loader loads it from there.
 */
public class NativeLoader {

    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.native");

    /** Path inside the SQLite JDBC jar where native binaries live. */
    private static final String JAR_PREFIX = "/org/sqlite/native/";

    /** Target directory (relative to the game's config dir) where we extract the binary. */
    public static Path targetDir(Path configDir) {
        return configDir.resolve("manaslogger").resolve("native");
    }

    /** Detect the "os/arch" tuple expected by the SQLite JDBC binary layout. */
    public static String detectArch() {
        // Missing properties default to empty strings, which fall through to Linux and x86.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        String os;
        if (osName.contains("win"))        os = "Windows";
        else if (osName.contains("mac"))   os = "Mac";
        else                               os = "Linux";

        String arch;
        // aarch64/arm64 must be tested before the generic "64" check, since "aarch64" also
        // contains "64". For example, "amd64" maps to x86_64 and "i386" to x86.
        if (osArch.contains("aarch64") || osArch.contains("arm64")) arch = "aarch64";
        else if (osArch.contains("64"))                              arch = "x86_64";
        else                                                         arch = "x86";

        return os + "/" + arch;
    }

    /**
     * Extracts the binary, overwriting any existing copy, and sets the system property
     * so the SQLite JDBC loader loads from the extracted file.
     */
    public static void prepare(Path configDir) {
        // For example, this resolves to <config>/manaslogger/native/Linux/x86_64.
        Path dir = targetDir(configDir).resolve(detectArch());
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create native dir " + dir, e);
        }

        // All three names are tried on every OS, and only those bundled for this os/arch are
        // copied. A failed copy is only logged, so the property below is set even when nothing was
        // extracted.
        String[] candidates = { "libsqlitejdbc.so", "libsqlitejdbc.dylib", "sqlitejdbc.dll" };
        for (String name : candidates) {
            String resource = JAR_PREFIX + detectArch() + "/" + name;
            try (InputStream in = NativeLoader.class.getResourceAsStream(resource)) {
                if (in == null) continue;
                Path out = dir.resolve(name);
                // The file is overwritten on every call, so the binary always matches the one
                // bundled in the jar.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                LOG.info("Extracted native binary {} -> {}", name, out);
            } catch (Exception e) {
                LOG.warn("Failed to extract native {}: {}", name, e.toString());
            }
        }

        // Must run before the SQLite JDBC driver loads its native library, because the path is
        // read at that point.
        System.setProperty("org.sqlite.lib.path", dir.toString());
    }
}
