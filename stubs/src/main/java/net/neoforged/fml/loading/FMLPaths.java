package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for NeoForge's FMLPaths: the game folder (the working directory, or the one the host sets) and its config folder. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    /** The game folder, relative to the working directory; the host sets it. */
    public static Path gameDir = Path.of("");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.toAbsolutePath().resolve(relative);
    }
}
