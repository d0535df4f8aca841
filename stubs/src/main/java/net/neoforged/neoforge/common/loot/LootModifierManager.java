package net.neoforged.neoforge.common.loot;

import com.google.gson.Gson;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Stand-in for NeoForge's LootModifierManager: the global loot modifiers that each data pack's
 * data/neoforge/loot_modifiers/global_loot_modifiers.json lists, in order (one with "replace" drops those listed
 * before), each read from data/&lt;namespace&gt;/loot_modifiers/&lt;path&gt;.json through the codec registered for its
 * "type"; loaded from the class path on first use.
 */
public final class LootModifierManager {
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {}

    /** Runs the loot through every modifier in turn. */
    public static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier m : modifiers()) loot = m.apply(loot, context);
        return loot;
    }

    private static synchronized List<IGlobalLootModifier> modifiers() {
        if (modifiers != null) return modifiers;
        List<IGlobalLootModifier> out = new ArrayList<>();
        ClassLoader loader = LootModifierManager.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("data/neoforge/loot_modifiers/global_loot_modifiers.json"))) {
                Map<?, ?> list;
                try (InputStream in = url.openStream()) { list = read(in); }
                if (Boolean.TRUE.equals(list.get("replace"))) out.clear();
                for (Object entry : (List<?>) list.get("entries")) out.add(load(loader, Identifier.parse((String) entry)));
            }
        } catch (IOException e) {
            throw new IllegalStateException("global loot modifiers unreadable", e);
        }
        return modifiers = out;
    }

    @SuppressWarnings("unchecked")
    private static IGlobalLootModifier load(ClassLoader loader, Identifier id) throws IOException {
        String path = "data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json";
        Map<String, Object> json;
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) throw new IOException("no " + path);
            json = (Map<String, Object>) read(in);
        }
        MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(Identifier.parse((String) json.get("type")));
        if (codec == null) throw new IOException(path + ": no loot modifier type " + json.get("type"));
        return codec.decode(JavaOps.INSTANCE, json).getOrThrow();
    }

    /** Reads a data file's JSON object (the loot modifiers' files here, the loot tables' in LootTable). */
    public static Map<?, ?> read(InputStream in) {
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
    }
}
