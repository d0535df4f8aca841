package net.neoforged.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.event.config.ModConfigEvent;

/** Stand-in for NeoForge's ConfigTracker: loads registered configs from their TOML files and tells the mod. */
public final class ConfigTracker {
    private ConfigTracker() {}

    /** The host calls this per type, e.g. COMMON and CLIENT at start, SERVER when a world opens. */
    public static void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig c : ModConfigs.ALL) {
            if (c.getType() == type) openConfig(c, configDir, null);
        }
    }

    /** Reads the config from overrideDir when it has the file, else from configDir; posts Loading, or Reloading when it was loaded before. */
    public static void openConfig(ModConfig config, Path configDir, Path overrideDir) {
        Path file = overrideDir != null && Files.exists(overrideDir.resolve(config.getFileName()))
                ? overrideDir.resolve(config.getFileName()) : configDir.resolve(config.getFileName());
        load(config, file);
    }

    /** The config's file changed on disk (ConfigWatcher saw it): reads it again and posts Reloading. */
    static void reloadConfig(ModConfig config) {
        load(config, config.getFullPath());
    }

    private static void load(ModConfig config, Path file) {
        boolean reload = config.getLoadedConfig() != null;
        config.setLoaded(file, config.getSpec().load(file));
        config.getContainer().acceptEvent(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
    }
}
