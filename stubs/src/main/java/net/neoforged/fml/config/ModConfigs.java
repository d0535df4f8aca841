package net.neoforged.fml.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for NeoForge's ModConfigs: every config the mods registered. */
public final class ModConfigs {
    static final List<ModConfig> ALL = new CopyOnWriteArrayList<>();

    private ModConfigs() {}

    public static void register(ModConfig config) {
        ALL.add(config);
    }

    public static List<ModConfig> getModConfigs(String modId) {
        return ALL.stream().filter(c -> c.getModId().equals(modId)).toList();
    }
}
