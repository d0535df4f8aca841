package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.summoning.MinionSupport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Two Warden behaviors adjusted for minions. A Warden may target another Warden when
 * either of them is a minion, subject to the usual targeting checks and the allied-summon
 * rule. And a minion Warden spreads no Darkness around itself.
 */
@Mixin(Warden.class)
public abstract class WardenMinionMixin {

    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true)
    private void awakened$minionWardenCanTargetWarden(@Nullable Entity entity, CallbackInfoReturnable<Boolean> cir) {
        Warden self = (Warden) (Object) this;
        // Only ever forces true. When any check fails, vanilla's canTargetEntity runs and decides
        // as usual.
        if ((entity instanceof Warden target)
                // a minion on either side makes the pair eligible
                && (MinionSupport.owner(self) != null || MinionSupport.owner(target) != null)
                && !MinionSupport.alliedSummonForbidden(self, target)
                && self.level() == target.level()
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(target)
                && !self.isAlliedTo(target)
                && !target.isInvulnerable()
                && !target.isDeadOrDying()
                && self.level().getWorldBorder().isWithinBounds(target.getBoundingBox())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Only this one static call inside customServerAiStep is replaced. The handler is static to
     * match it and receives the same arguments.
     */
    @Redirect(method = "customServerAiStep(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/warden/Warden;applyDarknessAround(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;I)V"))
    private static void awakened$noDarknessFromMinionWarden(ServerLevel level, Vec3 pos, @Nullable Entity source, int radius) {
        // A null source, a non-Warden source or an unowned Warden still gets vanilla darkness at
        // the same radius.
        if (!(source instanceof Warden warden) || MinionSupport.owner(warden) == null) {
            Warden.applyDarknessAround(level, pos, source, radius);
        }
    }
}
