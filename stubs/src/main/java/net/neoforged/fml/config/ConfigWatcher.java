package net.neoforged.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for NeoForge's config file watcher: notices when the file of a loaded config (not a startup one) changes on
 * disk, because the mod saved a value or a user edited it, and reloads it (ModConfigEvent.Reloading), as the watcher
 * thread does; the host polls it once a tick.
 */
public final class ConfigWatcher {
    /** The file each config was last seen in, with its modification time and size. */
    private static final Map<ModConfig, Stamp> SEEN = new HashMap<>();

    private ConfigWatcher() {}

    public static void poll() {
        for (ModConfig c : ModConfigs.ALL) {
            if (c.getLoadedConfig() == null || c.getType() == ModConfig.Type.STARTUP) continue;
            Stamp now = stamp(c.getFullPath()), was = SEEN.put(c, now);
            if (was != null && was.file().equals(now.file()) && !was.equals(now)) {
                ConfigTracker.reloadConfig(c);
                SEEN.put(c, stamp(c.getFullPath()));
            }
        }
    }

    private static Stamp stamp(Path file) {
        try {
            BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
            return new Stamp(file, a.lastModifiedTime().toMillis(), a.size());
        } catch (IOException e) {
            return new Stamp(file, -1, -1);
        }
    }

    private record Stamp(Path file, long modified, long size) {}
}
