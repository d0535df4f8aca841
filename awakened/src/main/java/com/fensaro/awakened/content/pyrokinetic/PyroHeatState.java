package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.caster.Caster;
import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.PyroVisual;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pyrokinetic's heat resource — a 0..1 meter stored as a caster variable. Abilities raise it;
 * it decays after a short grace period (faster in water), grants a fire-damage bonus, and past
 * the mastery-based cap it burns the caster (overdrive).
 *
 * The level is mirrored to a {@link PyroVisual} attachment on the caster's body, and the owner's
 * data is re-synced at a throttled rate while it changes.
 */
public final class PyroHeatState {
    /**
     * Caster-variable key for the stored heat; renaming it leaves existing stored heat unread.
     */
    private static final String KEY = "heat";

    // Per-action fills, as fractions of the full 0..1 bar.
    public static final float GAIN_FIREBALL = 0.08f;
    /**
     * At 20 ticks/s this is 0.06 per second of beam, so an empty bar fills after about 333 ticks
     * of beam alone.
     */
    public static final float GAIN_BEAM_PER_TICK = 0.003f;
    public static final float GAIN_BARRAGE_SHOT = 0.02f;
    /** One-shot fill when Fire Jets are tapped. */
    public static final float GAIN_JET_TAP = 0.02f;
    /** Sustained trickle while the jets hold. */
    public static final float GAIN_JET_PER_TICK = 0.004f;
    /** Heat a Backdraft adds (with a floor, see {@link #gainBackdraft}). */
    public static final float GAIN_BACKDRAFT = 0.30f;

    /** Ticks after the last gain before the meter starts bleeding off (1.5s). */
    private static final int DECAY_DELAY_TICKS = 30;
    /** Per-tick decay once it starts (~0.06/s). */
    private static final float DECAY_PER_TICK = 0.003f;
    /** Decay multiplier for the part of the heat above the cap. */
    private static final float OVERDRIVE_DECAY_FACTOR = 3.0f;
    /** Decay multiplier while the wielder is in water. */
    private static final float WATER_DECAY_FACTOR = 4.0f;
    /** Tick interval for the in-water fizzle sound and steam. */
    private static final int QUENCH_SOUND_INTERVAL = 12;
    /** Extra steam puffs at full heat — scales down with lower heat. */
    private static final int QUENCH_STEAM_MAX = 6;

    /** The fire-damage bonus the meter grants at 100% heat — see {@link #heatDamageBonus}. */
    public static final float HEAT_DAMAGE_BONUS_MAX = 0.3f;
    /** Overdrive ceiling at mastery level 0, and the extra ceiling each level adds. */
    public static final float CAP_BASE = 0.30f;
    /**
     * cap(level) = 0.30 + 0.08 × level. Level 5 gives 0.70; level 9 gives 1.02, clamped to 1.0, so
     * no overdrive is possible from level 9 on.
     */
    public static final float CAP_PER_LEVEL = 0.08f;
    /**
     * Overdrive burn rate in HP/s, ramped across the span above the ceiling: MIN just past the
     * ceiling, MAX at full heat.
     */
    public static final float OVERDRIVE_BURN_MIN = 1.0f;
    /**
     * Example: cap 0.7 and heat 0.85 gives overdrive 0.5, so the burn is 2.0 HP/s.
     */
    public static final float OVERDRIVE_BURN_MAX = 3.0f;
    /**
     * The per-second amount is dealt once per 20 ticks, which is one second at 20 ticks/s.
     */
    private static final int BURN_INTERVAL = 20;
    private static final int BURN_SOUND_INTERVAL = 40;
    /** Ticks between owner-data syncs while the heat changes (reaching zero syncs at once) — at
     *  most one sync every half-second per caster. */
    private static final int SYNC_INTERVAL = 10;

    /**
     * This damage type must exist in the damage-type registry; burn() looks it up with getOrThrow.
     */
    private static final ResourceKey<DamageType> OVERDRIVE_TYPE = ResourceKey.create(Registries.DAMAGE_TYPE, AwId.of("overdrive"));

    /** Last gain tick per caster body (session-only is fine: decay just starts immediately). */
    private static final Map<UUID, Long> LAST_GAIN = new ConcurrentHashMap<>();
    /** The heat last shipped in the caster's owner data, per body — the sync throttle's memory. */
    private static final Map<UUID, Float> SYNCED = new ConcurrentHashMap<>();

    private PyroHeatState() {}

    // --- queries / casters --------------------------------------------------------------------

    public static float heat(PowerData data) {
        // The stored value is clamped on read, so an out-of-range variable still reads as 0..1.
        return Mth.clamp(data.var(KEY, 0f), 0f, 1f);
    }

    public static float heat(Caster caster) {
        return Mth.clamp(caster.var(KEY, 0f), 0f, 1f);
    }

    /** The heat mirrored on the entity's visual attachment (0..1). */
    public static float visualHeat(Entity entity) {
        return entity.getData(AwakenedAttachments.PYRO_VISUAL).heat01();
    }

    public static float cap(int masteryLevel) {
        // A negative mastery level clamps the cap at 0 rather than going below it.
        return Mth.clamp(CAP_BASE + CAP_PER_LEVEL * masteryLevel, 0f, 1f);
    }

    /**
     * How far past the overdrive ceiling a given heat sits, normalized: 0 at/below the ceiling and
     * 1 at full heat, rising linearly across the span above it. The shared curve the overdrive burn
     * and the resource bar's over-band both ride, so the band's reach tracks the burn's climb.
     */
    public static float overdrive(float heat01, float cap) {
        // The 0.01 floor avoids dividing by zero when cap is 1. Heat can't exceed that cap, so the
        // result is then 0.
        return Mth.clamp((heat01 - cap) / Math.max(0.01f, 1f - cap), 0f, 1f);
    }

    /** How fast heat this high cooks the caster, in HP/s — 0 at or under the ceiling, ramping
     *  {@link #OVERDRIVE_BURN_MIN}→{@link #OVERDRIVE_BURN_MAX} across the span above it. */
    public static float overdriveBurnPerSecond(float heat01, int masteryLevel) {
        float cap = cap(masteryLevel);
        if (heat01 <= cap) {
            return 0f;
        }
        return Mth.lerp(overdrive(heat01, cap), OVERDRIVE_BURN_MIN, OVERDRIVE_BURN_MAX);
    }

    /** The fire-damage bonus the caster's current heat grants — 0 while cold, up to
     *  {@link #HEAT_DAMAGE_BONUS_MAX} at 100%. */
    public static float heatDamageBonus(Caster caster) {
        return heatDamageBonus(heat(caster));
    }

    /** The heat-to-bonus function: linear in heat, clamped to 0..1. */
    public static float heatDamageBonus(float heat01) {
        float h = Mth.clamp(heat01, 0f, 1f);
        return HEAT_DAMAGE_BONUS_MAX * h;
    }

    // --- gains ------------------------------------------------------------------------------------

    public static void gainFireball(Caster caster) {
        gain(caster, GAIN_FIREBALL);
    }

    public static void gainBeamTick(Caster caster) {
        gain(caster, GAIN_BEAM_PER_TICK);
    }

    public static void gainBarrageShot(Caster caster) {
        gain(caster, GAIN_BARRAGE_SHOT);
    }

    public static void gainJetTap(Caster caster) {
        gain(caster, GAIN_JET_TAP);
    }

    public static void gainJetTick(Caster caster) {
        gain(caster, GAIN_JET_PER_TICK);
    }

    /**
     * A Backdraft raises heat by {@link #GAIN_BACKDRAFT}, but to at least 0.7, and syncs the
     * owner's data right away.
     */
    public static void gainBackdraft(Caster caster) {
        float heat = heat(caster);
        // Example floor: heat 0.2 becomes 0.7, 0.6 becomes 0.9, and 0.8 becomes 1.0 once raise()
        // caps it.
        raise(caster, Math.max(heat + GAIN_BACKDRAFT, 0.7f));
        // Reads the heat back after the write so the sync ships the clamped, stored value.
        syncOwner(caster, heat(caster));
    }

    private static void gain(Caster caster, float amount) {
        raise(caster, heat(caster) + amount);
    }

    /** The shared gain edge: stamp the decay grace and store the capped level. */
    private static void raise(Caster caster, float heat01) {
        // The grace stamp refreshes on every gain, even when the meter is already full.
        LAST_GAIN.put(caster.body().getUUID(), caster.level().getGameTime());
        setQuiet(caster, Math.min(heat01, 1f));
    }

    // --- server tick --------------------------------------------------------------------------

    public static void tick(Caster caster) {
        LivingEntity body = caster.body();
        UUID id = body.getUUID();
        float heat = heat(caster);
        if (heat > 0f) {
            float cap = cap(caster.masteryLevel());
            // The burn this tick uses the heat the tick started with, sampled before decay.
            float atTickStart = heat;
            boolean over = heat > cap;
            boolean wet = body.isInWater();
            // Decay waits for the grace window after the last gain; being in water skips it.
            Long last = LAST_GAIN.get(id);
            // A missing stamp (fresh session, after forget, or after reaching zero) lets decay
            // start at once.
            boolean cooling = wet || last == null || caster.level().getGameTime() - last >= DECAY_DELAY_TICKS;
            if (cooling) {
                float rate = DECAY_PER_TICK * (wet ? WATER_DECAY_FACTOR : 1f);
                if (heat > cap) {
                    // The part above the cap vents OVERDRIVE_DECAY_FACTOR times faster; once it's
                    // gone, the rest of this tick's step continues at the normal rate below the cap.
                    float fast = rate * OVERDRIVE_DECAY_FACTOR;
                    float overshoot = heat - cap;
                    if (overshoot >= fast) {
                        heat -= fast;
                    } else {
                        // Example: cap 0.5, rate 0.003, fast 0.009, heat 0.505. The 0.005
                        // overshoot is used up, and the leftover 0.004 is divided by 3, landing at
                        // about 0.49867.
                        heat = cap - (fast - overshoot) / OVERDRIVE_DECAY_FACTOR;
                    }
                    // Keeps heat non-negative should the cap itself sit near zero.
                    heat = Math.max(0f, heat);
                } else {
                    heat = Math.max(0f, heat - rate);
                }
                setQuiet(caster, heat);
                // Skipped on the tick heat reaches zero, so no fizzle plays once the meter is
                // empty.
                if (wet && heat > 0f && body.tickCount % QUENCH_SOUND_INTERVAL == 0) {
                    // Fizzle and steam while heat boils off in water.
                    PyroFlames.sound(caster, body.position(), SoundEvents.FIRE_EXTINGUISH,
                            0.35f, 1.2f, FlameTone.of(caster));
                    // At heat 1.0 this gives 8 cloud and 4 smoke puffs; at heat 0.5, 5 and 2.
                    int puffs = 2 + Math.round(heat * QUENCH_STEAM_MAX);
                    Vec3 chest = body.position().add(0, body.getBbHeight() * 0.5, 0);
                    Fx.burst(caster.level(), ParticleTypes.CLOUD, chest, puffs, body.getBbWidth() * 0.5, 0.02);
                    Fx.burst(caster.level(), ParticleTypes.SMOKE, chest, Math.max(1, puffs / 2),
                            body.getBbWidth() * 0.45, 0.01);
                }
                // Drops the grace entry so an empty meter leaves nothing behind in the map.
                if (heat == 0f) {
                    LAST_GAIN.remove(id);
                }
            }
            // "over" was sampled before decay, so the tick that vents below the cap still burns,
            // at the start-of-tick heat.
            if (over) {
                burn(caster, Mth.lerp(overdrive(atTickStart, cap),
                        OVERDRIVE_BURN_MIN, OVERDRIVE_BURN_MAX));
            }
            // Only reached when heat was above zero at tick start; a tick that empties the meter
            // syncs immediately.
            maybeSyncOwner(caster, heat);
        }
        // Runs even at zero heat, so a visual left out of step with the stored heat is corrected.
        pushVisual(body, heat);
    }

    /** Overdrive self-damage: {@code perSecond} dealt once every {@link #BURN_INTERVAL} ticks, with
     *  a burn sound every {@link #BURN_SOUND_INTERVAL} ticks. */
    private static void burn(Caster caster, float perSecond) {
        LivingEntity body = caster.body();
        if (body.tickCount % BURN_INTERVAL == 0) {
            // Looked up on each burn; this throws if the overdrive type is absent from the
            // registry.
            Holder<DamageType> type = caster.level().registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(OVERDRIVE_TYPE);
            Dmg.hurtRapid(body, caster.level(), new DamageSource(type), perSecond);
        }
        if (body.tickCount % BURN_SOUND_INTERVAL == 0) {
            PyroFlames.sound(caster, body.position(), SoundEvents.GENERIC_BURN, 0.35f, 1.0f, FlameTone.of(caster));
        }
    }

    // --- writes ---------------------------------------------------------------------------------------

    /** Sets the heat level and syncs the owner's data. */
    public static void set(ServerPlayer player, float heat01) {
        set(PlayerCaster.of(player), heat01);
    }

    public static void set(Caster caster, float heat01) {
        setQuiet(caster, heat01);
        syncOwner(caster, heat(caster));
    }

    private static void setQuiet(Caster caster, float heat01) {
        float clamped = Mth.clamp(heat01, 0f, 1f);
        caster.setVar(KEY, clamped);
        pushVisual(caster.body(), clamped);
    }

    /** Writes the visual attachment only when the quantized level differs from the one showing. */
    private static void pushVisual(LivingEntity body, float heat01) {
        PyroVisual desired = PyroVisual.of(heat01);
        // Compares quantized bytes, so heat changes too small to show cause no attachment write.
        if (body.getData(AwakenedAttachments.PYRO_VISUAL).heatByte() != desired.heatByte()) {
            body.setData(AwakenedAttachments.PYRO_VISUAL, desired);
        }
    }

    private static void maybeSyncOwner(Caster caster, float heat) {
        // A missing entry reads as 0, matching syncOwner(), which removes the entry when it ships
        // zero.
        float last = SYNCED.getOrDefault(caster.body().getUUID(), 0f);
        if (heat == last) {
            return;
        }
        // Reaching zero syncs at once; other changes ride the SYNC_INTERVAL throttle.
        if (heat == 0f || caster.body().tickCount % SYNC_INTERVAL == 0) {
            syncOwner(caster, heat);
        }
    }

    private static void syncOwner(Caster caster, float heat) {
        if (heat == 0f) {
            SYNCED.remove(caster.body().getUUID());
        } else {
            SYNCED.put(caster.body().getUUID(), heat);
        }
        caster.syncOwner();
    }

    private static void forget(UUID id) {
        LAST_GAIN.remove(id);
        SYNCED.remove(id);
    }

    // --- lifecycle hooks (PyrokineticPower routes here) --------------------------------------

    public static void onLogin(ServerPlayer player) {
        // Clears any trackers left from an earlier session under the same UUID.
        forget(player.getUUID());
    }

    public static void onLogout(ServerPlayer player) {
        forget(player.getUUID());
    }

    public static void onDeath(ServerPlayer player) {
        // Trackers go first; with SYNCED cleared, the next nonzero heat counts as a change to
        // sync.
        forget(player.getUUID());
        // Zeroes the stored heat and the body's visual, without an owner sync.
        setQuiet(PlayerCaster.of(player), 0f);
    }

    /** Drops the session trackers (decay grace, sync throttle) for the caster's body; the heat
     *  value itself stays. */
    public static void forget(Caster caster) {
        forget(caster.body().getUUID());
    }

    /**
     * Another power replaced pyrokinetic on this body: drop the trackers and clear the heat
     * visual if it still shows any.
     */
    public static void onReplaced(ServerPlayer player) {
        forget(player.getUUID());
        // Writes the cold visual only when some heat still shows, avoiding a redundant attachment
        // write.
        if (player.getData(AwakenedAttachments.PYRO_VISUAL).heatByte() != 0) {
            player.setData(AwakenedAttachments.PYRO_VISUAL, PyroVisual.COLD);
        }
    }
}
