/*
 * Scans each slot type's stacks in map order for matches.
 */
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Stand-in for Curios' ICuriosItemHandler: an entity's curio inventory, by slot id. */
public interface ICuriosItemHandler {
    LivingEntity getWearer();

    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    default List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        List<SlotResult> out = new ArrayList<>();
        getCurios().forEach((id, handler) -> {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                // Visible is always true here; Curios reads it from the render flags.
                if (!stack.isEmpty() && filter.test(stack)) out.add(new SlotResult(new SlotContext(id, getWearer(), i, false, true), stack));
            }
        });
        return out;
    }

    default Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        return findCurios(filter).stream().findFirst();
    }
}
