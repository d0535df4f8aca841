package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tesla Beam.
 *
 * <p>A low one-off toggle cost, then a <b>sustained drain</b> per tick while the beam
 * runs (see {@link StaminaSystem#drainSustained}). The beam extends from the hands to a
 * forward impact point, is drawn every 3rd tick, and zaps entities in its path with
 * lightning damage every 4th tick.
 * <b>Dropping the toggle stops the beam and spends no extra stamina.</b> When the
 * stamina pool runs empty the beam is cut off.
 */
public final class TeslaBeamAbility extends Ability {

    private static final float UPFRONT_COST = 6f;
    private static final int UNLOCK = 3;
    // Sustained drain per tick while the beam runs.
    private static final float DRAIN_PER_TICK = 0.5f;

    static final double RANGE = 18.0;
    private static final double BEAM_RADIUS = 1.1;
    private static final int DAMAGE_INTERVAL = 4;
    private static final int VISUAL_INTERVAL = 3;
    private static final float DAMAGE_PER_PULSE = 4f; // base; scaled on use
    // Stamina is synced every few ticks while draining for the client HUD.
    private static final int SYNC_INTERVAL = 5;

    private final Map<UUID, Beam> beams = activeState();

    public TeslaBeamAbility() {
        super("tesla_beam", UPFRONT_COST, UNLOCK);
    }

    /** Drains stamina over time instead of one-off, so the cost preview is not applicable. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(DAMAGE_PER_PULSE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A repeat activation neither charges again nor restarts the beam's tick count and sound
        // clock.
        if (beams.containsKey(player.getUUID())) return true; // already running; release toggles off
        // Charged before any state exists, so a failed charge leaves nothing to clean up.
        if (!charge(player, UPFRONT_COST)) return fail(player, "awakened.feedback.no_stamina");
        beams.put(player.getUUID(), new Beam());
        TeslaVoice.start(player);
        // Hold the looping channel pose on the caster.
        PowerService.playAnimation(player, "tesla_channel");
        PowerService.sync(player);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        end(player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Beam beam = beams.get(player.getUUID());
        if (beam == null) return;
        ServerLevel level = player.level();
        PowerData data = PowerService.data(player);
        // Sustained drain; stop the beam when the pool can no longer feed it. Infinite stamina is exempt.
        if (!data.infiniteStamina()) {
            float remaining = StaminaSystem.drainSustained(data, level.getGameTime(), DRAIN_PER_TICK);
            // Returns before drawing or damaging, so the tick the pool empties produces no pulse.
            // At 0.5 per tick, 30 stamina feeds 60 ticks.
            if (remaining <= 0f) {
                end(player);
                return;
            }
            // Based on the caster's tick counter. With infinite stamina this periodic sync never
            // runs.
            if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
        }

        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getViewVector(1f).normalize();
        Vec3 far = eye.add(dir.scale(RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The beam stops at the first colliding block, otherwise at the full RANGE of 18 blocks.
        // Fluids do not stop it.
        Vec3 end = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : far;

        // Post-increment makes the first tick t = 0, so the beam is drawn and deals damage on its
        // very first tick. After that, pulses land every 4 ticks and draws every 3.
        int t = beam.tick++;

        // Cosmetic beams from both hands to the aim impact.
        if (t % VISUAL_INTERVAL == 0) {
            drawBeam(level, AimUtil.handPosition(player, false), end);
            drawBeam(level, AimUtil.handPosition(player, true), end);
        }

        // Drive the looping sound layers for this tick.
        TeslaVoice.Cue cue = new TeslaVoice.Cue(player, level, eye, end, t, beam.clock);
        TeslaVoice.body(cue);

        if (t % DAMAGE_INTERVAL == 0) {
            float damage = MasteryScaling.scaledDamage(DAMAGE_PER_PULSE, player, balanceKey());
            boolean hitAny = false;
            LivingEntity threat = null;
            // This is only a coarse search box. The segment-distance test below decides actual
            // hits.
            AABB box = new AABB(eye, end).inflate(1.6);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && e.isAlive() && Harm.allowed(player, e))) {
                double d = distToSegment(target.getBoundingBox().getCenter(), eye, end);
                // Half the target's width is added, so wider bodies are hit from farther off the
                // line. A 0.6-wide target counts within 1.4 blocks of the beam.
                if (d <= BEAM_RADIUS + target.getBbWidth() * 0.5) {
                    Dmg.hurt(target, level, Dmg.by(player, DamageTypes.LIGHTNING_BOLT), damage);
                    target.hurtMarked = true;
                    hitAny = true;
                    // Only the first hit that Foes.counts accepts is passed on, and it may stay
                    // null even when something was hit.
                    if (threat == null && Foes.counts(player, target)) threat = target;
                }
            }
            // Award mastery on contact and let the voice react to this pulse's contact.
            if (hitAny) MasterySystem.award(player, MasteryReason.HIT, threat);
            // Called on every pulse, misses included, so the voice can clear its hitting state.
            TeslaVoice.hit(cue, hitAny);
        }
    }

    private void end(ServerPlayer player) {
        // The toggle is now off - no further stamina is drained.
        if (beams.remove(player.getUUID()) == null) return;
        PowerService.stopAnimation(player);
        TeslaVoice.end(player);
        PowerService.sync(player);
    }

    /** Cleanup: drops beam state and silences the sound without the fizzle. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // Stops the animation and sound only when a beam existed. Unlike end, this plays no fizzle
        // and does no sync.
        if (beams.remove(player.getUUID()) != null) {
            PowerService.stopAnimation(player);
            TeslaVoice.silence(player);
        }
        super.clearPlayer(player);
    }

    /** Per-beam channel state; the sound clock resets whenever the toggle is restarted. */
    private static final class Beam {
        /**
         * Each activation gets a fresh Beam, so tick restarts at 0 with a new voice clock.
         */
        private int tick;
        private final TeslaVoice.Clock clock = new TeslaVoice.Clock();
    }

    private static void drawBeam(ServerLevel level, Vec3 a, Vec3 b) {
        StormFx.beam(level, a, b);
    }

    /** Distance from point {@code p} to the segment a-b. */
    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // Avoids dividing by a near-zero length when the impact point sits at the eye.
        if (len2 < 1.0e-6) return p.distanceTo(a);
        // Clamped to [0,1] so points beyond either end measure to that endpoint. For a=(0,0,0),
        // b=(10,0,0), p=(12,1,0) this gives t=1 and a distance of about 2.24.
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(t)));
    }
}
