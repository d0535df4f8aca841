package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.nio.file.Path;

/** Stand-in for NeoForge's IConfigSpec: a config description that can load itself from a file. */
public interface IConfigSpec {
    /** Reads the file (creating or correcting it from the defaults) and makes it the live config. */
    ILoadedConfig load(Path file);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
