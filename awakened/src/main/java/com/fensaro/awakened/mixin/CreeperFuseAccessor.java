package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets a fired fuse be snuffed from the outside by writing Creeper's private swell counters.
 */
@Mixin(Creeper.class)
public interface CreeperFuseAccessor {

    /**
     * The swell counter that the fuse counts with.
     */
    @Accessor("swell")
    void awakened$setSwell(int swell);

    /**
     * Write this together with swell, so the interpolated swell does not jump between ticks.
     */
    @Accessor("oldSwell")
    void awakened$setOldSwell(int oldSwell);
}
