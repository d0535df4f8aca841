package net.minecraft.client.renderer.item;

import com.google.gson.Gson;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.MapCodec;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.color.item.ItemTintSources;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.client.renderer.item.ItemModelResolver: resolves an item stack into a render state; an item model's tints come from its assets/<ns>/items/<path>.json. */
public class ItemModelResolver {
    private final Map<Item, List<ItemTintSource>> tints = new HashMap<>();

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            LivingEntity entity) {
        state.stack = stack;
    }

    /** The colour the item model's tint source at that index gives the stack, for the local player; -1 (white) when it has none. */
    public int tint(ItemStack stack, int index) {
        List<ItemTintSource> sources = tints.computeIfAbsent(stack.getItem(), ItemModelResolver::load);
        Minecraft mc = Minecraft.getInstance();
        return index < sources.size() ? sources.get(index).calculate(stack, mc.level, mc.player) : -1;
    }

    /** The "tints" of the item's model file, each decoded by the tint source type its "type" names. */
    @SuppressWarnings("unchecked")
    private static List<ItemTintSource> load(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        List<ItemTintSource> out = new ArrayList<>();
        if (id == null) return out;
        try (InputStream in = ItemModelResolver.class.getClassLoader().getResourceAsStream("assets/" + id.getNamespace() + "/items/" + id.getPath() + ".json")) {
            if (in == null) return out;
            Map<String, Object> file = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
            Object model = file.get("model");
            if (!(model instanceof Map<?, ?> m) || !(m.get("tints") instanceof List<?> list)) return out;
            for (Object t : list) {
                Map<String, Object> tint = (Map<String, Object>) t;
                MapCodec<? extends ItemTintSource> codec = ItemTintSources.ID_MAPPER.get(Identifier.parse(String.valueOf(tint.get("type"))));
                if (codec != null) codec.decode(JavaOps.INSTANCE, tint).result().ifPresent(out::add);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }
}
