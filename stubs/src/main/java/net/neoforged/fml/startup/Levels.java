package net.neoforged.fml.startup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for the server's level loading: beside the overworld, one level for each dimension the data declares
 * (data/<namespace>/dimension/<name>.json), with the fixed time and sky light of the dimension type it names.
 */
final class Levels {
    private Levels() {}

    /** Adds a level, made by {@code make}, for each declared dimension the server has not got yet. */
    static void load(MinecraftServer server, BiFunction<ResourceKey<Level>, DimensionType, ServerLevel> make) {
        declared().forEach((key, type) -> {
            if (server.getLevel(key) == null) server.addLevel(key, make.apply(key, type));
        });
    }

    /** The dimensions the data on the class path declares, each with its type (null for a type the data does not hold). */
    private static Map<ResourceKey<Level>, DimensionType> declared() {
        Map<ResourceKey<Level>, DimensionType> out = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(Levels.class.getClassLoader().getResources("data"))) {
                String s = url.toString();
                try (FileSystem jar = s.startsWith("jar:") ? FileSystems.newFileSystem(URI.create(s.substring(0, s.indexOf("!/"))), Map.of()) : null) {
                    Path data = jar != null ? jar.getPath("/data") : Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(data, 3)) {
                        for (Path f : files.map(data::relativize).toList()) {
                            String name = f.getFileName().toString();
                            if (f.getNameCount() != 3 || !f.getName(1).toString().equals("dimension") || !name.endsWith(".json")) continue;
                            Identifier id = Identifier.fromNamespaceAndPath(f.getName(0).toString(), name.substring(0, name.length() - 5));
                            try (Reader in = Files.newBufferedReader(data.resolve(f.toString()))) {
                                out.put(ResourceKey.create(Registries.DIMENSION, id), type(Identifier.parse(JsonParser.parseReader(in).getAsJsonObject().get("type").getAsString())));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the declared dimensions", e);
        }
        return out;
    }

    /** The dimension type data/<namespace>/dimension_type/<path>.json declares: fixed time when it sets one, and its sky light. */
    private static DimensionType type(Identifier id) throws IOException {
        try (InputStream in = Levels.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json")) {
            if (in == null) return null;
            JsonObject type = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new DimensionType(type.has("fixed_time"), type.get("has_skylight").getAsBoolean());
        }
    }
}
