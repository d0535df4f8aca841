package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/**
 * Stand-in for net.minecraft.world.item.crafting.RecipeManager, the host's class of that name: the recipes of the
 * data/<namespace>/recipe/*.json files on the class path, each read by the serializer its "type" names (a type no
 * serializer is registered for, or a file that fails to read, is left out); they are read at the first lookup.
 */
public class RecipeManager {
    private List<RecipeHolder<?>> recipes;

    /** The first recipe of that type matching the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (recipes == null) recipes = load(ResourceManager.classPath("data"));
        for (RecipeHolder<?> r : recipes) {
            if (r.value().getType() == type && ((T) r.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) r);
        }
        return Optional.empty();
    }

    private static List<RecipeHolder<?>> load(ResourceManager resources) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        resources.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), file.getPath().substring(7, file.getPath().length() - 5));
            read(resource).ifPresent(r -> out.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), r)));
        });
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Optional<Recipe<?>> read(Resource resource) {
        try (Reader in = resource.openAsReader()) {
            Map<String, Object> json = new Gson().fromJson(in, Map.class);
            RecipeSerializer<?> serializer = json.get("type") instanceof String type ? BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(type)) : null;
            if (serializer == null) return Optional.empty();
            return ((MapCodec<Recipe<?>>) serializer.codec()).decode(JavaOps.INSTANCE, json).result();
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
