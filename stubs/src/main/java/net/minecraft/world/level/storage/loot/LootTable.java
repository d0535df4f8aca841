package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.loot.LootModifierManager;

/**
 * Stand-in for net.minecraft.world.level.storage.loot.LootTable, the host's class of that name: the loot table file
 * data/&lt;namespace&gt;/loot_table/&lt;path&gt;.json on the class path, plainly: each pool rolls its "rolls" times, each roll
 * giving one of its item entries ("name"); the loot then goes through the global loot modifiers. No file, no loot.
 */
public final class LootTable {
    private LootTable() {}

    public static ObjectArrayList<ItemStack> getRandomItems(Identifier id, LootContext context) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return loot;
            for (Object o : (List<?>) LootModifierManager.read(in).get("pools")) {
                Map<?, ?> pool = (Map<?, ?>) o;
                List<?> entries = (List<?>) pool.get("entries");
                for (int roll = 0; roll < ((Number) pool.get("rolls")).intValue(); roll++) {
                    Map<?, ?> entry = (Map<?, ?>) entries.get(context.getRandom().nextInt(entries.size()));
                    loot.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse((String) entry.get("name")))));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(path + " unreadable", e);
        }
        return LootModifierManager.apply(loot, context);
    }
}
