package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.BlockCracks;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Shockwaves;
import com.fensaro.awakened.core.Taunt;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dense — a held, rooted guard that stores absorbed damage and rebounds it on release.
 *
 * <p>While held the player resists knockback (including explosion knockback), takes 60%
 * less damage, cannot sprint, moves and jumps less, drains stamina, and periodically turns
 * nearby hostiles toward them. Hits absorbed from threats build a store that sizes the
 * release: radius, damage, knockback and lift all grow with it. Cracks in the floor show
 * the charge while held and fade outward with the rebound.
 */
public final class DenseAbility extends Ability {
    public static final String ID = "dense";
    public static final String ANIM_HOLD = "dense";
    public static final float COST = 10f;
    public static final int UNLOCK = 7;
    /**
     * 10 / 20 = 0.5 stamina per tick, which is the 10 per second shown by costLabel at 20 ticks a
     * second.
     */
    private static final float DRAIN_PER_TICK = COST / 20f;
    private static final int SYNC_TICKS = 5;
    public static final int LOW_STAMINA_TICKS = 40;
    private static final float DAMAGE_REDUCTION = 0.60f;
    private static final int DAMAGE_REDUCTION_PCT = Math.round(DAMAGE_REDUCTION * 100);
    private static final double SPEED_MOD = -0.65;
    private static final double JUMP_MOD = -0.55;
    /** How far Dense's taunt reaches. */
    private static final double TAUNT_RADIUS = 10.0;
    /** Re-taunt every 10 ticks (2×/sec). */
    private static final int TAUNT_EVERY = 10;
    /** Most taunted mobs that get grit and scrape feedback per taunt. */
    private static final int TAUNT_FEEDBACK_MAX = 3;
    /** Stored damage at which the charge is full. */
    public static final float VISUAL_CAP = 40f;

    /** Release radius curve (per absorbed-damage store): 3 → 10 blocks. Zero store
     *  fires the minimal puff instead. */
    private static final double RADIUS_BASE = 3.0;
    private static final double RADIUS_PER = 0.15;
    private static final double RADIUS_MAX = 10.0;
    /** Rebound damage curve: 4 base + 0.75 per stored damage, capped at 30. */
    private static final float DAMAGE_BASE = 4f;
    private static final float DAMAGE_PER = 0.75f;
    private static final float DAMAGE_MAX = 30f;
    /** The store at which the rebound damage reaches its cap. */
    public static final float DAMAGE_CAP_STORE = (DAMAGE_MAX - DAMAGE_BASE) / DAMAGE_PER;
    /** Rebound knock — base plus per stored damage, capped. */
    private static final double KNOCK_BASE = 0.9;
    private static final double KNOCK_PER = 0.035;
    private static final double KNOCK_MAX = 2.4;
    /** Rebound upward lift — base plus per stored damage, capped. */
    private static final double LIFT_BASE = 0.35;
    private static final double LIFT_PER = 0.008;
    private static final double LIFT_MAX = 0.7;
    /** Outer-rim power falloff — full at the core, this at the edge, linear between.
     *  Mid-field mobs get ~75% of the values. */
    private static final double EDGE_FALLOFF = 0.5;
    /** The empty-store puff — still a release, just minimal. */
    public static final double PULSE_RADIUS = 2.5;
    private static final double PULSE_KNOCK = 0.6;
    private static final double PULSE_LIFT = 0.2;
    /** Health at/below which a release after absorbing hits earns SURVIVAL mastery. */
    private static final float CLUTCH_HEALTH = 6.0f;
    /** Remaining iframes above which an incoming hit counts as part of the same blow. */
    private static final int FRESH_HIT_IFRAMES = 10;
    /** Minimum ticks between absorb effects. */
    private static final int HIT_FX_EVERY = 4;
    /** Charge above which the release adds the rumble under its boom. */
    private static final float RUMBLE_FROM = 0.25f;
    /** Ticks between periodic crack refreshes while held. */
    private static final int CRACK_EVERY = 10;
    private static final int CRACK_SPOKES = 6;
    private static final int CRACK_MAX = 110;
    /** Crack stages an absorbed hit adds around the contact patch. */
    private static final int HIT_CRACK_BUMP = 2;
    /** Spacing between ring contours — the heave front reads in nested rings. */
    private static final double HEAVE_RING_STEP = 1.5;
    private static final int HEAVE_MAX = 72;
    /** Plate footprint/thickness — plates barely smaller than the cell, so the
     *  ring reads as one fractured floor, not standing pillars. */
    private static final double HEAVE_PLATE = 0.96;
    private static final double HEAVE_THICK = 0.5;
    /** Sink into the cell so plates never float over a dip in uneven ground. */
    private static final double HEAVE_SEAT = 0.01;
    private static final int HEAVE_LIFE = 14;
    /** Loop key of the held load sound. */
    private static final String HUM_KEY = "graviton.dense.load";
    private static final Identifier KNOCKBACK_ID = AwId.of("graviton_dense_knockback");
    private static final Identifier EXPLOSION_KB_ID = AwId.of("graviton_dense_explosion_knockback");
    private static final Identifier SPEED_ID = AwId.of("graviton_dense_speed");
    private static final Identifier JUMP_ID = AwId.of("graviton_dense_jump");

    private final Map<UUID, Hold> holds = activeState();

    public DenseAbility() {
        super(ID, COST, UNLOCK);
    }

    @Override
    public String costLabel() {
        return "10/s";
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .boostsDamage()
                .build();
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // The hold plays its own pose in activate().
        return null;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    private static final class Hold {
        int ticks;
        /** Absorbed damage — the charge store. */
        float stored;
        /** Hits absorbed this activation — any > 0 arms the full release; none fires the puff. */
        int hits;
        /** Tick of the last floor beat. */
        int lastBeat;
        /** Tick of the last absorb FX, or -1 if none yet. */
        int lastHitFx = -1;
        /** Reduced amount already taken for the current blow — used to count only the excess of later hits in the iframe window. */
        float lastReduced;
        /** Per-hold seed — each hold fractures differently, deterministically. */
        final long seed = ThreadLocalRandom.current().nextLong();
        /** Player block position the cracks were last written around. */
        BlockPos crackFeet = BlockPos.ZERO;
        /** Crack stage per floor cell currently shown. */
        final Map<Long, Integer> cracks = new HashMap<>();
        /** Absorbed-hit bumps per cell; added onto {@link #cracks} at write time. */
        final Map<Long, Integer> bump = new HashMap<>();

        /** The field's charge, 0..1 — relative to {@link DenseAbility#VISUAL_CAP}. */
        float charge() { return chargeOf(stored); }
    }

    /** The release ring's horizontal reach for a given store. Zero damage stored → the
     *  minimal {@link #PULSE_RADIUS} puff. */
    public static double releaseRadius(float stored) {
        // For example, a store of 20 gives 3 + 20 × 0.15 = 6 blocks. The 10-block cap is reached
        // at a store of about 46.7.
        return stored <= 0f
                ? PULSE_RADIUS
                : Math.min(RADIUS_MAX, RADIUS_BASE + stored * RADIUS_PER);
    }

    /** The shared charge curve, 0..1. */
    public static float chargeOf(float stored) {
        return Mth.clamp(stored / VISUAL_CAP, 0f, 1f);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Only one hold per player. A second activation while holding is refused.
        if (holds.containsKey(player.getUUID())) {
            return false;
        }
        Hold hold = new Hold();
        holds.put(player.getUUID(), hold);
        applyStance(player);
        // No sprinting in the hold — stop any sprint carried into it.
        player.setSprinting(false);
        DenseVisual.set(player, new DenseVisual(true, 0, 0, 0, false));
        // The hold pose; stopped in rebound() on release.
        PowerService.playAnimation(player, ANIM_HOLD, true);
        var level = player.level();
        Vec3 feet = player.position();
        // Entry — the planted settle.
        Fx.groundImpact(level, feet, 1.0, false);
        floorSound(level, feet, true, 0.8f, 0.5f);
        Fx.sound(level, feet, AwakenedSounds.DENSE_PLANT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        Fx.screenShake(level, feet, 4.0, 4, 0xFF8A3D, true, true);
        // Cracks where you planted; then draw aggro.
        refreshCracks(level, player, hold);
        taunt(level, player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Hold hold = holds.get(player.getUUID());
        if (hold == null) {
            return;
        }
        hold.ticks++;

        PowerData data = PowerService.data(player);
        boolean low = false;
        if (!data.infiniteStamina()) {
            float remaining = StaminaSystem.drainSustained(data, player.level().getGameTime(), DRAIN_PER_TICK);
            // Stamina is synced every 5 ticks and immediately when it runs out, so the client sees
            // the empty bar before the release.
            if (remaining <= 0f || hold.ticks % SYNC_TICKS == 0) {
                PowerService.sync(player);
            }
            if (remaining <= 0f) {
                release(player);
                return;
            }
            // The low-stamina state drives the visual's low flag and the hum's pitch wobble.
            low = remaining < 20f;
        }

        // The stance and the sprint stop are re-applied every tick, so anything that clears them
        // mid-hold is overwritten.
        applyStance(player);
        if (player.isSprinting()) {
            player.setSprinting(false);
        }
        var level = player.level();
        if (hold.ticks % TAUNT_EVERY == 0) {
            taunt(level, player);
        }
        float charge = hold.charge();
        DenseVisual.set(player, DenseVisual.of(player).withStore(charge, hold.stored, low));

        // The load: a sustained sound that swells with the charge. Low stamina makes its
        // pitch wobble.
        float wobble = low ? 0.05f * Mth.sin(hold.ticks * 1.2566371f) : 0f;
        LoopSound.keep(player, HUM_KEY, AwakenedSounds.DENSE_LOAD.get(), SoundSource.PLAYERS,
                0.5f + 0.4f * charge, 0.6f + 0.3f * charge + wobble);
        // The beat — every 20 ticks at rest, every 10 at full charge.
        int beat = Math.round(20f - 10f * charge);
        if (hold.ticks - hold.lastBeat >= beat) {
            hold.lastBeat = hold.ticks;
            floorSound(level, player.position(), false, 0.45f + 0.35f * charge, 0.5f);
        }

        // The cracks follow the feet, and are re-asserted periodically while held.
        if (hold.ticks % CRACK_EVERY == 0 || !player.blockPosition().equals(hold.crackFeet)) {
            refreshCracks(level, player, hold);
        }
    }

    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        Hold hold = holds.get(player.getUUID());
        // Without a hold, and for zero or negative amounts, the damage is returned untouched.
        if (hold == null || amount <= 0) {
            return amount;
        }
        // Damage that bypasses invulnerability passes through at full strength and never charges
        // the store.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        float reduced = amount * (1f - DAMAGE_REDUCTION);
        float charged;
        // Inside the iframe window only the part above what this blow already dealt counts.
        if (player.invulnerableTime > FRESH_HIT_IFRAMES && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            charged = Math.max(0f, reduced - hold.lastReduced);
            hold.lastReduced = Math.max(hold.lastReduced, reduced);
        } else {
            charged = reduced; // fresh blow — counts in full
            hold.lastReduced = reduced;
        }
        // Only hits that actually land, and only from threats, charge the store
        // (pre-mitigation amount).
        if (charged > 0f && Foes.threat(source, player)) {
            // The store keeps the pre-mitigation amount, so the 60% cut does not shrink the
            // charge. For example, a 10-damage blow returns 4, charges 4, and adds 10 to the
            // store.
            hold.stored += charged / (1f - DAMAGE_REDUCTION);
            hold.hits++;
            absorb(player.level(), player, hold, source);
        }
        return reduced;
    }

    /** Guard feedback: a crack stub on the attacker's side, the charge visual's hit flare,
     *  floor grit and thrown chips facing the attacker, and the absorb sounds. */
    private static void absorb(ServerLevel level, ServerPlayer player, Hold hold, DamageSource source) {
        Vec3 feet = player.position();
        Vec3 toward = attackerSide(level, player, source);
        Vec3 patch = feet.add(toward.scale(1.2));

        // The stub: a plus-shaped patch of cells around the contact point.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // This skips the diagonals, leaving five cells in a plus.
                if (Math.abs(dx) + Math.abs(dz) > 1) {
                    continue;
                }
                BlockPos pos = BlockCracks.floorTop(level, patch.x + dx, feet.y, patch.z + dz);
                if (pos != null) {
                    // Each absorbed hit adds 2 to the cell, capped at 6, so repeated hits give 2,
                    // 4, 6.
                    hold.bump.merge(pos.asLong(), HIT_CRACK_BUMP, (a, b) -> Math.min(6, a + b));
                }
            }
        }
        // The cracks and store visual update on every absorbed hit. Only the flare, particles and
        // sounds below are throttled.
        refreshCracks(level, player, hold);
        DenseVisual now = DenseVisual.of(player);
        DenseVisual.set(player, now.withStore(hold.charge(), hold.stored, now.low()));

        // Throttle the effects so a flurry of hits does not spam them.
        if (hold.lastHitFx >= 0 && hold.ticks - hold.lastHitFx < HIT_FX_EVERY) {
            return;
        }
        hold.lastHitFx = hold.ticks;
        DenseVisual.set(player, DenseVisual.of(player).hit());
        float charge = hold.charge();
        // Grit + thrown chips: the pieces fly away from the player, toward the attacker's side.
        Fx.Floor floor = Fx.floorUnder(level, patch.x, feet.y + 0.5, patch.z, 3);
        if (floor != null) {
            Vec3 at = new Vec3(patch.x, floor.topY() + 0.05, patch.z);
            Fx.blockSpall(level, at, floor.state(), 8);
            int chips = 1 + level.random.nextInt(2);
            for (int i = 0; i < chips; i++) {
                double spread = (level.random.nextDouble() - 0.5) * 0.12;
                // The chips move 0.12 outward along toward, with a small sideways spread on the
                // perpendicular (−z, x).
                Vec3 vel = new Vec3(
                        toward.x * 0.12 - toward.z * spread,
                        0.28 + level.random.nextDouble() * 0.1,
                        toward.z * 0.12 + toward.x * spread);
                Vfx.blockThrown(level, at.add(0, 0.15, 0), floor.state(), 0.25, 0.25, 0.25,
                        30, level.random.nextFloat() * 360f, vel, floor.topY() + 0.125, 20f);
            }
        }
        Fx.sound(level, feet, AwakenedSounds.DENSE_ABSORB.get(), SoundSource.PLAYERS,
                0.9f, 0.9f + 0.25f * charge);
        floorSound(level, feet, true, 0.6f, 0.6f);
    }

    /** Horizontal unit vector from the player toward the attacker (random if unknown). */
    private static Vec3 attackerSide(ServerLevel level, ServerPlayer player, DamageSource source) {
        Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        Vec3 d = from != null ? from.position().subtract(player.position()) : Vec3.ZERO;
        d = new Vec3(d.x, 0, d.z);
        // With no attacker, or one standing on the player's horizontal position, a random
        // horizontal direction is used.
        if (d.lengthSqr() < 1.0e-4) {
            double a = level.random.nextDouble() * Math.PI * 2;
            return new Vec3(Math.cos(a), 0, Math.sin(a));
        }
        return d.normalize();
    }

    /** Turn hostiles within {@link #TAUNT_RADIUS} toward the player; the first
     *  {@link #TAUNT_FEEDBACK_MAX} get grit and a scrape. */
    private static void taunt(ServerLevel level, ServerPlayer player) {
        List<Mob> turned = Taunt.turn(player, TAUNT_RADIUS);

        // Only the first three mobs in Taunt.turn's order get grit and a scrape. All of them are
        // still turned.
        for (int i = 0; i < turned.size() && i < TAUNT_FEEDBACK_MAX; i++) {
            Mob mob = turned.get(i);
            Vec3 at = mob.position();
            Vec3 dir = player.position().subtract(at);
            dir = new Vec3(dir.x, 0, dir.z);
            // A mob at the player's horizontal position gets no feedback, since there is no
            // direction to draw.
            if (dir.lengthSqr() < 1.0e-4) continue;
            dir = dir.normalize();
            // Grit moving from the mob toward the player, in its floor's own block.
            Fx.Floor floor = Fx.floorUnder(level, at.x, at.y + 0.5, at.z, 3);
            if (floor != null) {
                var grit = new BlockParticleOption(ParticleTypes.BLOCK, floor.state());
                for (int k = 0; k < 3; k++) {
                    Vec3 p = at.add(dir.scale(0.35 * k));
                    level.sendParticles(grit, p.x, floor.topY() + 0.05, p.z, 0, dir.x, 0.05, dir.z, 0.25);
                }
                Fx.sound(level, at, floor.state().getSoundType().getStepSound(), SoundSource.HOSTILE, 0.4f, 0.6f);
            }
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        release(player);
    }

    private void release(ServerPlayer player) {
        // Removing the hold first makes a second call a no-op. Release can arrive from both
        // serverTick (stamina out) and onRelease.
        Hold hold = holds.remove(player.getUUID());
        if (hold == null) {
            return;
        }
        // The stance modifiers, the loop sound and the charge visual end before the rebound plays.
        endHold(player);
        rebound(player, hold);
        // Held through real hits down to low health → SURVIVAL mastery.
        if (hold.hits > 0 && player.isAlive() && player.getHealth() <= CLUTCH_HEALTH) {
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
    }

    /**
     * The rebound: knock + crush hostiles within the charge-scaled radius, and heave the
     * floor in rings. An empty store (no hits absorbed) fires a minimal pulse instead.
     */
    private void rebound(ServerPlayer player, Hold hold) {
        var level = player.level();
        Vec3 feet = player.position();
        Vec3 center = feet.add(0, player.getBbHeight() * 0.5, 0);
        // The puff is chosen by hit count, not store size. A hit always adds a positive store, so
        // hits > 0 implies stored > 0.
        boolean empty = hold.hits == 0;
        double s = hold.stored;
        double radius = empty ? PULSE_RADIUS : releaseRadius(hold.stored);
        // For example, a store of 20 gives 4 + 20 × 0.75 = 19 before mastery scaling. The cap of
        // 30 is reached at a store of about 34.7.
        float damage = empty ? 0f : MasteryScaling.scaledDamage(
                Math.min(DAMAGE_MAX, DAMAGE_BASE + (float) s * DAMAGE_PER), player, balanceKey());
        // A store of 20 gives knock 0.9 + 0.7 = 1.6 and lift 0.35 + 0.16 = 0.51. They cap at
        // stores of about 42.9 and 43.75.
        double knock = empty ? PULSE_KNOCK : Math.min(KNOCK_MAX, KNOCK_BASE + s * KNOCK_PER);
        double lift = empty ? PULSE_LIFT : Math.min(LIFT_MAX, LIFT_BASE + s * LIFT_PER);

        // Only hostiles are crushed and shoved.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                e -> e != player && !e.isPassengerOfSameVehicle(player) && e.isAlive()
                        && e.distanceToSqr(center) <= radius * radius);
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity target : Harm.hostilesOnly(player, near)) {
            // Outer-rim power falloff — full at the core, `EDGE_FALLOFF` less at the edge.
            double t = Math.sqrt(target.distanceToSqr(center)) / radius; // 0 core → 1 edge
            double scale = 1.0 - EDGE_FALLOFF * t;
            // Only a successful crush counts toward HIT mastery. The shove still applies to every
            // hostile, including in the empty puff where damage is 0.
            if (damage > 0f
                    && GravitySupport.crush(level, player, target, (float) (damage * scale))) {
                hit.add(target);
            }
            GravitySupport.shove(target, center, knock * scale, lift * scale);
        }

        if (!hit.isEmpty()) {
            MasterySystem.award(player, MasteryReason.HIT, hit);
        }

        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, "dense_release");

        if (empty) {
            // The minimal puff: no heave, just the tight ring, the grit and the floor sound.
            BlockCracks.clear(cracksOwner(player));
            Vfx.ring(level, feet.add(0, 0.05, 0), radius, 0xFFE2C4, 8);
            Fx.groundImpact(level, feet, 0.8, false);
            floorSound(level, feet, false, 0.9f, 1.2f);
            Fx.sound(level, feet, AwakenedSounds.DENSE_PUFF.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
            return;
        }

        float charge = hold.charge();
        // Radius 3 gives 4.5, clamped to 6 ticks. Radius 10 gives 15, clamped to 14.
        int travel = (int) Mth.clamp(radius * 1.5, 6, 14); // ring-sweep ticks to the rim

        // The held cracks deepen one stage and fade as the wave reaches each cell.
        for (Map.Entry<Long, Integer> e : hold.cracks.entrySet()) {
            BlockPos pos = BlockPos.of(e.getKey());
            double d = Math.sqrt(sqrHoriz(Vec3.atCenterOf(pos), feet));
            // Each held crack waits in proportion to its distance, so it fades as the ring reaches
            // it.
            int delay = (int) Math.round(Mth.clamp(d / radius, 0, 1) * travel);
            BlockCracks.crack(level, cracksOwner(player), pos,
                    Math.min(9, e.getValue() + 1), BlockCracks.Timing.holdThenFade(delay, 0));
        }
        // The held cells now belong to the timed fade, so they are dropped from the tracked set.
        hold.cracks.clear();

        heaveFront(level, feet, radius, travel, charge);

        Fx.groundShockwave(level, feet.add(0, 0.05, 0), 0.8, radius, travel,
                Shockwaves.Style.DEFAULT.noGlowRing().silent().noShake());

        Vfx.ring(level, feet.add(0, 0.5, 0), radius, 0xFFE2C4, travel);

        // The boom: louder and deeper with charge; the rumble joins above RUMBLE_FROM.
        Fx.groundImpact(level, feet, 1.2 + 1.5 * charge, false);
        Fx.sound(level, feet, AwakenedSounds.DENSE_RELEASE.get(), SoundSource.PLAYERS,
                0.55f + 0.45f * charge, 1.15f - 0.25f * charge);
        // The rumble joins when the charge is above 0.25, which means a store above 10.
        if (charge > RUMBLE_FROM) {
            Fx.sound(level, feet, AwakenedSounds.DENSE_RUMBLE.get(), SoundSource.PLAYERS, charge,
                    1.05f - 0.15f * charge);
        }
        floorSound(level, feet, true, 0.8f, 0.5f);
        // The shake reaches 6 blocks past the ring and lasts 6 to 14 ticks with charge.
        Fx.screenShake(level, center, radius + 6, 6 + Math.round(8f * charge), 0xFF8A3D, true, true);
    }

    /**
     * The travelling heave: floor cells on concentric rings around the caster lift as
     * plates, each delayed by its distance so the rise reads as an expanding wave.
     */
    private static void heaveFront(ServerLevel level, Vec3 feet, double radius, int travel, float charge) {
        List<double[]> cells = new ArrayList<>(); // x, z, distance from caster
        int reach = (int) Math.ceil(radius);
        int cx = Mth.floor(feet.x), cz = Mth.floor(feet.z);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double x = cx + dx + .5, z = cz + dz + .5;
                double d = Math.sqrt((x - feet.x) * (x - feet.x) + (z - feet.z) * (z - feet.z));
                // Cells closer than one block to the caster never heave.
                if (d < 1.0 || d > radius + 0.3) {
                    continue;
                }
                // Snap to the nearest ring contour and keep only cells within half a block
                // of it — concentric bands of blocks lifting together.
                double ring = Math.round(d / HEAVE_RING_STEP) * HEAVE_RING_STEP;
                if (ring < 1.5 || Math.abs(d - ring) > 0.5) {
                    continue;
                }
                cells.add(new double[]{x, z, d});
            }
        }
        // Cost cap — evenly thin the cells down to HEAVE_MAX.
        if (cells.size() > HEAVE_MAX) {
            List<double[]> kept = new ArrayList<>();
            double stride = cells.size() / (double) HEAVE_MAX;
            for (double i = 0; i < cells.size() && kept.size() < HEAVE_MAX; i += stride) {
                kept.add(cells.get((int) i));
            }
            cells = kept;
        }
        for (double[] c : cells) {
            BlockPos pos = BlockCracks.floorTop(level, c[0], feet.y, c[1]); // heaves the surface
            if (pos == null) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            double d = c[2];
            double ox = c[0] - feet.x, oz = c[1] - feet.z;
            boolean alongX = Math.abs(ox) >= Math.abs(oz);
            // Plates face along their dominant axis and tilt away from the caster; nearer
            // cells and higher charge lift higher.
            float yaw = alongX ? 0f : 90f;
            float side = (float) Math.signum(alongX ? ox : oz);
            // The tilt is 15–25 degrees, signed by which side of the caster the cell lies on.
            float tilt = (15f + level.random.nextFloat() * 10f) * side * (alongX ? -1f : 1f);
            // At full charge a plate near the caster rises about 0.7, and one at the rim about 0.7
            // × 0.65 ≈ 0.46.
            double rise = (0.25 + 0.45 * charge) * (1.0 - 0.35 * d / radius);
            int delay = (int) Math.round(Mth.clamp(d / radius, 0, 1) * travel);
            // The plate's top sits on the block's top face, lowered by HEAVE_SEAT.
            Vec3 bottom = new Vec3(c[0], pos.getY() + 1 - HEAVE_THICK - HEAVE_SEAT, c[1]);
            Vfx.blockHeave(level, bottom, state, HEAVE_PLATE, HEAVE_THICK, HEAVE_PLATE,
                    HEAVE_LIFE, yaw, rise, tilt, delay, 0xFF8A3D, 0.4f);
        }
    }

    private static Object cracksOwner(ServerPlayer player) {
        return BlockCracks.owner(player, "dense_hold");
    }

    /**
     * Rewrite the held crack field around the player's feet: a deep core, a ring at the
     * release radius, and seeded radial spokes between, all scaled by the charge; absorbed-hit
     * bumps deepen cells already in the field. Only changed cells are re-sent, and cells no
     * longer wanted are cleared.
     */
    private static void refreshCracks(ServerLevel level, ServerPlayer player, Hold hold) {
        Object owner = cracksOwner(player);
        Vec3 feet = player.position();
        hold.crackFeet = player.blockPosition();

        Map<Long, Integer> want = new HashMap<>();
        // Before any absorbed hit, the field is one stage-3 mark under the feet, regardless of
        // store.
        if (hold.hits == 0) {
            // Nothing absorbed yet: a single mark under the feet.
            BlockPos under = BlockCracks.floorTop(level, feet.x, feet.y, feet.z);
            if (under != null) {
                want.put(under.asLong(), 3);
            }
        } else {
            float charge = hold.charge();
            double radius = releaseRadius(hold.stored);
            // The core grows from 1.2 to 2.5 blocks. The centre stage runs 4..9 and the edge stage
            // 1..3 as the charge goes 0..1.
            double core = 1.2 + 1.3 * charge;
            int centreStage = Math.round(4f + 5f * charge);
            int edgeStage = Math.round(1f + 2f * charge);
            int reach = (int) Math.ceil(radius);
            int cx = Mth.floor(feet.x), cz = Mth.floor(feet.z);
            List<double[]> picks = new ArrayList<>(); // x, z, distance, priority
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double x = cx + dx + .5, z = cz + dz + .5;
                    double ox = x - feet.x, oz = z - feet.z;
                    double d = Math.sqrt(ox * ox + oz * oz);
                    if (d > radius + 0.35) {
                        continue;
                    }
                    // 0 = core, 1 = rim ring, 2 = spoke
                    int priority;
                    if (d <= core) {
                        priority = 0;
                    } else if (d >= radius - 0.65) {
                        priority = 1;
                    } else if (onSpoke(hold.seed, ox, oz, d)) {
                        priority = 2;
                    } else {
                        continue;
                    }
                    picks.add(new double[]{x, z, d, priority});
                }
            }
            // Fill the budget by priority, nearest first.
            picks.sort((a, b) -> a[3] != b[3] ? Double.compare(a[3], b[3]) : Double.compare(a[2], b[2]));
            for (double[] p : picks) {
                // The budget counts distinct floor cells. Picks that resolve to the same floor
                // block overwrite each other.
                if (want.size() >= CRACK_MAX) {
                    break;
                }
                BlockPos pos = BlockCracks.floorTop(level, p[0], feet.y, p[1]);
                if (pos == null) {
                    continue;
                }
                double u = Mth.clamp(p[2] / radius, 0.0, 1.0);
                // At full charge (centre 9, edge 3), u = 0.5 gives 3 + 6 × 0.5^1.4 ≈ 5.3, which
                // rounds to 5.
                int stage = (int) Math.round(edgeStage + (centreStage - edgeStage) * Math.pow(1.0 - u, 1.4));
                // Rim cells are kept at least two stages above the edge stage, so the ring stays
                // visible.
                if (p[3] == 1.0) {
                    stage = Math.max(stage, edgeStage + 2);
                }
                want.put(pos.asLong(), stage);
            }
        }
        // Bumps only deepen cells the field already wants. A bump outside the current field shows
        // nothing. The result is capped at stage 9.
        for (Map.Entry<Long, Integer> b : hold.bump.entrySet()) {
            want.computeIfPresent(b.getKey(), (k, base) -> Math.min(9, base + b.getValue()));
        }
        Map<Long, Integer> shown = new HashMap<>();
        for (Map.Entry<Long, Integer> e : want.entrySet()) {
            Integer had = hold.cracks.get(e.getKey());
            // Unchanged cells are not re-sent. A cell whose crack call fails stays out of shown,
            // so an earlier mark there is cleared and the next refresh tries again.
            if (!e.getValue().equals(had) && !BlockCracks.crack(level, owner, BlockPos.of(e.getKey()),
                    e.getValue(), BlockCracks.Timing.STEADY)) {
                continue;
            }
            shown.put(e.getKey(), e.getValue());
        }
        // Cells that dropped out of the field are cleared individually. Other cracks under the
        // same owner are left alone.
        for (Long gone : hold.cracks.keySet()) {
            if (!shown.containsKey(gone)) {
                BlockCracks.clear(level, owner, BlockPos.of(gone));
            }
        }
        hold.cracks.clear();
        hold.cracks.putAll(shown);
    }

    /** Whether an offset lies on one of the hold's seeded, slightly wavy radial spokes. */
    private static boolean onSpoke(long seed, double ox, double oz, double d) {
        double a = Math.atan2(oz, ox);
        for (int i = 0; i < CRACK_SPOKES; i++) {
            // Spokes sit 60 degrees apart, each jittered by up to ±0.4 rad from the seed and
            // waving ±0.12 rad with distance.
            double spoke = Math.PI * 2 * i / CRACK_SPOKES + (hash(seed, i) - 0.5) * 0.8;
            spoke += Math.sin(d * 0.9 + i * 1.7) * 0.12;
            double diff = Mth.wrapDegrees(Math.toDegrees(a - spoke));
            double across = Math.abs(Math.sin(Math.toRadians(diff))) * d;
            // |diff| < 90 keeps the spoke's own ray and not its opposite. across is the
            // perpendicular distance in blocks.
            if (Math.abs(diff) < 90.0 && across < 0.55) {
                return true;
            }
        }
        return false;
    }

    /** Deterministic hash of (seed, i) to [0, 1). */
    private static double hash(long seed, int i) {
        long h = seed * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The top 53 bits are scaled into [0, 1). The same seed and i always give the same value.
        return (h >>> 11) * 1.1102230246251565e-16;
    }

    private static double sqrHoriz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Play the floor block's own break or step sound at a position. */
    private static void floorSound(ServerLevel level, Vec3 at, boolean breakSound, float volume, float pitch) {
        // Probing just below the position finds the block the player stands on.
        Fx.Floor floor = Fx.floorUnder(level, at.x, at.y - 0.01, at.z, 3);
        if (floor == null) {
            return;
        }
        SoundType type = floor.state().getSoundType();
        Fx.sound(level, at, breakSound ? type.getBreakSound() : type.getStepSound(), SoundSource.PLAYERS, volume, pitch);
    }

    private static void applyStance(ServerPlayer player) {
        // The same identifiers are written each time, and endHold writes zeros to them to undo the
        // stance.
        Attrs.set(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, 1.0, AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION_KB_ID, 1.0,
                AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL with −0.65 and −0.55 leaves 35% speed and 45% jump strength.
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, SPEED_MOD, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Attrs.set(player, Attributes.JUMP_STRENGTH, JUMP_ID, JUMP_MOD, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void endHold(ServerPlayer player) {
        Attrs.set(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, 0.0, AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION_KB_ID, 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Attrs.set(player, Attributes.JUMP_STRENGTH, JUMP_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        LoopSound.stop(player, HUM_KEY);
        DenseVisual.set(player, DenseVisual.NONE);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The animation is stopped only when a hold existed. The attribute reset and the crack
        // clear always run.
        if (holds.remove(player.getUUID()) != null) {
            PowerService.stopAnimation(player);
        }
        endHold(player);
        BlockCracks.clear(cracksOwner(player));
        super.clearPlayer(player);
    }
}
