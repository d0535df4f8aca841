package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Howitzer — a charged artillery shell. Activating starts the charge; the meter climbs every
 * server tick, and at full charge the round fires by itself. Releasing early fires a lighter shot.
 *
 * <p>The charge sets <b>range</b> (how far out it detonates), <b>blast radius</b> and
 * <b>damage</b>.
 */
public final class HowitzerAbility extends Ability {

    private static final int UNLOCK = 6;           // unlock grade
    private static final float COST = 20.0F;

    /** Ticks of holding for a full charge — about 1.6 s. At full charge the shot fires by itself. */
    public static final int MAX_CHARGE_TICKS = 32;

    private static final double MIN_RANGE = 30.0;  // at zero charge
    private static final double MAX_RANGE = 64.0;  // at full charge
    private static final double MIN_RADIUS = 3.0;  // blast radius
    private static final double MAX_RADIUS = 6.0;
    private static final float MIN_DAMAGE = 8.0F;  // blast damage (×mastery)
    private static final float MAX_DAMAGE = 22.0F;
    private static final double KNOCKBACK = 0.9;

    /** Muzzle offsets from the eye: ahead along the view, and below it. */
    private static final double ORB_FORWARD = 0.6;
    private static final double ORB_DOWN = 0.55;

    /**
     * Each player's charge in ticks. A player is charging only while they have an entry. The
     * one-slot array lets serverTick bump the count in place without putting it back into the map.
     */
    private final Map<UUID, int[]> charging = activeState(); // player → [chargeTicks]

    public HowitzerAbility() {
        super("howitzer", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation during a charge is refused, so it can't reset a charge that has
        // already built up.
        if (charging.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        charging.put(player.getUUID(), new int[] { 0 });
        Fx.sound(player.level(), player.position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 0.5f);
        return true;
    }

    /** Advances the charge. Reaching full charge fires the shot by itself. */
    @Override
    public void serverTick(ServerPlayer player) {
        int[] state = charging.get(player.getUUID());
        if (state == null) return;
        // This is clamped at MAX_CHARGE_TICKS, so charge stays within 0..1. For example, 16 ticks
        // gives 0.5.
        state[0] = Math.min(MAX_CHARGE_TICKS, state[0] + 1);
        float charge = state[0] / (float) MAX_CHARGE_TICKS;
        // The pitch climbs with the charge, from just above 0.5 up to 1.5 at full charge.
        LoopSound.keep(player, "howitzer_charge", SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.5f, 0.5f + charge);
        if (state[0] >= MAX_CHARGE_TICKS) {
            // The entry is removed before firing, so a later onRelease finds nothing and can't
            // fire a second shot.
            charging.remove(player.getUUID());
            fire(player, 1.0f);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // A release with no entry (never activated, or already auto-fired) does nothing. A release
        // before the first tick fires the weakest shot: range 30, radius 3, damage 8.
        int[] state = charging.remove(player.getUUID());
        if (state != null) fire(player, state[0] / (float) MAX_CHARGE_TICKS);
    }

    /** Range, blast size, and damage all scale with the charge; mastery scales the damage as well. */
    private void fire(ServerPlayer player, float charge) {
        ServerLevel level = player.level();
        LoopSound.stop(player, "howitzer_charge");
        PowerService.playAnimation(player, "howitzer_fire");

        // At charge 0.5 this gives range 47, radius 4.5 and base damage 15 before mastery.
        double range = lerp(MIN_RANGE, MAX_RANGE, charge);
        Vec3 muzzle = muzzle(player);
        Vec3 detonation = firstImpact(player, range);

        NuclearFx.beam(level, muzzle, detonation);
        double radius = lerp(MIN_RADIUS, MAX_RADIUS, charge);
        NuclearFx.boom(level, detonation, radius, NuclearFx.Kind.COMBAT);
        // The shake lasts 8 ticks at zero charge and 14 at full. The cast truncates, so 0.5 gives
        // 11.
        NuclearFx.screenShake(level, detonation, 18.0, 8 + (int) (charge * 6));
        Fx.sound(level, muzzle, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0f, 0.6f);

        DamageSource src = Dmg.by(player, DamageTypes.MAGIC);
        boolean hit = false;
        LivingEntity threat = null; // first counted foe hit; passed to the mastery award
        boolean killedAtFullCharge = false;
        // An early release sees at most 31/32, because 32 ticks removes the entry and fires. So
        // this is true only for the auto-fired shot.
        boolean fullCharge = charge >= 1f;
        for (LivingEntity target : Harm.only(player, AimUtil.livingAround(player, detonation, radius))) {
            Dmg.hurt(target, level, src, MasteryScaling.scaledDamage(lerp(MIN_DAMAGE, MAX_DAMAGE, charge), player, balanceKey()));
            // A kill with a fully charged shot counts toward the quest feat.
            if (fullCharge && Foes.defeatedBy(target, player)) killedAtFullCharge = true;
            Vec3 k = target.position().subtract(detonation);
            // A target standing exactly on the detonation point has no direction. Falling back to
            // straight up gives normalize a nonzero vector, so the target gets no sideways push
            // and only the fixed 0.45 lift.
            if (k.lengthSqr() < 0.0001) k = new Vec3(0, 1, 0);
            k = k.normalize();
            Harm.push(player, target, k.x * KNOCKBACK, 0.45, k.z * KNOCKBACK);
            hit = true;
            // This can stay null when nothing hit counts as a foe. The award below still runs with
            // a null threat.
            if (threat == null && Foes.counts(player, target)) threat = target;
        }
        // Mastery is awarded only if the blast hit something.
        if (hit) MasterySystem.award(player, MasteryReason.HIT, threat);
        if (killedAtFullCharge) QuestSystem.feat(player, "nuclear_direct_hit");
    }

    /** The detonation point — the first living entity whose box the shell passes through, else the aim point. */
    private static Vec3 firstImpact(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 blockHit = AimUtil.aimedPosition(player, range);
        Vec3 impact = blockHit;
        // Starting from the block hit, only entities closer than it can win. Squared distances
        // avoid a square root and keep the same order.
        double best = eye.distanceToSqr(blockHit);
        // The search box spans eye to aim point plus a margin. It has to reach the 0.3-inflated
        // boxes of entities just off the line.
        AABB search = new AABB(eye, blockHit).inflate(1.0);
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, search,
                l -> l != player && l.isAlive())) {
            // A generous box so near misses still count as hits.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(eye, blockHit);
            // An empty result means the eye-to-aim segment misses this entity's inflated box.
            if (hit.isPresent()) {
                double d = eye.distanceToSqr(hit.get());
                if (d < best) {
                    best = d;
                    impact = hit.get();
                }
            }
        }
        return impact;
    }

    /** The barrel's mouth: ahead of and below the eye. */
    public static Vec3 muzzle(LivingEntity body) {
        // The up vector follows the view's pitch, so the muzzle stays below the line of sight when
        // looking up or down.
        return body.getEyePosition().add(body.getViewVector(1f).scale(ORB_FORWARD))
                .subtract(body.getUpVector(1f).scale(ORB_DOWN));
    }

    /**
     * t is not clamped. Callers pass a charge in 0..1.
     */
    private static double lerp(double a, double b, float t) {
        return a + (b - a) * t;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
