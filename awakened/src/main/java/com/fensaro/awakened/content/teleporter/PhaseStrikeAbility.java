package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Phase Strike: blink to an aimed enemy, hit it, knock it back, and keep the i-frames the blink
 * grants. A gap-closer that doubles as an attack.
 */
public final class PhaseStrikeAbility extends Ability {
    private static final float COST = 14f;
    private static final int UNLOCK = 3;
    private static final double RANGE = 18.0;
    private static final float DAMAGE = 7f;
    private static final double KNOCKBACK = 0.3;
    private static final int IFRAME_TICKS = 8;

    public PhaseStrikeAbility() {
        super("phase_strike", COST, UNLOCK);
    }

    @Override
    public com.fensaro.awakened.core.progression.AbilityScaling scalingInfo() {
        return com.fensaro.awakened.core.progression.AbilityScaling.of()
                .damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Fails before any effect or movement when no allowed target is aimed at.
        LivingEntity target = TeleportSupport.aimedEnemy(player, RANGE);
        if (target == null) return fail(player, "awakened.teleporter.no_target");
        ServerLevel level = (ServerLevel) player.level();

        // Land beside the target (far side first, then near side), else on its position.
        Vec3 toTarget = TeleportSupport.horizontalDir(player.position(), target.position());
        // toTarget points from player to target, so adding it lands 0.9 blocks past the target on
        // the far side.
        Vec3 dest = target.position().add(toTarget.scale(0.9));
        if (!TeleportSupport.fits(player, dest)) {
            dest = target.position().subtract(toTarget.scale(0.9));
        }
        // The last fallback is the target's own position, which is used without a fit check.
        if (!TeleportSupport.fits(player, dest)) dest = target.position();

        // Blink to the target with the standard ghost + rift + trail.
        Vec3 from = player.position().add(0, player.getBbHeight() * 0.5, 0);
        TeleFx.ghost(level, player);
        TeleportSupport.puff(level, from);
        player.teleportTo(dest.x, dest.y, dest.z);
        player.resetFallDistance();
        // Uses max so that longer i-frames already running are kept.
        player.invulnerableTime = Math.max(player.invulnerableTime, 10 + IFRAME_TICKS);
        Vec3 to = player.position().add(0, player.getBbHeight() * 0.5, 0);
        TeleportSupport.puff(level, to);
        TeleFx.trail(level, from, to);

        // Strike the instant you materialize.
        Dmg.hurt(target, level, player.damageSources().playerAttack(player),
                MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
        // Same direction arguments as PhantomFlurry's knockback, measured after the player has
        // landed.
        Harm.knockback(player, target, KNOCKBACK, player.getX() - target.getX(), player.getZ() - target.getZ());
        target.hurtMarked = true; // send the new motion to the client
        player.swing(InteractionHand.MAIN_HAND);
        // Played after the hit, unlike Blink, which starts its animation before moving.
        PowerService.playAnimation(player, "phase_strike");
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }
}
