package net.neoforged.fml.startup;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Stand-in for the server's level loading: beside the overworld, one level for each dimension the data declares (data/<namespace>/dimension/<name>.json). */
final class Levels {
    private Levels() {}

    /** Adds a level, made by {@code make}, for each declared dimension the server has not got yet. */
    static void load(MinecraftServer server, Function<ResourceKey<Level>, ServerLevel> make) {
        for (ResourceKey<Level> key : declared()) if (server.getLevel(key) == null) server.addLevel(key, make.apply(key));
    }

    /** The dimensions the data on the class path declares. */
    private static List<ResourceKey<Level>> declared() {
        List<ResourceKey<Level>> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(Levels.class.getClassLoader().getResources("data"))) {
                String s = url.toString();
                try (FileSystem jar = s.startsWith("jar:") ? FileSystems.newFileSystem(URI.create(s.substring(0, s.indexOf("!/"))), Map.of()) : null) {
                    Path data = jar != null ? jar.getPath("/data") : Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(data, 3)) {
                        for (Path f : files.map(data::relativize).toList()) {
                            String name = f.getFileName().toString();
                            if (f.getNameCount() != 3 || !f.getName(1).toString().equals("dimension") || !name.endsWith(".json")) continue;
                            out.add(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(f.getName(0).toString(), name.substring(0, name.length() - 5))));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot read the declared dimensions", e);
        }
        return out;
    }
}
