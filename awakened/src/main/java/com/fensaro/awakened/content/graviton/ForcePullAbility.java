package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Graviton — Force Pull. Activation starts charging a gravity orb in front of the caster; on release
 * (or automatically once fully charged) the aimed living target is pulled toward the caster and crushed.
 *
 * <p>Release <em>strength</em> scales with charge time: a quick tap gives a short-range, weak pull with
 * little damage; a full {@value #MAX_CHARGE_TICKS}-tick charge gives the longest reach, strongest pull
 * and heaviest crush.
 */
public final class ForcePullAbility extends Ability {

    private static final float COST = 10f;
    /** Ticks to reach full charge (strongest pull). Releasing quicker yields a weaker pull. */
    public static final int MAX_CHARGE_TICKS = 28;
    private static final double MIN_RANGE = 22, MAX_RANGE = 34;     // reach scaled by strength
    private static final double MIN_STRENGTH = 2.0, MAX_STRENGTH = 4.2; // pull strength scaled by strength
    private static final double MIN_LIFT = 0.3, MAX_LIFT = 0.85;    // vertical lift scaled by strength
    /** The tap floor / full-charge ceiling for the charge-resolved crush. */
    private static final float MIN_DAMAGE = 4f, MAX_DAMAGE = 11f;
    private static final double ORB_FORWARD = 0.55, ORB_DOWN = 0.45;
    private static final double ORB_MIN_R = 0.05, ORB_MAX_R = 0.5; // orb swell radius, start→max
    /**
     * An entry exists only while a player is charging. It is removed on release or on auto-fire,
     * so at most one charge exists per player.
     */
    private final Map<UUID, Charge> charges = activeState();

    private static final class Charge {
        private int ticks;
    }

    public ForcePullAbility() {
        // Passes 0 in the slot where the other abilities pass their UNLOCK constant.
        super("force_pull", COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation while charging fails as busy instead of restarting the charge.
        if (charges.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        charges.put(player.getUUID(), new Charge());
        ServerLevel level = player.level();
        GravitySupport.warpBurst(level, orbCenter(player), 6, 0.15);
        Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.3f, 1.7f);
        return true;     // banked until release
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Charge charge = charges.get(player.getUUID());
        if (charge == null) return;
        // Clamping at MAX_CHARGE_TICKS keeps power within 0..1.
        charge.ticks = Math.min(MAX_CHARGE_TICKS, charge.ticks + 1);
        // The float cast avoids integer division, which would give 0 until full charge. At tick
        // 14, power = 0.5 and the orb radius is 0.05 + 0.45 × 0.5 = 0.275.
        float power = charge.ticks / (float) MAX_CHARGE_TICKS;
        ServerLevel level = player.level();
        Vec3 c = orbCenter(player);
        double r = lerp(ORB_MIN_R, ORB_MAX_R, power);
        // The shell grows from 4 particles at the start to 28 at full charge.
        Fx.sphereShell(level, ParticleTypes.PORTAL, c, r, 4 + (int) (power * 24));
        if (power > 0.2f)
            Fx.burst(level, ParticleTypes.REVERSE_PORTAL, c, 1 + (int) (power * 3), r * 0.4, 0.0);
        // Heartbeat every 10 ticks, pitched higher as the charge grows.
        if (charge.ticks % 10 == 0)
            Fx.sound(level, player.position(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
                    0.5f, 0.6f + power);
        if (charge.ticks >= MAX_CHARGE_TICKS) {
            // Removing the charge before firing means a later release finds no entry and cannot
            // fire a second time.
            charges.remove(player.getUUID());
            // Auto-fire at full charge without waiting for a release.
            fire(player, MAX_CHARGE_TICKS);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Charge charge = charges.remove(player.getUUID());
        // The charge is null when the pull already auto-fired or was never started. The release
        // then does nothing.
        if (charge != null) fire(player, charge.ticks);
    }

    private void fire(ServerPlayer player, int chargeTicks) {
        // Release STRENGTH: 0 at a tap → 1 at full charge. Scales reach, pull, and crush.
        float s = Math.min(1f, chargeTicks / (float) MAX_CHARGE_TICKS);
        ServerLevel level = player.level();
        PowerService.playAnimation(player, "force_pull_release");

        double range = lerp(MIN_RANGE, MAX_RANGE, s);
        // Only entities the caster is allowed to harm can be targeted.
        LivingEntity target = AimUtil.aimedLivingEntity(player, range, e -> Harm.allowed(player, e));

        if (target == null) {
            Fx.burst(level, ParticleTypes.SMOKE, orbCenter(player), 6, 0.15, 0.0);
            Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 1.5f);
            return;   // nothing to pull — the charge is spent
        }

        // Pull the target to a point just in front of the caster.
        Vec3 dest = player.position().add(player.getLookAngle().scale(1.5)).add(0, 0.2, 0);
        GravitySupport.pull(target, dest,
                // Pull strength also scales with mastery.
                MasteryScaling.scaled(lerp(MIN_STRENGTH, MAX_STRENGTH, s), player),
                lerp(MIN_LIFT, MAX_LIFT, s));

        // Crush damage resolved from the charge: a chip at a tap, a real hit at full charge.
        GravitySupport.crush(level, player, target,
                MasteryScaling.scaledDamage(lerp(MIN_DAMAGE, MAX_DAMAGE, s), player, balanceKey()));

        // A straight particle line from the target's chest to the casting hand.
        Vec3 from = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 hand = AimUtil.handPosition(player);
        // The inclusive loop places steps + 1 particles, so both the chest and the hand get one. A
        // full charge gives 17 particles.
        int steps = 8 + (int) (s * 8);    // a longer streak for a stronger pull
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(hand, i / (double) steps);
            Fx.burst(level, ParticleTypes.PORTAL, p, 1, 0.02, 0.0);   // 1 particle per step
        }
        // Burst at the target, scaled by strength; stronger pulls sound louder and lower.
        GravitySupport.warpBurst(level, from, 12 + (int) (s * 18), 0.3 + s * 0.4);
        Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                0.4f + s * 0.4f, 1.4f - s * 0.6f);
        if (s > 0.45f) {
            // swush maps s from 0.45..1 onto 0..1. At s = 1 the volume is 0.6 and the pitch is
            // 1.1.
            float swush = (s - 0.45f) / 0.55f;          // extra swell for strong pulls, rising with strength
            Fx.sound(level, player.position(), SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS,
                    0.25f + swush * 0.35f, 1.4f - swush * 0.3f);
        }
        // Mastery is awarded only when a target was pulled. A miss returns earlier with nothing
        // awarded.
        MasterySystem.award(player, MasteryReason.HIT, target);
    }

    /** The gravity orb hangs in front of and below the eyes, not pinned to the hand. */
    private static Vec3 orbCenter(ServerPlayer player) {
        // The orb sits 0.55 ahead of the eyes along the view vector and 0.45 down along the
        // player's up vector.
        return player.getEyePosition()
                .add(player.getViewVector(1f).scale(ORB_FORWARD))
                .subtract(player.getUpVector(1f).scale(ORB_DOWN));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * This is the double overload for range, strength and lift. t stays a float, as in the float
     * version used for damage.
     */
    private static double lerp(double a, double b, float t) {
        return a + (b - a) * t;
    }
}
