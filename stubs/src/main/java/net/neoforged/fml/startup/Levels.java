package net.neoforged.fml.startup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Stand-in for the server's level loading: beside the overworld, one level for each dimension the data declares
 * (data/<namespace>/dimension/<name>.json), with the fixed time and sky light of the dimension type it names.
 */
final class Levels {
    private static final ResourceManager DATA = ResourceManager.classPath("data");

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
            for (Map.Entry<Identifier, Resource> f : DATA.listResources("dimension", id -> id.getPath().matches("dimension/[^/]+\\.json")).entrySet()) {
                String path = f.getKey().getPath();
                Identifier id = Identifier.fromNamespaceAndPath(f.getKey().getNamespace(), path.substring("dimension/".length(), path.length() - 5));
                out.put(ResourceKey.create(Registries.DIMENSION, id), type(Identifier.parse(json(f.getValue()).get("type").getAsString())));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the declared dimensions", e);
        }
        return out;
    }

    /** The dimension type data/<namespace>/dimension_type/<path>.json declares: fixed time when it sets one, and its sky light. */
    private static DimensionType type(Identifier id) throws IOException {
        Resource r = DATA.getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), "dimension_type/" + id.getPath() + ".json")).orElse(null);
        if (r == null) return null;
        JsonObject type = json(r);
        return new DimensionType(type.has("fixed_time"), type.get("has_skylight").getAsBoolean());
    }

    private static JsonObject json(Resource r) throws IOException {
        try (Reader in = r.openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
