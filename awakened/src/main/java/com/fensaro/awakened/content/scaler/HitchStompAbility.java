package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;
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
 * A size-branched two-in-one ability:
 *
 * <ul>
 *   <li>SMALL and below: HITCH. Aim at a mount more than 1.5× your height; the scaler latches onto it and rides it
 *   (see {@link HitchControl}). Pressing again while latched hops off.</li>
 *   <li>BRUTE and above: STOMP. A windup slam — a shockwave around you damages and knocks back what it hits.</li>
 * </ul>
 */
public final class HitchStompAbility extends Ability {

    /**
     * Unlock level passed to the base ability.
     */
    private static final int UNLOCK = 6;

    /**
     * Stamina cost of a hitch latch-on / of a stomp.
     */
    private static final float HITCH_COST = 4f;
    /**
     * Also passed to the base class as its cost; staminaCost below picks the cost for each case.
     */
    private static final float STOMP_COST = 9f;

    /**
     * Reach of the mount aim pick.
     */
    private static final double HITCH_RANGE = 8.0;

    /**
     * Aim cone, in degrees, for the mount soft pick.
     */
    private static final double HITCH_CONE_DEG = 12.0;

    /**
     * A mount must be taller than this multiple of the scaler's own height.
     */
    private static final double MOUNT_MIN_HEIGHT_RATIO = 1.5;

    /**
     * Ticks between activation and the actual stomp impact.
     */
    private static final int STOMP_WINDUP_TICKS = 8;

    /**
     * Shockwave radii by stage.
     */
    private static final double STOMP_RADIUS_BRUTE = 4.0;
    private static final double STOMP_RADIUS_TITAN = 6.0;
    private static final double STOMP_RADIUS_COLOSSUS = 8.0;
    /**
     * Base damage by stage (scaled further by {@link MasteryScaling#scaledDamage}).
     */
    private static final float STOMP_DAMAGE_BRUTE = 5f;
    private static final float STOMP_DAMAGE_TITAN = 8f;
    private static final float STOMP_DAMAGE_COLOSSUS = 12f;
    /**
     * Knockback passed to the shockwave.
     */
    private static final double STOMP_KNOCKBACK = 0.7;
    /**
     * Upward knock added to struck entities at TITAN/COLOSSUS.
     */
    private static final double STOMP_KNOCKUP_TITAN = 0.5;
    private static final double STOMP_KNOCKUP_COLOSSUS = 0.8;

    /**
     * Fall-height carry — a longer fall increases radius AND damage, capped.
     */
    private static final float HEIGHT_AMP_CAP = 20f;
    private static final float HEIGHT_AMP_DIVISOR = 8f;
    private static final float HEIGHT_AMP_RADIUS_SHARE = 0.3f;
    /**
     * Fraction of the fall distance kept after a slam.
     */
    private static final float FALL_ABSORB = 0.3f;

    /**
     * Per-player in-flight stomp records — server ticks decrement {@link Stomp#ticksLeft};
     * at zero the shockwave fires and the record is dropped.
     */
    private final Map<UUID, Stomp> stomps = playerState();

    public HitchStompAbility() {
        super("hitch_stomp", STOMP_COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // The stomp's damage goes through MasteryScaling.scaledDamage; the hitch deals no damage.
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        // A hitch's mount belongs to the old level and can't follow the rider across dimensions.
        return true;
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // Releasing a live hitch is free; a fresh hitch or stomp costs by size.
        if (HitchControl.isLatched(player)) {
            // The press that releases a hitch is always free, whatever the rider's size.
            return 0f;
        }
        float scale = Scaling.stage(PowerService.data(player)).scale();
        if (scale <= SizeStage.SMALL.scale()) {
            return HITCH_COST;
        }
        if (scale >= SizeStage.BRUTE.scale()) {
            return STOMP_COST;
        }
        // Between SMALL and BRUTE activate only fails, so nothing is charged.
        return 0f;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Break a live hitch first:
        if (HitchControl.isLatched(player)) {
            HitchControl.detach(player, true);
            return true;
        }
        float scale = Scaling.stage(PowerService.data(player)).scale();
        if (scale <= SizeStage.SMALL.scale()) {
            return tryHitch(player);
        }
        if (scale >= SizeStage.BRUTE.scale()) {
            return startStomp(player);
        }
        // Sizes between SMALL and BRUTE can neither hitch nor stomp.
        return fail(player, "awakened.scaler.commit_utility");
    }

    private boolean tryHitch(ServerPlayer player) {
        AimUtil.SoftPick pick = AimUtil.aimedLivingSoftPick(player, HITCH_RANGE, HITCH_CONE_DEG,
                e -> e.getBbHeight() > player.getBbHeight() * MOUNT_MIN_HEIGHT_RATIO);
        if (!pick.found()) {
            return fail(player, pick.rejected() ? "awakened.scaler.too_big_to_hitch" : "awakened.scaler.hitch_no_target");
        }
        LivingEntity mount = pick.target();
        if (!HitchControl.begin(player, mount)) {
            return fail(player, "awakened.scaler.no_mount");
        }
        ServerLevel sl = player.level();
        Vec3 top = mount.position().add(0.0, mount.getBbHeight(), 0.0);
        Fx.burst(sl, ParticleTypes.CLOUD, top, 6, 0.25, 0.03);
        Fx.sound(sl, mount.position(), SoundEvents.SLIME_ATTACK, SoundSource.PLAYERS, 0.7f, 1.4f);
        return true;
    }

    /**
     * Queues a stomp — plays the animation and sound; the slam fires after the windup.
     */
    private boolean startStomp(ServerPlayer player) {
        // Only one stomp per player can be in flight; a press during the windup fails.
        if (stomps.containsKey(player.getUUID())) {
            return fail(player, "awakened.scaler.stomp_busy");
        }
        // A 12-block fall gives 1 + 12/8 = 2.5. Falls are capped at 20, so the most is 3.5.
        // Measured at activation, not at impact.
        float heightAmp = 1f + (float) Math.min(player.fallDistance, HEIGHT_AMP_CAP) / HEIGHT_AMP_DIVISOR; // longer fall, harder stomp
        stomps.put(player.getUUID(), new Stomp(STOMP_WINDUP_TICKS, heightAmp));
        PowerService.playAnimation(player, "scaler_stomp");
        Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 0.5f);
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // The stomp plays its own animation in startStomp.
        return null;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        HitchControl.tick(player);
        // Hitch upkeep runs every tick, whether or not a stomp is in flight.
        Stomp s = stomps.get(player.getUUID()); // stomp in flight?
        // The decrement comes before the test, so a windup of 8 fires on the 8th serverTick after
        // activation.
        if (s != null && --s.ticksLeft <= 0) {
            stomps.remove(player.getUUID());
            slam(player, s.heightAmp);
        }
    }

    /**
     * The impact — a shockwave around the player, sized by stage and fall height.
     */
    private void slam(ServerPlayer player, float heightAmp) {
        SizeStage stage = Scaling.stage(PowerService.data(player));
        // Stage is read again at impact, since size can change during the windup.
        if (stage.scale() < SizeStage.BRUTE.scale()) {
            // Shrank below BRUTE during the windup: just a puff of cloud.
            Fx.burst(player.level(), ParticleTypes.CLOUD, player.position(), 6, 0.4, 0.04);
            return;
        }
        double radius = stage == SizeStage.COLOSSUS ? STOMP_RADIUS_COLOSSUS : (stage == SizeStage.TITAN ? STOMP_RADIUS_TITAN : STOMP_RADIUS_BRUTE);
        float dmg = stage == SizeStage.COLOSSUS ? STOMP_DAMAGE_COLOSSUS : (stage == SizeStage.TITAN ? STOMP_DAMAGE_TITAN : STOMP_DAMAGE_BRUTE);
        double up = stage == SizeStage.COLOSSUS ? STOMP_KNOCKUP_COLOSSUS : (stage == SizeStage.TITAN ? STOMP_KNOCKUP_TITAN : 0.0);
        // Fall height widens the radius and raises the damage.
        radius *= (1f + (heightAmp - 1f) * HEIGHT_AMP_RADIUS_SHARE);
        dmg *= heightAmp;
        List<LivingEntity> struck = ScalerFx.shockwave(player, player.position(), radius,
                MasteryScaling.scaledDamage(dmg, player, balanceKey()), STOMP_KNOCKBACK, up, stage.scale());
        // Keeps 30% of the fall at impact, e.g. 12 → 3.6, which lowers the landing damage still to
        // come.
        player.fallDistance *= FALL_ABSORB; // the slam absorbs part of the fall
        if (struck.isEmpty()) {
            return;
        }
        // Mastery counts every entity struck; the crowd feat below counts only those that
        // Foes.counts accepts.
        MasterySystem.award(player, MasteryReason.HIT, struck);
        // Three or more foes in one slam earns the crowd feat.
        int foes = 0;
        for (LivingEntity victim : struck) {
            if (Foes.counts(player, victim)) {
                foes++;
            }
        }
        if (foes >= 3) {
            QuestSystem.feat(player, "scaler_stomp_crowd");
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // A no-op when the player is not latched.
        HitchControl.detach(player, false); // drop the latch cleanly, no hop
        stomps.remove(player.getUUID());
        super.clearPlayer(player);
    }

    /**
     * In-flight stomp record.
     */
    private static final class Stomp {
        /**
         * Mutable, decremented each serverTick until the slam.
         */
        private int ticksLeft;
        private final float heightAmp;

        private Stomp(int ticksLeft, float heightAmp) {
            this.ticksLeft = ticksLeft;
            this.heightAmp = heightAmp;
        }
    }
}
