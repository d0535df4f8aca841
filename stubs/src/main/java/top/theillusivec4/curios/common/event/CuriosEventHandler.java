package top.theillusivec4.curios.common.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Curios' event handler, its wearing by use: an item used with nothing else answering (its own use passed) that a
 * slot takes (the slot's item tag, data/curios/tags/item/<slot>.json) goes into the first empty index of that slot.
 */
public final class CuriosEventHandler {
    private static Map<String, Set<String>> tags;

    private CuriosEventHandler() {}

    /** One of the used stack goes into a free curio slot of the wearer that takes it; false when none does. */
    public static boolean equipFromUse(LivingEntity wearer, ItemStack stack) {
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventoryOrNull(wearer);
        if (stack.isEmpty() || inventory == null) return false;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        for (Map.Entry<String, Set<String>> slot : tags().entrySet()) {
            if (!slot.getValue().contains(id)) continue;
            IDynamicStackHandler stacks = inventory.getStacksHandler(slot.getKey()).map(ICurioStacksHandler::getStacks).orElse(null);
            for (int i = 0; stacks != null && i < stacks.getSlots(); i++) {
                if (!stacks.getStackInSlot(i).isEmpty()) continue;
                stacks.setStackInSlot(i, stack.split(1));
                return true;
            }
        }
        return false;
    }

    /** The slots' item tags found on the class path: slot id to the item ids it names. */
    private static synchronized Map<String, Set<String>> tags() {
        if (tags != null) return tags;
        tags = new TreeMap<>();
        try {
            for (Map.Entry<Identifier, Resource> f : ResourceManager.classPath("data").listResources("tags/item", id -> id.getNamespace().equals("curios") && id.getPath().matches("tags/item/[^/]+\\.json")).entrySet()) {
                String name = f.getKey().getPath().substring("tags/item/".length());
                Set<String> items = tags.computeIfAbsent(name.substring(0, name.length() - 5), k -> new HashSet<>());
                try (Reader in = f.getValue().openAsReader()) {
                    for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values"))
                        items.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("reading the curio slots' item tags", e);
        }
        return tags;
    }
}
