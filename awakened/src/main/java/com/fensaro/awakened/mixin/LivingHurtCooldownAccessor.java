package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and writes LivingEntity's private {@code lastHurt} from the outside.
 */
@Mixin(LivingEntity.class)
public interface LivingHurtCooldownAccessor {

    /**
     * Both accessors target the same field. The signature decides which one is the setter and
     * which the getter.
     */
    @Accessor("lastHurt")
    void awakened$setLastHurt(float lastHurt);

    @Accessor("lastHurt")
    float awakened$getLastHurt();
}
