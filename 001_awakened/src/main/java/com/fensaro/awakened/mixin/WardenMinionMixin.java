/*
 * Ties warden targeting and darkness to MinionSupport ownership. Targeting only ever widens: it
 * forces true for warden targets that meet a set of checks, and otherwise vanilla decides. The
 * darkness call in the server AI step goes through a redirect that skips it for owned wardens.
 */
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
 * Warden side of {@link MinionSupport}: summoned wardens may target other wardens,
 * and a summoned warden's darkness pulse is suppressed.
 */
@Mixin(Warden.class)
public abstract class WardenMinionMixin {

    /** A warden may target another warden when either of them is a summoned minion. */
    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true)
    private void awakened$minionWardenCanTargetWarden(@Nullable Entity target, CallbackInfoReturnable<Boolean> cir) {
        Warden self = (Warden) (Object) this;
        // Requires a minion on at least one side and no forbidden allied summon pairing. Both must
        // share a level, and the target must pass the no-creative-or-spectator filter. The target
        // must not be allied, invulnerable or dying, and its box must lie inside the world border.
        if (target instanceof Warden warden
                && (MinionSupport.owner(self) != null || MinionSupport.owner(warden) != null)
                && !MinionSupport.alliedSummonForbidden(self, warden)
                && self.level() == warden.level()
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(warden)
                && !self.isAlliedTo(warden)
                && !warden.isInvulnerable()
                && !warden.isDeadOrDying()
                && self.level().getWorldBorder().isWithinBounds(warden.getBoundingBox())) {
            // Failing any check leaves the callback alone rather than forcing false.
            cir.setReturnValue(true);
        }
    }

    /** A summoned warden applies no darkness around itself. */
    @Redirect(method = "customServerAiStep()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/warden/Warden;applyDarknessAround(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;I)V"))
    private static void awakened$noDarknessFromMinionWarden(ServerLevel level, Vec3 pos, @Nullable Entity source, int amount) {
        // A null source or an unowned warden falls through to the vanilla call.
        if (source instanceof Warden warden && MinionSupport.owner(warden) != null) return;
        // Uses the same arguments as the redirected call, so unowned wardens keep vanilla
        // behavior.
        Warden.applyDarknessAround(level, pos, source, amount);
    }
}
