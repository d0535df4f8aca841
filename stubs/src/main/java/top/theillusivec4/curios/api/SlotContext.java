package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Curios' SlotContext: which curio slot (id and index) of which entity. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
