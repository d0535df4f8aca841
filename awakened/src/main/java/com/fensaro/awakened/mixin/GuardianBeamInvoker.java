package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.monster.Guardian;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the Guardian's {@code setActiveAttackTarget}, which sets the attack target that its beam is drawn to. */
@Mixin(Guardian.class)
public interface GuardianBeamInvoker {

    /**
     * Takes the target's entity id, not the entity itself.
     */
    @Invoker("setActiveAttackTarget")
    void awakened$setActiveAttackTarget(int targetId);
}
