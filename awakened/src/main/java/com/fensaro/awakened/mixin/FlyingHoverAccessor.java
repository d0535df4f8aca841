package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.ai.control.FlyingMoveControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code FlyingMoveControl}'s private {@code hoversInPlace} so a hovering flyer can be told apart from one that
 * follows waypoints.
 */
@Mixin(FlyingMoveControl.class)
public interface FlyingHoverAccessor {

    /**
     * Getter only. Nothing here can change whether the flyer hovers.
     */
    @Accessor("hoversInPlace")
    boolean awakened$hoversInPlace();
}
