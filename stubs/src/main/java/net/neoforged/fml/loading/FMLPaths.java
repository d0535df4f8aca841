package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for NeoForge's FMLPaths: the game folder (the working directory) and its config folder. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of("").toAbsolutePath().resolve(relative);
    }
}
