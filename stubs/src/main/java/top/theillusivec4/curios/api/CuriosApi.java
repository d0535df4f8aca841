/*
 * Curios loads slot data from datapacks and saves each wearer's curios; this stub keeps
 * inventories only in memory and reads the data once from the class path.
 */
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Curios' CuriosApi: a living entity has a curio inventory when the data binds slot types to its
 * entity type (data/<ns>/curios/entities/*.json: "entities" and "slots"); it holds those slot types that have a
 * data/<ns>/curios/slots/<id>.json, with the "size" given there (1 when unsaid). Putting a stack in a slot runs the
 * items' ICurioItem equip hooks.
 */
public final class CuriosApi {
    /**
     * Entries are weak, so an inventory goes once its entity is collected; Curios writes the
     * contents into the entity's saved data instead.
     */
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {}

    public static ICuriosItemHandler getCuriosInventoryOrNull(LivingEntity entity) {
        if (entity == null || !Data.SLOTS.containsKey(EntityType.getKey(entity.getType()))) return null;
        return INVENTORIES.computeIfAbsent(entity, Inventory::new);
    }

    private record Inventory(LivingEntity getWearer, Map<String, ICurioStacksHandler> getCurios) implements ICuriosItemHandler {
        Inventory(LivingEntity wearer) {
            this(wearer, Collections.synchronizedMap(new LinkedHashMap<>()));
            for (String id : Data.SLOTS.get(EntityType.getKey(wearer.getType()))) getCurios.put(id, new Stacks(id, this, Data.SIZES.get(id)));
        }

        public Optional<ICurioStacksHandler> getStacksHandler(String id) {
            return Optional.ofNullable(getCurios.get(id));
        }
    }

    /** The Curios data on the class path, read once: each entity type's slot ids (those with a slot file), and each slot's size. */
    private static final class Data {
        static final Map<Identifier, Set<String>> SLOTS = new HashMap<>();
        static final Map<String, Integer> SIZES = new HashMap<>();

        static {
            Map<Identifier, List<String>> bound = new HashMap<>();
            try {
                for (Map.Entry<Identifier, Resource> f : ResourceManager.classPath("data").listResources("curios", id -> id.getPath().matches("curios/(slots|entities)/[^/]+\\.json")).entrySet()) {
                    String[] at = f.getKey().getPath().split("/"); // curios/<slots|entities>/<name>.json
                    JsonObject json;
                    try (Reader in = f.getValue().openAsReader()) {
                        json = JsonParser.parseReader(in).getAsJsonObject();
                    }
                    if (at[1].equals("slots")) SIZES.put(at[2].substring(0, at[2].length() - 5), json.has("size") ? json.get("size").getAsInt() : 1);
                    else for (JsonElement type : json.getAsJsonArray("entities"))
                        for (JsonElement slot : json.getAsJsonArray("slots")) bound.computeIfAbsent(Identifier.parse(type.getAsString()), k -> new ArrayList<>()).add(slot.getAsString());
                }
            } catch (IOException e) {
                throw new IllegalStateException("unreadable Curios data", e);
            }
            bound.forEach((type, ids) -> SLOTS.put(type, ids.stream().filter(SIZES::containsKey).collect(Collectors.toCollection(LinkedHashSet::new))));
        }
    }

    private static final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final String id;
        private final Inventory owner;
        private final ItemStack[] stacks;
        private final List<Boolean> renders;

        Stacks(String id, Inventory owner, int size) {
            this.id = id;
            this.owner = owner;
            // The size stays fixed; in Curios, slot attribute modifiers can add or remove slots of
            // a type.
            this.stacks = new ItemStack[size];
            Arrays.fill(stacks, ItemStack.EMPTY);
            this.renders = new ArrayList<>(Collections.nCopies(size, true));
        }

        public IDynamicStackHandler getStacks() { return this; }
        public List<Boolean> getRenders() { return renders; }
        public int getSlots() { return stacks.length; }
        public ItemStack getStackInSlot(int slot) { return stacks[slot]; }

        public void setStackInSlot(int slot, ItemStack stack) {
            ItemStack old = stacks[slot];
            stacks[slot] = stack;
            SlotContext ctx = new SlotContext(id, owner.getWearer(), slot, false, renders.get(slot));
            if (old.getItem() == stack.getItem()) {
                if (stack.getItem() instanceof ICurioItem c) c.onStateChange(ctx, old, stack);
                return;
            }
            if (old.getItem() instanceof ICurioItem c) c.onUnequip(ctx, stack, old);
            if (stack.getItem() instanceof ICurioItem c) c.onEquip(ctx, old, stack);
        }
    }
}
