package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;

/** Stand-in for NeoForge's ModConfig: one registered config file of a mod (type, spec, file name, loaded state). */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;
    private IConfigSpec.ILoadedConfig loaded;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return container.getModId(); }
    public ModContainer getContainer() { return container; }
    public String getFileName() { return fileName; }
    public Path getFullPath() { return fullPath; }
    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loaded; }

    void setLoaded(Path path, IConfigSpec.ILoadedConfig config) {
        fullPath = path;
        loaded = config;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
