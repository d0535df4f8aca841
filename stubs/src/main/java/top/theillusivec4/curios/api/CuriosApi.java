package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Stand-in for Curios' CuriosApi: every living entity has a curio inventory; a slot type (one slot each)
 * exists once it is asked for by id. Putting a stack in a slot runs the items' ICurioItem equip hooks.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {}

    public static ICuriosItemHandler getCuriosInventoryOrNull(LivingEntity entity) {
        return entity == null ? null : INVENTORIES.computeIfAbsent(entity, Inventory::new);
    }

    private record Inventory(LivingEntity getWearer, Map<String, ICurioStacksHandler> getCurios) implements ICuriosItemHandler {
        Inventory(LivingEntity wearer) {
            this(wearer, Collections.synchronizedMap(new LinkedHashMap<>()));
        }

        public Optional<ICurioStacksHandler> getStacksHandler(String id) {
            return Optional.of(getCurios.computeIfAbsent(id, k -> new Stacks(k, this, 1)));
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
