package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <strong>Static Bolt</strong> (Lv5): a held charge of lightning. Momentum pours in while
 * held and the bolt grows with what went in; on release it is thrown from the hand to the
 * aimed point, striking the aimed foe.
 *
 * <p>A {@link VelocityHoldAbility hold-ability}. At gear 3 or above the bolt chains to
 * one foe near the struck one.</p>
 */
public final class StaticBoltAbility extends VelocityHoldAbility {

    public static final String ID = "static_bolt";

    private static final int UNLOCK_LEVEL = 5;
    /** Targeting reach. */
    public static final double RANGE = 32.0;
    /** Forgiving lock-on cone, degrees. */
    private static final double AIM_CONE_DEG = 5.0;
    /** Momentum that has to be on hand before a charge will even take. */
    private static final float MIN_SPEND = 20f;
    /** Momentum drained per second while the bolt builds. */
    private static final float DRAIN_PER_SECOND = 30f;
    /** A full charge. */
    private static final float MAX_SPEND = 100f;
    /** Ticks between crackle sounds while a charge builds. */
    private static final int CRACKLE_EVERY = 5;
    /** Hold cutoff, seconds. */
    private static final int CAP_SECONDS = 60;
    /** Base damage of a bolt. */
    private static final float BASE_DAMAGE = 4f;
    /** The rest of a full charge rides the power: BASE + this × power (power 1 = 14). */
    private static final float DAMAGE_PER_POWER = 10f;
    /** Damage of a full charge, as reported for scaling. */
    private static final float FULL_BAR_DAMAGE = 14f;
    /** Knockback of a bolt hit, before empowerment. */
    private static final double KNOCKBACK = .4;
    /** Gear from which the bolt chains to one foe near the struck one. */
    private static final int CHAIN_GEAR = 3;
    private static final double CHAIN_RANGE = 6.0;
    /** The chained bolt's damage as a fraction of the primary's. */
    private static final float CHAIN_FRACTION = .6f;
    /** Foes a chain can add. */
    private static final int CHAIN_TARGETS = 1;
    /** Power a charge needs to qualify for the full-bolt feat. */
    private static final float FEAT_POWER = 0.99f;
    /** Feat for felling a foe with a full charge. */
    private static final String FULL_BOLT_FEAT = "velocity_full_bolt";

    // ---- the charge ----
    private static final int TICKS_PER_SECOND = 20;
    private static final int CAP_TICKS = CAP_SECONDS * TICKS_PER_SECOND;
    /** Momentum drained per tick while the bolt builds (30 per second). */
    private static final float DRAIN_PER_TICK = DRAIN_PER_SECOND / TICKS_PER_SECOND;

    /** Hold clip played on the owner while charging. */
    public static final String HOLD_CLIP = "velocity_bolt_hold";
    /** Played once on release — the loosing. */
    private static final String THROW_CLIP = "velocity_static_bolt";
    /** Crackle volume; the pitch rises from MIN to MAX as the charge loads. */
    private static final float CRACKLE_VOLUME = .16f;
    private static final float CRACKLE_PITCH_MIN = 1.15f;
    private static final float CRACKLE_PITCH_MAX = 2.0f;

    /** One live charge. */
    private static final class BoltHold extends Hold {
        /** Momentum poured into this charge; the thrown bolt's power reads it. */
        float spent;
    }

    /** A thrown bolt's impact crack, played once the bolt's travel ticks have passed. */
    private record PendingCrack(ServerLevel level, Vec3 pos, int ticksLeft) {
        PendingCrack tick() { return new PendingCrack(level, pos, ticksLeft - 1); }
    }

    private final Map<UUID, PendingCrack> pending = playerState();

    public StaticBoltAbility() {
        super(ID, UNLOCK_LEVEL, CAP_TICKS, VelocityHoldAbility.Input.HELD);
    }

    @Override
    protected Hold newHold() { return new BoltHold(); }

    @Override
    protected boolean begin(ServerPlayer player, Hold hold) {
        PowerData d = PowerService.data(player);
        // A charge only starts with at least 20 Momentum on hand. Those 20 are poured at once, so
        // a fresh bolt opens at power 0.2, the same as the floor in power().
        if (Momentum.value(d) < MIN_SPEND) return fail(player, "awakened.feedback.velocity_no_momentum");
        pour(player, d, (BoltHold) hold, MIN_SPEND);
        PowerService.playAnimation(player, HOLD_CLIP);
        return true;
    }

    @Override
    protected void tick(ServerPlayer player, Hold hold) {
        BoltHold bolt = (BoltHold) hold;
        PowerData d = PowerService.data(player);
        // Pour up to DRAIN_PER_TICK more, capped at a full charge and the Momentum on hand.
        float take = Math.min(DRAIN_PER_TICK, Math.min(MAX_SPEND - bolt.spent, Momentum.value(d)));
        if (take > 0f) pour(player, d, bolt, take);
        // Crackle while charging, the pitch rising with power.
        if (hold.ticks % CRACKLE_EVERY == 0) {
            // Plays every 5th tick of the hold. Power never drops below 0.2, so the pitch runs
            // from 1.15 + 0.2 × 0.85 = 1.32 up to 2.0 at a full charge.
            Fx.sound(player.level(), player.position(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, CRACKLE_VOLUME, Mth.lerp(power(bolt), CRACKLE_PITCH_MIN, CRACKLE_PITCH_MAX));
        }
    }

    /** A torn-down charge vanishes; a released one is thrown. */
    @Override
    protected void end(ServerPlayer player, Hold hold, End end) {
        BoltHold bolt = (BoltHold) hold;
        // The charge meter and animation are cleared before the torn-down return, so both ways of
        // ending reset them.
        VelocityVisualState.setCharge(player, 0);
        PowerService.stopAnimation(player);
        if (end == End.TORN_DOWN) return; // no bolt leaves you
        throwBolt(player, power(bolt));
    }

    private void throwBolt(ServerPlayer player, float power) {
        ServerLevel level = player.level();
        PowerData data = PowerService.data(player);
        int gear = Momentum.chosenGear(data);
        Aim aim = aim(player);
        Vec3 from = VelocityFx.throwHand(player);
        // Throw animation, the bolt from the hand to the aimed point, and a gear burst.
        PowerService.playAnimation(player, THROW_CLIP);
        VelocityFx.throwBolt(level, VelocityPalette.of(player), from, aim.point(), gear, power);
        VelocityFx.gearBurst(level, player, gear, false);
        // The impact crack follows after the bolt's travel time.
        pending.put(player.getUUID(), new PendingCrack(level, aim.point(),
            VelocityFx.boltTravelTicks()));
        // Damage lands at once; only the crack sound waits for the travel time.
        strike(player, level, data, aim, from, gear, power);
    }

    /** Ticks pending impact cracks before the hold itself. */
    @Override
    public void serverTick(ServerPlayer player) {
        // Cracks are counted down first, so a crack queued later in this same tick only starts
        // counting on the next one.
        tickPendingCrack(player);
        super.serverTick(player);
    }

    private void tickPendingCrack(ServerPlayer player) {
        PendingCrack crack = pending.get(player.getUUID());
        if (crack == null) return;
        // The crack plays on the Nth tick after it is queued. With N = 3 the ticks run 3 → 2 → 1,
        // then it plays. A travel time of 1 or less plays on the first tick.
        if (crack.ticksLeft() <= 1) {
            pending.remove(player.getUUID());
            // If the player has changed level, the entry is still dropped, but no crack plays.
            if (player.level() == crack.level()) {
                VelocityFx.boltImpactCrack(crack.level(), crack.pos());
            }
        } else {
            pending.put(player.getUUID(), crack.tick());
        }
    }

    /** Where a released charge lands: the aimed foe's centre, or else the aimed point. */
    record Aim(@Nullable LivingEntity target, Vec3 point) {}

    static Aim aim(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 point = AimUtil.aimedPosition(player, RANGE);
        LivingEntity target = AimUtil.aimedLivingSoft(player, RANGE, AIM_CONE_DEG, e -> Harm.allowed(player, e));
        // Only take the cone target when it is nearer than the aimed point, so a foe
        // behind a wall is not struck.
        if (target != null) {
            Vec3 body = target.getBoundingBox().getCenter();
            // Squared distances keep the same order, so no square root is needed.
            if (body.distanceToSqr(eye) < point.distanceToSqr(eye)) return new Aim(target, body);
        }
        return new Aim(null, point);
    }

    private void strike(ServerPlayer player, ServerLevel level, PowerData data, Aim aim,
                               Vec3 from, int gear, float power) {
        LivingEntity first = aim.target();
        // With no foe aimed at, the bolt's visuals still play, but there is no damage, Mastery or
        // feat.
        if (first == null) return; // no foe aimed at: nobody is struck
        // Before empowerment, power 0.2 gives 4 + 10 × 0.2 = 6 and a full charge gives 14.
        float damage = Momentum.empoweredDamage(player, BASE_DAMAGE + DAMAGE_PER_POWER * power,
            balanceKey());
        List<LivingEntity> struck = new ArrayList<>(1 + CHAIN_TARGETS);
        // If the first hurt does not land, there is no chain and nothing is reported.
        if (!hit(player, level, first, damage, aim.point().subtract(from), struck)) return;
        // Geared, the bolt chains on to the nearest allowed foe.
        if (Gearbox.effectiveGear(player, data) >= CHAIN_GEAR) {
            LivingEntity next = chainTarget(player, level, first);
            if (next != null) {
                Vec3 a = first.getBoundingBox().getCenter();
                Vec3 b = next.getBoundingBox().getCenter();
                VelocityFx.chainBolt(level, VelocityPalette.of(player), a, b, gear, power);
                // The chain deals 60% of the primary's damage: 14 × 0.6 = 8.4 at a full
                // unempowered charge. Whether it lands or not, report still runs.
                hit(player, level, next, damage * CHAIN_FRACTION, b.subtract(a), struck);
            }
        }
        report(player, struck, power);
    }

    /** One bolt meeting flesh: hurt without vanilla knockback, then a shove along the
     *  bolt's horizontal path. Joins {@code struck} only if the hurt landed. */
    private static boolean hit(ServerPlayer player, ServerLevel level, LivingEntity target,
                               float damage, Vec3 along, List<LivingEntity> struck) {
        if (!Dmg.hurtNoKnockback(target, level, Dmg.by(player, DamageTypes.LIGHTNING_BOLT), damage)) return false;
        Vec3 flat = AimUtil.horizontalDir(Vec3.ZERO, along);
        // The flattened bolt direction is passed with x and z negated.
        Harm.knockback(player, target, Momentum.empowered(player, KNOCKBACK), -flat.x, -flat.z);
        struck.add(target);
        return true;
    }

    /** The nearest allowed living thing within {@link #CHAIN_RANGE} of the first target,
     *  other than the player and the first target itself. */
    @Nullable
    private static LivingEntity chainTarget(ServerPlayer player, ServerLevel level, LivingEntity first) {
        Vec3 centre = first.getBoundingBox().getCenter();
        LivingEntity best = null;
        // Starting at 6² limits picks to a 6-block sphere inside the 12-wide box. Corners up to
        // about 10.4 blocks away are dropped. A candidate at exactly 6 blocks, or tied with the
        // current best, is not taken.
        double bestSqr = CHAIN_RANGE * CHAIN_RANGE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(centre, centre).inflate(CHAIN_RANGE),
            e -> e != player && e != first && e.isAlive())) {
            if (!Harm.allowed(player, candidate)) continue;
            double d = candidate.getBoundingBox().getCenter().distanceToSqr(centre);
            if (d < bestSqr) { bestSqr = d; best = candidate; }
        }
        return best;
    }

    /** Mastery for the struck foes; on a full charge, the feat if any of them was defeated. */
    private static void report(ServerPlayer player, List<LivingEntity> struck, float power) {
        MasterySystem.award(player, MasteryReason.HIT, struck);
        // A full charge reads exactly 1.0, since spent is capped at 100. Anything at or above 0.99
        // qualifies.
        if (power < FEAT_POWER) return;
        for (LivingEntity t : struck) {
            // The feat is granted at most once per bolt, even when both foes fall.
            if (Foes.defeatedBy(t, player)) { QuestSystem.feat(player, FULL_BOLT_FEAT); return; }
        }
    }

    private static float power(BoltHold hold) {
        // For example, spent 50 gives 0.5. The 0.2 floor matches the 20 poured by begin.
        return Mth.clamp(hold.spent / MAX_SPEND, 0.2f, 1.0f);
    }

    private static void pour(ServerPlayer player, PowerData data, BoltHold hold, float amount) {
        // There is no floor here: callers must pass no more than the Momentum on hand. begin
        // checks for at least 20, and tick caps take at the current value.
        Momentum.set(data, Momentum.value(data) - amount);
        hold.spent = Math.min(MAX_SPEND, hold.spent + amount);
        // The meter is a whole percent, so spent 37.5 shows as 38.
        VelocityVisualState.setCharge(player, Math.round(hold.spent / MAX_SPEND * 100f));
        VelocityPower.momentumSpent(player);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // 14 must stay equal to BASE_DAMAGE + DAMAGE_PER_POWER × 1.
        return AbilityScaling.of().damage(FULL_BAR_DAMAGE).knockback(KNOCKBACK).build();
    }
}
