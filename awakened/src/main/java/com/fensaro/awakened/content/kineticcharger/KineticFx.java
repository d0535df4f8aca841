/*
 * Drives the server-side particles, limb glow and sounds of the kinetic charger's abilities: a
 * thrown charge, a two-palm recoil blast, a forward strike with staggered shockwave rings and a
 * ground rupture, plus the release-level aura, stomp stockpiling and landings. Ability code calls
 * a start or windup hook, then per-tick pour hooks with a tick count and a 0..1 fill, then one
 * release hook that spawns the finished effect. Body points such as palm, fist and sole are
 * recomputed on each call from the player's eye position and rotation. Two per-player maps hold
 * walked distance and the hold's sound clock; holdEnd and forget clear them. Glow set through the
 * limb helper never falls below a floor taken from the release level.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxBolt;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.content.vfx.VoxelSprites;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.glow.GlowState;
import com.fensaro.awakened.core.glow.Limb;
import com.fensaro.awakened.core.glow.LimbGlow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor blocks instances, and the only mutable state is the
 * arrays inside the two concurrent maps keyed by player UUID.
 */
public final class KineticFx {
    /**
     * Given as the second color of most effects here and as the color of every LimbGlow.set call
     * in this class.
     */
    public static final int THEME_RGB = 0xC77DFF;
    /**
     * Dimming passed to ownerView and lookFor, so flashes, arcs and voxel looks are toned down in
     * the acting player's own view; the same value is used everywhere.
     */
    private static final float OWNER_DIM = 0.35f;

    /**
     * Tick cadences as slow/fast pairs: cadence() interpolates between them by build or fill, so
     * at build 0 the chime plays every 6 ticks and at build 1 every 3.
     */
    private static final int CHIME_SLOW = 6;
    private static final int CHIME_FAST = 3;
    private static final int GATHER_SLOW = 4;
    private static final int GATHER_FAST = 2;
    /**
     * Knots appear every third tick once build or fill reaches KNOT_FROM, that is 35%.
     */
    private static final int KNOT_EVERY = 3;
    private static final float KNOT_FROM = 0.35f;
    private static final int ARC_SLOW = 4;
    private static final int ARC_FAST = 2;

    /**
     * The projectile wake emits on even ticks only; its trailing arc needs a tick divisible by 6,
     * which is always even as well.
     */
    private static final int WAKE_EVERY = 2;
    private static final int WAKE_ARC_EVERY = 6;

    /**
     * Shoulder offset from the eye: 0.31 to the side and 0.25 down; the REACH values are distances
     * along the arm for the palm, forearm and elbow points.
     */
    private static final double SHOULDER_HALF_WIDTH = 0.31;
    private static final double SHOULDER_DROP = 0.25;
    private static final double REACH_PALM = 0.7;
    private static final double REACH_FOREARM = 0.42;
    private static final double REACH_ELBOW = 0.28;

    /**
     * Arm angles in degrees added to the player's pitch: 0 points along the aim, 90 points 90
     * degrees below it.
     */
    private static final double ARM_PUNCH = 0;
    private static final double ARM_REST = 75;
    private static final double ARM_HANG = 90;

    private static final double THROW_HELD_AT = 0.25;
    /**
     * Matches the time of the third keyframe, where the held pose ends; the torso turn ramps from
     * here up to the last keyframe's time.
     */
    private static final double THROW_CHARGED_AT = 1.2;
    // Torso turn reached at the end of the throw path; it starts once the charge is full.
    private static final double THROW_TORSO_COCKED = 30;

    // Keyframes of the throwing arm: {time (seconds), pitch, yaw, roll}.
    private static final double[][] THROW_ARM_PATH = {
        { 0.00, 0, 0, 0 },
        { 0.25, -70, -25, 8 },
        { 1.20, -70, -25, 8 },
        { 2.70, -135, 12, -26 },
        { 4.20, -200, -10, -20 },
    };

    /**
     * Strike arm timing in seconds: raised from hanging to level by 0.3, then drawn back along the
     * aim until 2.3, by at most 0.4375 blocks.
     */
    private static final double CHARGE_LEVEL_AT = 0.3;
    private static final double CHARGE_DRAWN_AT = 2.3;
    private static final double CHARGE_DRAW_BACK = 0.4375;

    /**
     * Lifetimes handed to the cubeFront, pixelArc and ownArc calls below.
     */
    private static final int FRONT_LIFE = 8;
    private static final int STEP_FRONT_LIFE = 6;
    private static final int ARC_LIFE = 4;
    private static final int KNUCKLE_ARC_LIFE = 3;
    private static final int WAKE_ARC_LIFE = 3;

    /**
     * Gather spawn radius shrinks from 0.55 to 0.28 as build rises, pulling the inflow tighter
     * around the palm.
     */
    private static final double GATHER_REACH_LOOSE = 0.55;
    private static final double GATHER_REACH_TIGHT = 0.28;
    private static final double GATHER_SCALE_HAND = 0.32;
    private static final int GATHER_LIFE_HAND = 6;

    /**
     * Knot size is interpolated from 0.16 to 0.3 by build or fill.
     */
    private static final double KNOT_SMALL = 0.16;
    private static final double KNOT_FULL = 0.3;

    /**
     * Horizontal blocks walked on the ground between footstep fronts at full release.
     */
    private static final double FOOTSTEP_BLOCKS = 1.25;

    // ── Impact ──────────────────────────────────────────────────────────────
    private static final double IMPACT_BURST_MAX = 3.9;
    /**
     * Impact and recoil ground fronts spawn only when the grounded position lies at most 3 blocks
     * below the blast point.
     */
    private static final double IMPACT_FRONT_GROUND_REACH = 3;

    // ── Release stages ──────────────────────────────────────────────────────
    private static final int RELEASE_SPECKS_FROM = 1;
    /**
     * Release levels at which each aura layer in releaseTick starts: specks from 1, arcs from 3,
     * chest cubes from 6, footsteps only at 10.
     */
    private static final int RELEASE_ARCS_FROM = 3;
    private static final int RELEASE_CUBES_FROM = 6;
    private static final int RELEASE_FOOTSTEPS_AT = 10;

    // ── Wake width by stream intensity ──────────────────────────────────────
    private static final double WAKE_WIDTH_TAP = 0.75;
    /**
     * Projectile wake width is WAKE_WIDTH_TAP plus pour times this, so 0.75 with no pour and 1.4
     * at full pour.
     */
    private static final double WAKE_WIDTH_POUR = 0.65;

    // ── Recoil fire ─────────────────────────────────────────────────────────
    private static final double RECOIL_FLASH_RADIUS = 0.35;
    /**
     * Recoil values pair a base with a FILL term added in full at fill 1; for example the flash
     * radius is 0.35 at fill 0 and 0.6 at fill 1.
     */
    private static final double RECOIL_FLASH_RADIUS_FILL = 0.25;
    private static final double RECOIL_BURST_SHARE = 0.5;
    private static final double RECOIL_STREAM_WIDTH = 0.35;
    /**
     * Solidity of the recoil air ripple; 0 or less skips the ripple entirely.
     */
    private static final Lab.Value RECOIL_RIPPLE = Lab.SERVER.def(
        "kinetic.recoil.ripple", 0.8, 0, 2, 0.05);
    /**
     * Base camera shake on the firer, plus RECOIL_SHAKE_FILL times fill; applied only when
     * recoilFire's shake flag is set.
     */
    private static final Lab.Value RECOIL_SHAKE = Lab.SERVER.def(
        "kinetic.recoil.shake", 0.05, 0, 1, 0.01);
    private static final float RECOIL_SHAKE_FILL = 0.08f;
    private static final double RECOIL_KICK_FRONT = 1;
    private static final double RECOIL_KICK_FRONT_FILL = 0.6;
    private static final double RECOIL_KICK_THICK = 0.55;
    private static final double RECOIL_KICK_THICK_FILL = 0.35;
    private static final double RECOIL_KICK_AHEAD = 0.45;
    private static final double RECOIL_FLOOR_FRONT = 0.8;
    private static final double RECOIL_GATHER_LOOSE = 0.4;
    private static final double RECOIL_GATHER_TIGHT = 0.22;
    /**
     * Random offset added to both ends of the palm-to-palm arc.
     */
    private static final double RECOIL_ARC_JITTER = 0.08;

    // ── Strike shockwave (rings) ────────────────────────────────────────────
    // The ring radius comes from ImpactStrikeAbility (RADIUS_NEAR..farFor(fill));
    // these values only shape how the rings look and pace.
    private static final Lab.Value RINGS_BASE = Lab.SERVER.def(
        "kinetic.ring.count_base", 1, 0, 8, 1);
    /**
     * Ring count is RINGS_BASE plus round(fill × RINGS_SPAN), raised to at least 2 unless that sum
     * is 0 or less.
     */
    private static final Lab.Value RINGS_SPAN = Lab.SERVER.def(
        "kinetic.ring.count_span", 3, 0, 8, 1);
    /**
     * Ticks between successive rings' pops; ring i pops at i × stagger.
     */
    private static final Lab.Value RING_STAGGER = Lab.SERVER.def(
        "kinetic.ring.stagger", 1, 0, 10, 1);
    /**
     * Distance ahead of the origin where the first ring sits; later rings spread evenly from here
     * to the strike's reach.
     */
    private static final Lab.Value RING_AHEAD = Lab.SERVER.def(
        "kinetic.ring.ahead", 2, 0, 12, 0.1);
    /**
     * Each ring's band and depth are interpolated from these narrow and wide settings by where the
     * ring's radius falls between RADIUS_NEAR and RADIUS_FAR.
     */
    private static final Lab.Value RING_BAND_NARROW = Lab.SERVER.def(
        "kinetic.ring.band_narrow", 0.2, 0.02, 2, 0.01);
    private static final Lab.Value RING_BAND_WIDE = Lab.SERVER.def(
        "kinetic.ring.band_wide", 0.65, 0.02, 2, 0.01);
    private static final Lab.Value RING_DEPTH_NARROW = Lab.SERVER.def(
        "kinetic.ring.depth_narrow", 0.35, 0.02, 3, 0.01);
    private static final Lab.Value RING_DEPTH_WIDE = Lab.SERVER.def(
        "kinetic.ring.depth_wide", 0.9, 0.02, 3, 0.01);
    /**
     * Solidity starts at solid_first for ring 0 and drops by solid_step per ring, never below
     * solid_min.
     */
    private static final Lab.Value RING_SOLID_FIRST = Lab.SERVER.def(
        "kinetic.ring.solid_first", 1, 0, 2, 0.01);
    private static final Lab.Value RING_SOLID_STEP = Lab.SERVER.def(
        "kinetic.ring.solid_step", 0.07, 0, 1, 0.01);
    private static final Lab.Value RING_SOLID_MIN = Lab.SERVER.def(
        "kinetic.ring.solid_min", 0.7, 0, 2, 0.01);
    // Ripple gait: pop, hold and fade ticks.
    private static final Lab.Value RING_POP = Lab.SERVER.def(
        "kinetic.ring.pop", 1, 1, 40, 1);
    /**
     * Wherever these are read, pop and fade are clamped to at least 1 tick and hold to at least 0.
     */
    private static final Lab.Value RING_HOLD = Lab.SERVER.def(
        "kinetic.ring.hold", 6, 0, 40, 1);
    private static final Lab.Value RING_FADE = Lab.SERVER.def(
        "kinetic.ring.fade", 6, 1, 40, 1);
    // Dust scales for the ring's floor dust and the fan under the strike; 0 silences each.
    private static final Lab.Value RING_DUST_SCALE = Lab.SERVER.def(
        "kinetic.ring.dust_scale", 1, 0, 4, 0.1);
    private static final Lab.Value RING_FAN_SCALE = Lab.SERVER.def(
        "kinetic.ring.fan_scale", 1, 0, 4, 0.1);

    // ── Strike flash & dust fan ─────────────────────────────────────────────
    private static final double FLASH_RADIUS = 0.55;
    /**
     * Strike flash sphere radius is 0.55 plus 0.45 × fill.
     */
    private static final double FLASH_RADIUS_FILL = 0.45;
    private static final int FLASH_LIFE = 3;
    /**
     * Dust fan: 2 lines plus round(2 × fill), with stations every 2 blocks from 1.5 blocks out;
     * each station's floor must lie within 3.5 below or 1.5 above the origin's height.
     */
    private static final int DUST_LINES_BASE = 2;
    private static final int DUST_LINES_FILL = 2;
    private static final double DUST_STATION = 2;
    private static final double DUST_FIRST = 1.5;
    private static final int DUST_GRAINS = 2;
    private static final double DUST_FLOOR_REACH = 3.5;
    private static final double DUST_FLOOR_ABOVE = 1.5;
    /**
     * Scan depth handed to Fx.floorUnder when looking for a dust floor.
     */
    private static final int DUST_FLOOR_SCAN = 7;
    /**
     * Horizontal throw speed of fan dust, multiplied by 0.8 + 0.5 × fill, and the fixed upward
     * part of its cloud puffs.
     */
    private static final double DUST_SPEED = 0.35;
    private static final double DUST_RISE = 0.12;

    // ── Ring dust ───────────────────────────────────────────────────────────
    private static final int RING_GRAINS_BASE = 3;
    /**
     * Ring dust counts grow with ring radius: grains 3 plus 4 per block, puffs 2 plus 1.5 per
     * block, both before the dust scale.
     */
    private static final double RING_GRAINS_PER_BLOCK = 4;
    private static final int RING_PUFFS_BASE = 2;
    private static final double RING_PUFFS_PER_BLOCK = 1.5;
    private static final double RING_DUST_SPREAD = 0.5;
    private static final double RING_PUFF_SPEED = 0.06;

    // ── Strike sounds ───────────────────────────────────────────────────────
    private static final Lab.Value STRIKE_BURST_VOLUME = Lab.SERVER.def(
        "kinetic.strike.burst_volume", 0.6, 0, 2, 0.05);
    /**
     * Strike burst and whoosh base volumes come from Lab values, with fill terms added on top; the
     * burst pitch falls as fill rises.
     */
    private static final float STRIKE_BURST_VOLUME_FILL = 0.4f;
    private static final float STRIKE_BURST_PITCH = 1.1f;
    private static final float STRIKE_BURST_PITCH_FILL = 0.2f;
    private static final Lab.Value STRIKE_WHOOSH_VOLUME = Lab.SERVER.def(
        "kinetic.strike.whoosh_volume", 0.35, 0, 2, 0.05);
    private static final float STRIKE_WHOOSH_VOLUME_FILL = 0.25f;
    private static final float STRIKE_WHOOSH_PITCH = 0.95f;

    // Camera shake on the striker.
    private static final Lab.Value STRIKE_SHAKE = Lab.SERVER.def(
        "kinetic.strike.shake", 0.08, 0, 1, 0.01);
    /**
     * Strike shake is the Lab base plus 0.14 × fill; the tick, fade and radius constants are
     * passed to Fx.shakeFor as they stand.
     */
    private static final float STRIKE_SHAKE_FILL = 0.14f;
    private static final int STRIKE_SHAKE_TICKS = 2;
    private static final int STRIKE_SHAKE_FADE = 6;
    private static final double STRIKE_SHAKE_RADIUS = 8;

    // ── Strike hit ──────────────────────────────────────────────────────────
    private static final double HIT_BURST = 0.5;
    /**
     * Hit flash and wake sizes on a struck target; the wake ripple starts 0.6 blocks past the
     * chest along the push direction.
     */
    private static final double HIT_BURST_FILL = 0.45;
    private static final int HIT_BURST_LIFE = 4;
    private static final double HIT_WAKE_AHEAD = 0.6;
    private static final double HIT_WAKE_RADIUS = 0.7;
    private static final double HIT_WAKE_RADIUS_FILL = 0.4;
    private static final double HIT_WAKE_BAND = 0.12;
    private static final double HIT_WAKE_DEPTH = 0.25;
    private static final float HIT_WAKE_SOLID = 0.8f;

    // ── Sound tables ────────────────────────────────────────────────────────

    private static final Lab.Value MIX_CHARGE = Lab.SERVER.def(
        "kinetic.sound.charge", 1, 0, 2, 0.05);
    /**
     * Group mixes: every sound and loop in this class is multiplied by one of these three, and a
     * product of 0 or less plays nothing.
     */
    private static final Lab.Value MIX_RELEASE = Lab.SERVER.def(
        "kinetic.sound.release", 1, 0, 2, 0.05);
    private static final Lab.Value MIX_RUPTURE = Lab.SERVER.def(
        "kinetic.sound.rupture", 1, 0, 2, 0.05);

    // Pitch registers: arms at base pitch, legs lower.
    private static final float REGISTER_ARM = 1f;
    /**
     * Registers multiply pitch, so leg-driven sounds play at 0.8 of the arm pitch; THROW_MIX
     * scales the throw's charge volumes to 0.7.
     */
    private static final float REGISTER_LEG = 0.8f;
    private static final float THROW_MIX = 0.7f;

    // Windup: a one-time tone, then a chime that climbs with progress.
    private static final float TONE_VOLUME = 0.5f;
    /**
     * The windup chime pitch climbs from 0.9 to 1.8 with progress and is then multiplied by the
     * register.
     */
    private static final float TONE_PITCH = 0.6f;
    private static final float WINDUP_CHIME_VOLUME = 0.3f;
    private static final float WINDUP_CHIME_PITCH = 0.9f;
    private static final float WINDUP_CHIME_PITCH_FULL = 1.8f;

    // Pour heartbeat: quickens as the fill rises.
    private static final int BEAT_SLOW = 12;
    /**
     * Heartbeat gap in ticks: 12 at fill 0 and 5 at fill 1; its volume and pitch rise with fill.
     */
    private static final int BEAT_FAST = 5;
    private static final float BEAT_VOLUME = 0.5f;
    private static final float BEAT_VOLUME_FILL = 0.3f;
    private static final float BEAT_PITCH = 0.9f;
    private static final float BEAT_PITCH_FILL = 0.5f;

    /**
     * Pour hum loop and crackle settings; crackle only rolls above half fill, every third tick.
     */
    private static final float HUM_VOLUME = 0.22f;
    private static final float HUM_VOLUME_FILL = 0.18f;
    private static final float HUM_PITCH = 0.7f;
    private static final float HUM_PITCH_FILL = 0.7f;
    private static final float CRACKLE_FROM = 0.5f;
    private static final int CRACKLE_EVERY = 3;
    private static final float CRACKLE_CHANCE = 0.8f;
    private static final float CRACKLE_VOLUME = 0.16f;
    private static final float CRACKLE_PITCH = 1.5f;
    private static final float CRACKLE_PITCH_SPAN = 0.5f;
    private static final float STRAIN_VOLUME = 0.45f;
    private static final float STRAIN_PITCH = 0.5f;
    /**
     * Sling pitch is 1.35 times the register: 1.35 for the strike and 1.08 for the rupture.
     */
    private static final float SLING_VOLUME = 0.55f;
    private static final float SLING_PITCH = 1.35f;

    // Detonation: crack, boom and a heavy anvil layer, scaled by fill.
    private static final float CRACK_FROM = 0.05f;
    /**
     * The detonation crack plays only above 5% fill; all three detonation layers have their pitch
     * multiplied by the caller's register.
     */
    private static final float CRACK_VOLUME = 0.1f;
    private static final float CRACK_VOLUME_FILL = 0.5f;
    private static final float CRACK_PITCH = 1.3f;
    private static final float BOOM_VOLUME = 0.35f;
    private static final float BOOM_VOLUME_FILL = 0.4f;
    private static final float BOOM_PITCH = 0.85f;
    private static final float BOOM_PITCH_FILL = 0.15f;
    private static final float WEIGHT_VOLUME = 0.12f;
    private static final float WEIGHT_VOLUME_FILL = 0.2f;
    private static final float WEIGHT_PITCH = 0.5f;

    /**
     * Throw release adds a lightning crack above 15% power, at volume 0.35 × power.
     */
    private static final float THROW_CRACK_FROM = 0.15f;
    private static final float THROW_CRACK_VOLUME_POWER = 0.35f;
    private static final float THROW_CRACK_PITCH = 1.5f;
    /**
     * Impact crack strength ramps from radius 2 to radius 8 as (radius − 2) / 6, clamped to 0..1.
     */
    private static final double IMPACT_CRACK_RADIUS_FROM = 2;
    private static final double IMPACT_CRACK_RADIUS_SPAN = 6;
    private static final float IMPACT_CRACK_VOLUME = 0.4f;
    private static final float IMPACT_CRACK_PITCH = 1.4f;

    /**
     * Recoil plays its windup and pour sounds at a 0.6 mix and pitches its detonation up by 1.15.
     */
    private static final float RECOIL_MIX = 0.6f;
    private static final float REGISTER_VENT = 1.15f;
    private static final float POP_VOLUME = 0.5f;
    private static final float POP_VOLUME_FILL = 0.25f;
    private static final float POP_PITCH = 0.7f;
    private static final float POP_PITCH_FILL = 0.1f;
    private static final float VENT_AIR_VOLUME = 0.35f;
    private static final float VENT_AIR_VOLUME_FILL = 0.3f;
    private static final float VENT_AIR_PITCH = 1.3f;
    private static final float VENT_AIR_PITCH_FILL = 0.25f;
    private static final float VENT_HIT_VOLUME = 0.45f;
    private static final float VENT_HIT_VOLUME_FILL = 0.45f;
    private static final float VENT_HIT_PITCH = 1.3f;
    private static final float VENT_HIT_PITCH_FILL = 0.3f;
    private static final float VENT_THUD_VOLUME = 0.8f;
    /**
     * Glow levels: windups go from 0.12 to 0.72, pours from 0.72 to 1.0; stomp glow starts at 0.25
     * and climbs 0.04 per stomp up to 0.75.
     */
    private static final float GLOW_FLOOR = 0.12f;
    private static final float GLOW_CHARGE_SPAN = 0.6f;
    private static final float GLOW_POUR_SPAN = 0.28f;
    private static final float GLOW_STOMP_BASE = 0.25f;
    private static final float GLOW_STOMP_PER = 0.04f;
    private static final float GLOW_STOMP_MAX = 0.75f;

    // Leg geometry: hip origin and reach.
    private static final double HIP_HEIGHT = 0.75;
    /**
     * Leg points: the hip is 0.75 above the feet and 0.12 to the side; while charging the leg is
     * held 58 degrees forward of straight down.
     */
    private static final double HIP_HALF_WIDTH = 0.12;
    private static final double REACH_SOLE = 0.72;
    private static final double REACH_SHIN = 0.45;
    private static final double LEG_CHARGE = -58;

    // Heave: floor blocks lifted along the wedge.
    private static final Lab.Value RUPTURE_HEAVE = Lab.SERVER.def(
        "kinetic.rupture.heave", 1, 0, 3, 0.05);
    // Upper bound on heaved cells per kick.
    private static final Lab.Value RUPTURE_COPIES = Lab.SERVER.def(
        "kinetic.rupture.copies", 100, 0, 150, 1);
    /**
     * Glow strength packed into the rupture wedge effect and also passed to each heaved block.
     */
    private static final Lab.Value RUPTURE_GLOW = Lab.SERVER.def(
        "kinetic.rupture.glow", 1, 0, 3, 0.05);
    // Brightness of the wedge outline shown while the rupture charges.
    private static final Lab.Value RUPTURE_OUTLINE = Lab.SERVER.def(
        "kinetic.rupture.outline", 1, 0, 3, 0.05);
    // Outline pulse depth and rate.
    private static final float OUTLINE_PULSE = 0.25f;
    /**
     * Outline intensity dips by up to 25% following a sine of tick × 0.35.
     */
    private static final float OUTLINE_PULSE_RATE = 0.35f;
    private static final Lab.Value RUPTURE_DUST_SCALE = Lab.SERVER.def(
        "kinetic.rupture.dust_scale", 1, 0, 4, 0.1);
    /**
     * Rumble volume for each front segment (0 disables the rumble layers); the stomp volume
     * multiplies every sound played at the foot.
     */
    private static final Lab.Value RUPTURE_RUMBLE_VOLUME = Lab.SERVER.def(
        "kinetic.rupture.rumble_volume", 0.7, 0, 2, 0.05);
    private static final Lab.Value RUPTURE_STOMP_VOLUME = Lab.SERVER.def(
        "kinetic.rupture.stomp_volume", 0.9, 0, 2, 0.05);
    /**
     * Rupture stomp flash, burst and ground front sizes, each a base plus a fill term.
     */
    private static final double RUPTURE_FLASH_RADIUS = 0.6;
    private static final double RUPTURE_FLASH_RADIUS_FILL = 0.5;
    private static final int RUPTURE_FLASH_LIFE = 3;
    private static final double RUPTURE_STOMP_BURST = 0.6;
    private static final double RUPTURE_STOMP_BURST_FILL = 0.5;
    private static final double RUPTURE_STOMP_FRONT = 1.1;
    private static final double RUPTURE_STOMP_FRONT_FILL = 0.6;
    /**
     * Wedge effect intensity runs from 0.8 at fill 0 to 1.1 at fill 1.
     */
    private static final float RUPTURE_INTENSITY = 0.8f;
    private static final float RUPTURE_INTENSITY_FILL = 0.3f;

    // ── Rupture heave ───────────────────────────────────────────────────────

    private static final double HEAVE_STEP = 1;
    private static final double HEAVE_PLATE_MIN = 0.86;
    private static final double HEAVE_PLATE_SPAN = 0.1;
    private static final double HEAVE_THICK = 0.5;
    // Sinks the plate slightly into the floor so its face never coincides with the ground.
    private static final double HEAVE_SEAT = 0.01;
    /**
     * Each plate's rise peak is 0.25 to 0.65 at random, times 0.7 + 0.3 × fill, times the heave
     * scale.
     */
    private static final double HEAVE_RISE_MIN = 0.25;
    private static final double HEAVE_RISE_SPAN = 0.4;
    private static final double HEAVE_RISE_FILL = 0.3;
    /**
     * Tilt is 6 to 20 degrees, signed by the wedge side; lifetime 10 to 15; yaw jitter up to ±25
     * degrees; delay scatter of 0 or 1 tick.
     */
    private static final float HEAVE_TILT_MIN = 6;
    private static final float HEAVE_TILT_SPAN = 14;
    private static final int HEAVE_LIFE_MIN = 10;
    private static final int HEAVE_LIFE_SPAN = 5;
    private static final float HEAVE_YAW_JITTER = 25;
    private static final int HEAVE_DELAY_SCATTER = 1;

    // ── Rupture front dust ──────────────────────────────────────────────────
    private static final double RUPTURE_DUST_STEP = 1;
    /**
     * Front dust per station: grains 3 plus 2 per block of half-width, puffs 1 plus 1.5 per block,
     * both times the dust scale.
     */
    private static final int RUPTURE_GRAINS_BASE = 3;
    private static final double RUPTURE_GRAINS_PER_BLOCK = 2;
    private static final int RUPTURE_PUFFS_BASE = 1;
    private static final double RUPTURE_PUFFS_PER_BLOCK = 1.5;
    private static final double RUPTURE_DUST_UP = 0.32;
    private static final double RUPTURE_GRAIN_SPEED = 0.22;
    private static final double RUPTURE_DUST_SPREAD = 0.9;

    // ── Stomp ───────────────────────────────────────────────────────────────

    private static final float STOMP_ANVIL_VOLUME = 0.45f;
    /**
     * Stomp layers at the foot, each multiplied by the Lab stomp volume.
     */
    private static final float STOMP_ANVIL_PITCH = 0.4f;
    private static final float STOMP_EXPLODE_VOLUME = 0.5f;
    private static final float STOMP_EXPLODE_VOLUME_FILL = 0.5f;
    private static final float STOMP_EXPLODE_PITCH = 0.6f;
    private static final float STOMP_STONE_PITCH = 0.6f;
    private static final float STOMP_CRACK_VOLUME = 0.2f;
    private static final float STOMP_CRACK_VOLUME_FILL = 0.25f;
    private static final float STOMP_CRACK_PITCH = 1.6f;

    // Rumble under the travelling front: the floor's break sound, plus deep layers.
    private static final float RUMBLE_VOLUME_FILL = 0.4f;
    /**
     * Rumble volume is rumble × (0.6 + 0.4 × fill) with pitch 0.5 plus up to 0.15 at random; the
     * deep layers take 60% and 30% of that volume.
     */
    private static final float RUMBLE_PITCH = 0.5f;
    private static final float RUMBLE_PITCH_SPAN = 0.15f;
    private static final float RUMBLE_DEEP_SHARE = 0.6f;
    private static final float RUMBLE_DEEP_PITCH = 0.45f;
    private static final float RUMBLE_PULSE_SHARE = 0.3f;
    private static final float RUMBLE_PULSE_PITCH = 0.5f;
    /**
     * Rupture shakes: one on the kicker's camera and one in the world around the foot, passed to
     * Fx.shake with radius 12.
     */
    private static final float RUPTURE_SHAKE = 0.12f;
    private static final float RUPTURE_SHAKE_FILL = 0.18f;
    private static final int RUPTURE_SHAKE_TICKS = 3;
    private static final int RUPTURE_SHAKE_FADE = 8;
    private static final float RUPTURE_WORLD_SHAKE = 0.05f;
    private static final float RUPTURE_WORLD_SHAKE_FILL = 0.08f;
    private static final double RUPTURE_WORLD_SHAKE_RADIUS = 12;
    /**
     * Sizes of the burst, front and upward wake on a target caught by the rupture, each a base
     * plus a fill term.
     */
    private static final double RUPTURE_HIT_BURST = 0.6;
    private static final double RUPTURE_HIT_BURST_FILL = 0.5;
    private static final double RUPTURE_HIT_FRONT = 0.9;
    private static final double RUPTURE_HIT_FRONT_FILL = 0.5;
    private static final double RUPTURE_HIT_WAKE_SPEED = 0.55;
    private static final double RUPTURE_HIT_WAKE_SPEED_FILL = 0.3;
    private static final double RUPTURE_HIT_WAKE_WIDTH = 0.9;
    private static final double RUPTURE_HIT_WAKE_WIDTH_FILL = 0.4;
    private static final double RUPTURE_HIT_WAKE_HEIGHT = 0.35;
    private static final int RUPTURE_HIT_WAKE_INTERVAL = 2;

    // ── State ───────────────────────────────────────────────────────────────

    private static final int POUR_GRAINS = 1;

    /**
     * Upward direction for rupture bursts.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Per-player walked distance for footsteps, a one-element array changed in place.
     */
    private static final Map<UUID, double[]> STRIDES = new ConcurrentHashMap<>();
    /**
     * Per-player hold sound clock: slot LAST_BEAT holds the tick of the last heartbeat, slot
     * TONE_PLAYED is 1 once the charge tone has played; created by holdClock and removed by
     * holdEnd and forget.
     */
    private static final Map<UUID, int[]> HOLD_SOUND = new ConcurrentHashMap<>();
    private static final int LAST_BEAT = 0;
    // Slot set once the charge tone has played for the current hold.
    private static final int TONE_PLAYED = 1;
    /**
     * Sentinel for no beat yet, far below any tick count; pourBeat tests for it, so the first beat
     * of a hold always plays.
     */
    private static final int NO_BEAT = -1_000_000;

    private KineticFx() {}

    public static void preloadLabKeys() {
    }

    // ── Charge ──────────────────────────────────────────────────────────────

    public static void chargeStart(ServerPlayer player) {
        // Starts the throw hold: the main arm glows at the floor level, the once-per-hold tone
        // plays at the arm register, and an opening chime sounds.
        limb(player, arm(player), GLOW_FLOOR);
        chargeTone(player, 1f, THROW_MIX);
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.7f);
    }

    /**
     * Per-tick throw charge effects. charge and pour are summed into build, capped at 1, which
     * drives gather cadence, gather tightness and knot size; glow uses them separately, so charge
     * 1 and pour 1 give 0.12 + 0.6 + 0.28 = 1.0.
     */
    public static void chargeTick(ServerPlayer player, int ticks, float charge, float pour) {
        ServerLevel level = player.level();
        float build = Math.min(1f, charge + pour);
        limb(player, arm(player), GLOW_FLOOR + charge * GLOW_CHARGE_SPAN + pour * GLOW_POUR_SPAN);

        double seconds = ticks / 20.0;
        // The palm follows the throw arm path at ticks / 20 seconds, so the particles track the
        // animated arm.
        Vec3 palm = throwHand(player, REACH_PALM, seconds);
        var own = own(player);

        // Gather inflow toward the palm, every 4 ticks at build 0 and every 2 at build 1.
        if (ticks % cadence(GATHER_SLOW, GATHER_FAST, build) == 0) {
            double reach = Mth.lerp(build, GATHER_REACH_LOOSE, GATHER_REACH_TIGHT);
            KineticVoxel.gather(level, around(level.random, palm, reach), palm,
                GATHER_SCALE_HAND, GATHER_LIFE_HAND, own);
        }
        // Knots only from build 0.35, every third tick, growing with build.
        if (build >= KNOT_FROM && ticks % KNOT_EVERY == 0) {
            KineticVoxel.knot(level, palm, Mth.lerp(build, KNOT_SMALL, KNOT_FULL), own);
        }

        // Pour arcs run from palm to forearm only while pour is positive, on a cadence set by pour
        // alone.
        if (pour > 0f && ticks % cadence(ARC_SLOW, ARC_FAST, pour) == 0) {
            ownArc(player, palm, throwHand(player, REACH_FOREARM, seconds), ARC_LIFE, 1);
        }
        chargeSound(player, ticks, charge, pour);
    }

    /**
     * Ends the throw: flashes the main arm, drops its glow, bursts voxels from the fist along the
     * look sized 0.45 + 0.6 × power, then plays the release sounds.
     */
    public static void throwRelease(ServerPlayer player, float power) {
        ServerLevel level = player.level();
        Limb arm = arm(player);
        LimbGlow.flash(player, arm);
        // limb clamps to the release floor, so 0 here means back to the release glow rather than
        // fully dark.
        limb(player, arm, 0f);

        VoxelSprites.burst(level, fist(player), 0.45 + power * 0.6, own(player), player.getLookAngle());
        releaseSound(player, power);
    }

    // Point on the throwing arm at the given time, interpolated along THROW_ARM_PATH.
    private static Vec3 throwHand(ServerPlayer player, double reach, double seconds) {
        // Finds the first keyframe whose time is at or past seconds and interpolates from the one
        // before; past the last key the final pose holds. Example: 2.7 s lands at the end of the
        // third segment, giving pitch −135, yaw 12, roll −26.
        double[][] path = THROW_ARM_PATH;
        double[] rot = path[path.length - 1];
        for (int i = 1; i < path.length; i++) {
            if (seconds <= path[i][0]) {
                double[] a = path[i - 1];
                double[] b = path[i];
                double t = Mth.clamp((seconds - a[0]) / (b[0] - a[0]), 0, 1);
                // Ease-out on the first segment, leaving the rest pose.
                if (i == 1) {
                    t = 1 - Math.pow(1 - t, 3);
                }
                // Slot 0 is left at 0; only pitch, yaw and roll are read afterwards.
                rot = new double[]{ 0,
                    Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2]), Mth.lerp(t, a[3], b[3]) };
                break;
            }
        }
        // The torso turn ramps over 1.2 to 4.2 s; at 2.7 s cock is 0.5, a 15-degree turn.
        double last = path[path.length - 1][0];
        double cock = Mth.clamp((seconds - THROW_CHARGED_AT) / (last - THROW_CHARGED_AT), 0, 1);
        return armPoint(player, false, reach, cock * THROW_TORSO_COCKED,
            rot[1], rot[2], rot[3]);
    }

    // ── Projectile ──────────────────────────────────────────────────────────

    public static void wake(ServerLevel level, Vec3 pos, Vec3 velocity, int tick, float pour) {
        // Odd ticks do nothing, halving the wake's emission rate.
        if (tick % WAKE_EVERY != 0) {
            return;
        }
        KineticVoxel.wake(level, pos, velocity, 2, WAKE_WIDTH_TAP + pour * WAKE_WIDTH_POUR);

        // The trailing arc also needs a speed above 0.1 per tick; it reaches back 1.4 velocities
        // behind the projectile, jittered by 0.18 + 0.1 × pour.
        if (tick % WAKE_ARC_EVERY == 0 && velocity.lengthSqr() > 0.01) {
            Vec3 back = velocity.scale(-1.4);
            Vec3 to = pos.add(back).add(jitter(level.random, 0.18 + pour * 0.1));
            Vfx.pixelArc(level, pos, to, WAKE_ARC_LIFE, 0x7B2CBF, THEME_RGB);
        }
    }

    // ── Impact ──────────────────────────────────────────────────────────────

    public static void impact(ServerLevel level, Vec3 pos, Vec3 normal, double radius) {
        // Burst size is 0.55 × radius capped at 3.9, so radii above about 7.1 all burst alike.
        KineticVoxel.burst(level, pos, Math.min(radius * 0.55, IMPACT_BURST_MAX), normal);
        // The ground front only spawns when ground lies within 3 blocks below; its radius is 1.1 ×
        // the impact radius.
        AimUtil.groundedPositionIfFound(level, pos).filter(ground -> pos.y - ground.y <= IMPACT_FRONT_GROUND_REACH)
            .ifPresent(ground -> Vfx.cubeFront(level, ground, radius * 1.1,
                0.7 + radius * 0.25, FRONT_LIFE, 0x7B2CBF, THEME_RGB));

        // Both pitches fall with radius and clamp to 0.7..1.4; radius 4 gives 0.8 and 0.9.
        sound(level, pos, MIX_RELEASE, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, (float) Mth.clamp(1.4 - radius * 0.15, 0.7, 1.4));
        sound(level, pos, MIX_RELEASE, SoundEvents.GENERIC_EXPLODE.value(), 0.5f + (float) radius * 0.12f,
            (float) Mth.clamp(1.5 - radius * 0.15, 0.7, 1.4));

        // Radius 5 gives 0.5 and a crack at volume 0.2; radius 2 or less adds no crack.
        float big = (float) Mth.clamp((radius - IMPACT_CRACK_RADIUS_FROM) / IMPACT_CRACK_RADIUS_SPAN, 0, 1);
        if (big > 0f) {
            sound(level, pos, MIX_RELEASE, SoundEvents.LIGHTNING_BOLT_IMPACT, IMPACT_CRACK_VOLUME * big, IMPACT_CRACK_PITCH);
        }
    }

    // ── Recoil: windup & fire ───────────────────────────────────────────────

    // Midpoint between both palms.
    public static Vec3 palms(ServerPlayer player) {
        // Both palms are taken at arm angle 0, straight along the aim.
        return palm(player, false).add(palm(player, true)).scale(0.5);
    }

    /**
     * Palm point on the chosen side at palm reach, pointing along the aim.
     */
    private static Vec3 palm(ServerPlayer player, boolean offHand) {
        return hand(player, offHand, REACH_PALM, 0, 0);
    }

    /**
     * Both arms glow from 0.12 to 0.72 with clamped progress; gathers alternate between the palms
     * by tick parity, and every call adds a palm-to-palm arc and a windup chime at the recoil mix.
     */
    public static void recoilWindup(ServerPlayer player, float progress) {
        ServerLevel level = player.level();
        float p = Mth.clamp(progress, 0f, 1f);
        armsGlow(player, GLOW_FLOOR + p * GLOW_CHARGE_SPAN);

        Vec3 into = palm(player, (player.tickCount % 2) == 0);
        KineticVoxel.gather(level, around(level.random, into, RECOIL_GATHER_LOOSE), into,
            GATHER_SCALE_HAND, GATHER_LIFE_HAND, own(player));
        palmArc(player);

        windupChime(player, p, 1f, RECOIL_MIX);
    }

    /**
     * Continues from the windup's end glow of 0.72 up to 1.0 at full fill; gathers alternate palms
     * by the pour tick's parity and knots form at the midpoint between the palms.
     */
    public static void recoilPour(ServerPlayer player, int ticks, float fill) {
        ServerLevel level = player.level();
        float f = Mth.clamp(fill, 0f, 1f);
        armsGlow(player, 0.72f + f * 0.28f);

        if (ticks % cadence(GATHER_SLOW, GATHER_FAST, f) == 0) {
            Vec3 into = palm(player, (ticks % 2) == 0);
            double reach = Mth.lerp(f, RECOIL_GATHER_LOOSE, RECOIL_GATHER_TIGHT);
            KineticVoxel.gather(level, around(level.random, into, reach), into,
                GATHER_SCALE_HAND, GATHER_LIFE_HAND, own(player));
        }
        if (ticks % cadence(ARC_SLOW, ARC_FAST, f) == 0) {
            palmArc(player);
        }
        if (f >= KNOT_FROM && ticks % KNOT_EVERY == 0) {
            KineticVoxel.knot(level, palms(player), Mth.lerp(f, KNOT_SMALL, KNOT_FULL), own(player));
        }
        pourLayers(player, ticks, f, 1.0f, RECOIL_MIX);
    }

    /**
     * Overload that always applies the camera shake.
     */
    public static void recoilFire(ServerPlayer player, Vec3 muzzle, Vec3 center, Vec3 dir, double radius,
                                  float fill, boolean caught) {
        recoilFire(player, muzzle, center, dir, radius, fill, caught, true);
    }

    /**
     * Fires the recoil: a flash and flare at the muzzle, a voxel stream to the blast centre, a
     * burst and ripple sized to radius there, ground fronts under the centre and at the feet, then
     * sounds. caught adds hit sounds at the centre; shake false skips only the camera shake.
     */
    public static void recoilFire(ServerPlayer player, Vec3 muzzle, Vec3 center, Vec3 dir, double radius,
                                  float fill, boolean caught, boolean shake) {
        ServerLevel level = player.level();
        float f = Mth.clamp(fill, 0f, 1f);
        Vec3 d = Vfx.safeDir(dir);

        LimbGlow.flash(player, Limb.LEFT_ARM);
        LimbGlow.flash(player, Limb.RIGHT_ARM);
        // Both arms drop back to the release floor right after their flash.
        armsGlow(player, 0f);
        Vfx.effect(VfxEntity.Kind.SPHERE, muzzle.add(d.scale(0.2))).scale(RECOIL_FLASH_RADIUS + f * RECOIL_FLASH_RADIUS_FILL)
            .color(THEME_RGB, 0xF6ECFF).lifetime(FLASH_LIFE).ownerView(player.getId(), OWNER_DIM).spawn(level);
        KineticVoxel.flare(level, muzzle);

        // Voxel stream from the muzzle to the blast centre.
        double lead = center.subtract(muzzle).length();
        // A stream shorter than 0.3 blocks is skipped.
        if (lead > 0.3) {
            VoxelSprites.stream(level, muzzle, d, lead, radius * RECOIL_STREAM_WIDTH, own(player));
        }

        KineticVoxel.burst(level, center, Math.min(radius * RECOIL_BURST_SHARE, IMPACT_BURST_MAX), d);
        // Same ripple as the strike's rings, sized to the blast.
        float ripple = RECOIL_RIPPLE.getF();
        // The ripple reuses the strike's ring band, depth and timing, pops at once, and takes
        // RECOIL_RIPPLE as its solidity.
        if (ripple > 0f) {
            KineticVoxel.airRipple(level, center, d, radius, ringBand(radius), ringDepth(radius),
                ripple, 0, Math.max(1, RING_POP.getI()), Math.max(0, RING_HOLD.getI()),
                Math.max(1, RING_FADE.getI()));
        }
        AimUtil.groundedPositionIfFound(level, center).filter(ground -> center.y - ground.y <= IMPACT_FRONT_GROUND_REACH)
            .ifPresent(ground -> Vfx.cubeFront(level, ground, radius * RECOIL_FLOOR_FRONT,
                0.5 + f * 0.3, 6, 0x7B2CBF, THEME_RGB));

        // Ground kick at the feet, pushed a little along the aim.
        Vec3 feet = feet(player);
        // Horizontal part of the aim; if it is nearly vertical (squared length 1e-4 or less) the
        // kick stays at the feet instead of being pushed 0.45 blocks ahead.
        Vec3 flat = new Vec3(d.x, 0, d.z);
        Vec3 kick = flat.lengthSqr() > 1e-4 ? feet.add(flat.normalize().scale(RECOIL_KICK_AHEAD)) : feet;
        Vfx.cubeFront(level, kick, RECOIL_KICK_FRONT + f * RECOIL_KICK_FRONT_FILL,
            RECOIL_KICK_THICK + f * RECOIL_KICK_THICK_FILL, 6, 0x7B2CBF, THEME_RGB);

        if (shake) {
            Fx.shakeFor(player, player.getEyePosition(), 8, RECOIL_SHAKE.getF() + f * RECOIL_SHAKE_FILL, 2, 6);
        }

        // Detonation at the muzzle uses the vent register, so its pitches run 15% above the
        // strike's.
        detonation(level, muzzle, f, REGISTER_VENT);
        sound(level, muzzle, MIX_RELEASE, SoundEvents.WIND_CHARGE_BURST.value(), VENT_AIR_VOLUME + f * VENT_AIR_VOLUME_FILL, VENT_AIR_PITCH - f * VENT_AIR_PITCH_FILL);
        sound(player, MIX_RELEASE, SoundEvents.FIREWORK_ROCKET_BLAST, POP_VOLUME + f * POP_VOLUME_FILL, POP_PITCH - f * POP_PITCH_FILL);
        // Hit sounds play only when the blast caught something; the chime pitch falls from 1.2 to
        // 0.7 with fill.
        if (caught) {
            sound(level, center, MIX_RELEASE, SoundEvents.GENERIC_EXPLODE.value(), VENT_HIT_VOLUME + f * VENT_HIT_VOLUME_FILL, VENT_HIT_PITCH - f * VENT_HIT_PITCH_FILL);
            sound(level, center, MIX_RELEASE, SoundEvents.AMETHYST_BLOCK_HIT, 0.8f, Mth.lerp(f, 1.2f, 0.7f));
        }
    }

    /**
     * Sets one intensity on both arms, each still clamped up to the release floor by limb.
     */
    private static void armsGlow(ServerPlayer player, float intensity) {
        limb(player, Limb.LEFT_ARM, intensity);
        limb(player, Limb.RIGHT_ARM, intensity);
    }

    /**
     * Arc between the two palms with both ends jittered independently.
     */
    private static void palmArc(ServerPlayer player) {
        RandomSource random = player.level().random;
        ownArc(player, palm(player, false).add(jitter(random, RECOIL_ARC_JITTER)),
            palm(player, true).add(jitter(random, RECOIL_ARC_JITTER)), ARC_LIFE, 1);
    }

    // ── Strike: windup & shockwave ──────────────────────────────────────────

    public static void strikeWindup(ServerPlayer player, float progress) {
        // The windup covers only the arm's raise: progress maps to 0..0.3 s, so at progress 1 the
        // fist is level with the aim and the draw-back has not begun. Gathers flow from near the
        // elbow to the fist on every call, with a short knuckle arc.
        ServerLevel level = player.level();
        float p = Mth.clamp(progress, 0f, 1f);
        limb(player, arm(player), GLOW_FLOOR + p * GLOW_CHARGE_SPAN);

        double seconds = p * CHARGE_LEVEL_AT;
        Vec3 fist = chargeHand(player, REACH_PALM, seconds);
        KineticVoxel.gather(level, around(level.random, chargeHand(player, REACH_ELBOW, seconds), 0.2), fist,
            GATHER_SCALE_HAND, GATHER_LIFE_HAND, own(player));
        ownArc(player, fist, around(level.random, fist, 0.16), KNUCKLE_ARC_LIFE, 1);

        windupChime(player, p, 1f);
    }

    /**
     * Pour time ticks / 20 is fed to chargeHand from 0, so the arm passes through the raise over
     * the first 0.3 s and then draws back until 2.3 s.
     */
    public static void strikePour(ServerPlayer player, int ticks, float fill) {
        ServerLevel level = player.level();
        float f = Mth.clamp(fill, 0f, 1f);
        limb(player, arm(player), 0.72f + f * 0.28f);

        double seconds = ticks / 20.0;
        Vec3 fist = chargeHand(player, REACH_PALM, seconds);
        if (ticks % cadence(GATHER_SLOW, GATHER_FAST, f) == 0) {
            KineticVoxel.gather(level, around(level.random, chargeHand(player, REACH_ELBOW, seconds), 0.2), fist,
                GATHER_SCALE_HAND, GATHER_LIFE_HAND, own(player));
        }
        if (ticks % cadence(ARC_SLOW, ARC_FAST, f) == 0) {
            ownArc(player, fist, around(level.random, fist, 0.16), KNUCKLE_ARC_LIFE, 1);
        }
        pourLayers(player, ticks, f, 1.0f, 1f);
    }

    /**
     * Sling sound at the arm register.
     */
    public static void strikeSling(ServerPlayer player) {
        sling(player, REGISTER_ARM);
    }

    // Two stages: raise the arm from hanging to level, then draw the fist back along the aim.
    private static Vec3 chargeHand(ServerPlayer player, double reach, double seconds) {
        // Example: 0.15 s gives p 0.5, eased 0.875, and an arm angle of 90 − 78.75 = 11.25 degrees
        // below the aim; the max guards against negative seconds.
        if (seconds < CHARGE_LEVEL_AT) {
            double p = Math.max(0, seconds / CHARGE_LEVEL_AT);
            double eased = 1 - Math.pow(1 - p, 3);
            return hand(player, reach, ARM_HANG + (ARM_PUNCH - ARM_HANG) * eased);
        }
        // At 1.3 s t is 0.5, drawing the fist about 0.22 blocks back along the aim; past 2.3 s it
        // stays fully drawn.
        double t = Mth.clamp((seconds - CHARGE_LEVEL_AT) / (CHARGE_DRAWN_AT - CHARGE_LEVEL_AT), 0, 1);
        return hand(player, false, reach, ARM_PUNCH, -t * CHARGE_DRAW_BACK);
    }

    /**
     * Main-arm fist straight along the aim at palm reach.
     */
    public static Vec3 fist(ServerPlayer player) {
        return hand(player, REACH_PALM, ARM_PUNCH);
    }

    /**
     * Overload that always applies the camera shake.
     */
    public static void strikeWave(ServerPlayer player, Vec3 origin, Vec3 dir, double reach, float fill) {
        strikeWave(player, origin, dir, reach, fill, true);
    }

    /**
     * Releases the strike: a flash, flare and burst at the origin, a row of rings along the aim
     * that pop in sequence with floor dust each, a dust fan across the strike's width, an optional
     * camera shake, and sounds, with the whoosh deferred to the last ring.
     */
    public static void strikeWave(ServerPlayer player, Vec3 origin, Vec3 dir, double reach, float fill,
                                  boolean shake) {
        ServerLevel level = player.level();
        Limb arm = arm(player);
        LimbGlow.flash(player, arm);
        limb(player, arm, 0f);

        Vec3 d = Vfx.safeDir(dir);
        Vfx.effect(VfxEntity.Kind.SPHERE, origin.add(d.scale(0.25))).scale(FLASH_RADIUS + fill * FLASH_RADIUS_FILL)
            .color(0xF6ECFF, 0xFFFFFF).lifetime(FLASH_LIFE).ownerView(player.getId(), OWNER_DIM).spawn(level);
        KineticVoxel.flare(level, origin);
        VoxelSprites.burst(level, origin.add(d.scale(0.3)), 0.45 + fill * 0.45, own(player), d);

        // Rings spread along the aim, each popping later by its index × stagger.
        double ahead = RING_AHEAD.get();
        // Every tuning value is read once here and shared by all rings of this strike.
        int stagger = RING_STAGGER.getI();
        float solidFirst = RING_SOLID_FIRST.getF();
        float solidStep = RING_SOLID_STEP.getF();
        float solidMin = RING_SOLID_MIN.getF();
        int popTicks = Math.max(1, RING_POP.getI());
        int holdTicks = Math.max(0, RING_HOLD.getI());
        int fadeTicks = Math.max(1, RING_FADE.getI());
        double dustScale = RING_DUST_SCALE.get();
        // Fill 0.5 gives 1 + round(1.5) = 3 rings; a sum of 1 is raised to 2 so rings always span
        // from ahead to reach, and a sum of 0 or less gives none.
        int asked = RINGS_BASE.getI() + Math.round(fill * RINGS_SPAN.getI());
        int rings = asked <= 0 ? 0 : Math.max(2, asked);
        // If reach is shorter than ahead, span is 0 and every ring sits at ahead.
        double span = Math.max(0, reach - ahead);
        double farRadius = ImpactStrikeAbility.farFor(fill);
        Vec3 far = origin;
        int farPop = 0;
        // Example with reach 10, ahead 2, 3 rings and stagger 1: distances 2, 6 and 10, popping at
        // 0, 1 and 2 ticks, with solidity 1.0, 0.93 and 0.86.
        for (int i = 0; i < rings; i++) {
            double dist = rings == 1 ? ahead : ahead + i * span / (rings - 1);
            double radius = tubeRadius(dist, reach, farRadius);
            float solid = Math.max(solidMin, solidFirst - i * solidStep);
            Vec3 at = origin.add(d.scale(dist));
            int pop = i * stagger;
            KineticVoxel.airRipple(level, at, d, radius, ringBand(radius), ringDepth(radius),
                solid, pop, popTicks, holdTicks, fadeTicks);
            // Each ring's floor dust is deferred to that ring's own pop.
            atPop(level, at, pop, () -> ringDust(level, at, radius, dustScale));
            // far and farPop end up holding the last ring; with no rings they stay at the origin
            // and 0, so the whoosh plays at once there.
            far = at;
            farPop = pop;
        }
        dustFan(level, origin, d, reach, farRadius, fill);
        if (shake) {
            Fx.shakeFor(player, player.getEyePosition(), STRIKE_SHAKE_RADIUS,
                STRIKE_SHAKE.getF() + fill * STRIKE_SHAKE_FILL, STRIKE_SHAKE_TICKS, STRIKE_SHAKE_FADE);
        }

        detonation(level, origin, fill, REGISTER_ARM);
        sound(level, origin, MIX_RELEASE, SoundEvents.WIND_CHARGE_BURST.value(),
            STRIKE_BURST_VOLUME.getF() + fill * (STRIKE_BURST_VOLUME_FILL),
            STRIKE_BURST_PITCH - fill * (STRIKE_BURST_PITCH_FILL));
        // The whoosh plays at the last ring when it pops.
        Vec3 whooshAt = far;
        // The whoosh volume is computed now, so the deferred sound uses this strike's fill.
        float whoosh = STRIKE_WHOOSH_VOLUME.getF() + fill * (STRIKE_WHOOSH_VOLUME_FILL);
        atPop(level, whooshAt, farPop, () -> sound(level, whooshAt, MIX_RELEASE,
            SoundEvents.BREEZE_SHOOT, whoosh, STRIKE_WHOOSH_PITCH));
    }

    // Flash at the target's chest and a ripple pushed out along the hit direction.
    public static void strikeWaveHit(ServerLevel level, LivingEntity target, Vec3 origin, Vec3 away, float fill) {
        // Chest is taken at 60% of the target's height.
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vfx.effect(VfxEntity.Kind.SPHERE, chest).scale(HIT_BURST + fill * HIT_BURST_FILL).color(0xF6ECFF, 0xFFFFFF)
            .lifetime(HIT_BURST_LIFE).spawn(level);
        Vec3 out = Vfx.safeDir(away);
        KineticVoxel.airRipple(level, chest.add(out.scale(HIT_WAKE_AHEAD)), out, HIT_WAKE_RADIUS + fill * HIT_WAKE_RADIUS_FILL, HIT_WAKE_BAND, HIT_WAKE_DEPTH,
            HIT_WAKE_SOLID, 0, Math.max(1, RING_POP.getI()), Math.max(0, RING_HOLD.getI()),
            Math.max(1, RING_FADE.getI()));
        sound(level, chest, MIX_RELEASE, SoundEvents.AMETHYST_BLOCK_HIT, 0.9f, Mth.lerp(fill, 1.2f, 0.7f));
    }

    // Ring radius at a distance: RADIUS_NEAR at the origin, farRadius at full reach.
    private static double tubeRadius(double dist, double reach, double farRadius) {
        // Reach of 0 or less jumps straight to farRadius; dist 5 of reach 10 gives the midpoint
        // between RADIUS_NEAR and farRadius.
        double t = reach <= 0 ? 1 : Mth.clamp(dist / reach, 0, 1);
        return Mth.lerp(t, ImpactStrikeAbility.RADIUS_NEAR.get(), farRadius);
    }

    // Band and depth scale with the ring's radius between the narrow and wide settings.
    private static double ringBand(double radius) {
        // Band width follows the ring radius; see acrossTaper.
        return acrossTaper(radius, RING_BAND_NARROW.get(), RING_BAND_WIDE.get());
    }

    /**
     * Depth follows the ring radius; see acrossTaper.
     */
    private static double ringDepth(double radius) {
        return acrossTaper(radius, RING_DEPTH_NARROW.get(), RING_DEPTH_WIDE.get());
    }

    /**
     * Normalises radius within the strike's near and far radii in whichever order they are set; if
     * the two are within 1e-6 the wide setting is used, and radii outside the range clamp to the
     * ends.
     */
    private static double acrossTaper(double radius, double atNarrow, double atWide) {
        double near = ImpactStrikeAbility.RADIUS_NEAR.get();
        double far = ImpactStrikeAbility.RADIUS_FAR.get();
        double lo = Math.min(near, far);
        double hi = Math.max(near, far);
        double t = hi - lo <= 1e-6 ? 1 : Mth.clamp((radius - lo) / (hi - lo), 0, 1);
        return Mth.lerp(t, atNarrow, atWide);
    }

    // Lines of floor dust fanned across the strike's width, thrown outward from the origin.
    private static void dustFan(ServerLevel level, Vec3 origin, Vec3 dir, double reach, double farRadius, float fill) {
        // Nothing is thrown when the aim's horizontal part is small (squared length under 0.05),
        // since the fan is laid along the flat aim.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        if (flat.lengthSqr() < 0.05) {
            return;
        }
        flat = flat.normalize();
        // side is the flat aim turned 90 degrees about the vertical; the lines spread across it.
        Vec3 side = flat.yRot(Mth.HALF_PI);

        double scale = RING_FAN_SCALE.get();
        // With fill 1 and scale 1 there are 4 lines at shares −1, −1/3, 1/3 and 1 of the local
        // ring radius; a scale of 0 gives no lines and returns.
        int lines = (int) Math.round((DUST_LINES_BASE + Math.round(fill * DUST_LINES_FILL)) * scale);
        int grains = (int) Math.round(DUST_GRAINS * scale);
        if (lines <= 0) {
            return;
        }
        double speed = DUST_SPEED * (0.8 + fill * 0.5);
        for (int l = 0; l < lines; l++) {
            double share = lines == 1 ? 0 : -1 + 2.0 * l / (lines - 1);
            // Stations sit at 1.5, 3.5, 5.5 and so on up to reach; a station with no floor in
            // range is skipped.
            for (double s = DUST_FIRST; s <= reach; s += DUST_STATION) {
                Vec3 at = origin.add(flat.scale(s)).add(side.scale(share * tubeRadius(s, reach, farRadius)));
                Fx.Floor floor = dustFloor(level, at, origin.y);
                if (floor == null) {
                    continue;
                }
                double y = floor.topY() + 0.1;
                // Throw the dust away from the origin, not straight along the aim.
                Vec3 out = at.subtract(origin);
                Vec3 line = new Vec3(out.x, 0, out.z);
                // Falls back to the flat aim when the station sits right over the origin.
                line = line.lengthSqr() < 1e-4 ? flat : line.normalize();
                Vec3 throwDir = line.scale(speed);
                // Grains use a random spread; the cloud and poof use a count of 0, which the
                // particle packet treats as one particle moving along the given vector times the
                // speed.
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    at.x, y, at.z, grains, 0.3, 0.1, 0.3, 0.15);
                level.sendParticles(ParticleTypes.CLOUD, at.x, y + 0.15, at.z,
                    0, throwDir.x, DUST_RISE, throwDir.z, 1);
                level.sendParticles(ParticleTypes.POOF, at.x, y + 0.1, at.z,
                    0, throwDir.x * 0.6, 0.06, throwDir.z * 0.6, 1);
            }
        }
    }

    // Floor dust under a ring, sized to its radius; scale 0 silences it.
    private static void ringDust(ServerLevel level, Vec3 center, double radius, double scale) {
        // The floor check uses the ring centre's own height. Example with radius 1.5 and scale 1:
        // 9 grains, 4 puffs and 2 poofs over a spread of 0.75.
        Fx.Floor floor = dustFloor(level, center, center.y);
        if (floor == null || scale <= 0) {
            return;
        }
        double y = floor.topY() + 0.1;
        double spread = radius * RING_DUST_SPREAD;
        int grains = (int) Math.round((RING_GRAINS_BASE + radius * RING_GRAINS_PER_BLOCK) * scale);
        int puffs = (int) Math.round((RING_PUFFS_BASE + radius * RING_PUFFS_PER_BLOCK) * scale);
        // Stops only when both counts are zero; poofs still get at least 1 otherwise.
        if (grains <= 0 && puffs <= 0) {
            return;
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
            center.x, y, center.z, grains, spread, 0.1, spread, 0.12);
        level.sendParticles(ParticleTypes.CLOUD, center.x, y + 0.15, center.z,
            puffs, spread, 0.05, spread, RING_PUFF_SPEED);
        level.sendParticles(ParticleTypes.POOF, center.x, y + 0.1, center.z,
            Math.max(1, puffs / 2), spread * 0.8, 0.05, spread * 0.8, 0.036);
    }

    // The floor under a point, only if it lies within reach below or slightly above fromY.
    private static Fx.Floor dustFloor(ServerLevel level, Vec3 at, double fromY) {
        // With fromY 64 the floor top must lie between 60.5 and 65.5, or null is returned.
        Fx.Floor floor = Fx.floorUnder(level, at.x, at.y, at.z, DUST_FLOOR_SCAN);
        if (floor == null
            || fromY - floor.topY() > DUST_FLOOR_REACH
            || floor.topY() - fromY > DUST_FLOOR_ABOVE) {
            return null;
        }
        return floor;
    }

    // Runs fx now when pop is 0, otherwise pop + 1 ticks later.
    private static void atPop(ServerLevel level, Vec3 at, int pop, Runnable fx) {
        // A pop of 0 or less runs the effect immediately without scheduling.
        if (pop <= 0) {
            fx.run();
            return;
        }
        VfxBolt.delay(level, at, () -> at, pop + 1, fired -> fx.run());
    }

    // ── Rupture: windup & pour ──────────────────────────────────────────────

    public static void ruptureWindup(ServerPlayer player, float progress) {
        // Leg glow climbs as in the other windups; gathers flow from the shin to the sole of the
        // leg held at LEG_CHARGE, and the wedge outline shows at its fill-0 size.
        ServerLevel level = player.level();
        float p = Mth.clamp(progress, 0f, 1f);
        limb(player, leg(player), GLOW_FLOOR + p * GLOW_CHARGE_SPAN);

        Vec3 sole = foot(player, REACH_SOLE, LEG_CHARGE);
        KineticVoxel.gather(level, around(level.random, foot(player, REACH_SHIN, LEG_CHARGE), 0.18), sole,
            GATHER_SCALE_HAND, GATHER_LIFE_HAND, own(player));
        ownArc(player, sole, around(level.random, sole, 0.16), 3, 1);

        windupChime(player, p, REGISTER_LEG);
        wedgeOutline(player, player.tickCount, 0f);
    }

    /**
     * Leg glow rises from 0.72 to 1.0 with fill; gathers and arcs use the fill cadences, and the
     * outline grows with the fill.
     */
    public static void rupturePour(ServerPlayer player, int ticks, float fill) {
        ServerLevel level = player.level();
        float f = Mth.clamp(fill, 0f, 1f);
        limb(player, leg(player), 0.72f + f * 0.28f);

        Vec3 sole = foot(player, REACH_SOLE, LEG_CHARGE);
        if (ticks % cadence(GATHER_SLOW, GATHER_FAST, f) == 0) {
            KineticVoxel.gather(level, around(level.random, foot(player, REACH_SHIN, LEG_CHARGE), 0.18), sole,
                GATHER_SCALE_HAND, GATHER_LIFE_HAND, own(player));
        }
        if (ticks % cadence(ARC_SLOW, ARC_FAST, f) == 0) {
            // Arcs ground into the floor when one lies within dust range of the sole; otherwise a
            // loose arc around the sole is drawn.
            Fx.Floor floor = dustFloor(level, sole, sole.y);
            if (floor != null) {
                // Arc from the sole down to the floor, with a grain of the floor block.
                Vec3 ground = new Vec3(sole.x, floor.topY(), sole.z).add(jitter(level.random, 0.12));
                ownArc(player, sole, ground, ARC_LIFE, 1);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    ground.x, floor.topY() + 0.05, ground.z, 1, 0.1, 0.05, 0.1, 0.08);
            } else {
                ownArc(player, sole, around(level.random, sole, 0.16), 3, 1);
            }
        }
        pourLayers(player, ticks, f, REGISTER_LEG, 1f);
        wedgeOutline(player, player.tickCount, f);
    }

    /**
     * Sling sound at the leg register, so lower than the strike's.
     */
    public static void ruptureSling(ServerPlayer player) {
        sling(player, REGISTER_LEG);
    }

    // Pulsing wedge outline on the ground ahead, shown every other tick while charging.
    private static void wedgeOutline(ServerPlayer player, int tick, float fill) {
        // Odd ticks, an outline brightness of 0 or less, or no ground position under the player
        // all return without spawning.
        if (tick % 2 != 0) {
            return;
        }
        float bright = RUPTURE_OUTLINE.getF();
        if (bright <= 0f) {
            return;
        }
        ServerLevel level = player.level();
        Vec3 dir = Vfx.safeDir(AimUtil.lookFlat(player));
        Vec3 foot = AimUtil.groundedPositionIfFound(level, player.position()).orElse(null);
        if (foot == null) {
            return;
        }
        // Length and width follow the current fill from the rupture ability; the length vector
        // rides in secondary's x and z, while its y carries the packed near width and brightness.
        double length = RuptureKickAbility.lengthFor(fill);
        // pulse ranges from 0.75 to 1.0; a sine of 0 gives 0.875.
        float pulse = 1f - OUTLINE_PULSE * (0.5f + 0.5f * Mth.sin(tick * OUTLINE_PULSE_RATE));
        Vfx.effect(VfxEntity.Kind.KINETIC_WEDGE, foot)
            .scale(RuptureKickAbility.widthFor(fill))
            .secondary(new Vec3(dir.x * length,
                VfxEntity.packRuptureLight(RuptureKickAbility.NEAR.get(), bright),
                dir.z * length))
            .color(0x7B2CBF, THEME_RGB).lifetime(4).intensity(pulse)
            .spawn(level);
    }

    // ── Rupture kick ────────────────────────────────────────────────────────

    public static void ruptureKick(ServerPlayer player, Vec3 origin, Vec3 flatDir, double length,
                                   double halfNear, double halfFar, float fill) {
        // Overload that always applies the camera shakes.
        ruptureKick(player, origin, flatDir, length, halfNear, halfFar, fill, true);
    }

    /** @param shake false to skip the camera shakes. */
    public static void ruptureKick(ServerPlayer player, Vec3 origin, Vec3 flatDir, double length,
                                   double halfNear, double halfFar, float fill, boolean shake) {
        // The leg flashes and its glow resets first; without a grounded foot under origin nothing
        // else is spawned.
        ServerLevel level = player.level();
        Limb leg = leg(player);
        LimbGlow.flash(player, leg);
        limb(player, leg, 0f);

        Vec3 dir = Vfx.safeDir(new Vec3(flatDir.x, 0, flatDir.z));
        Vec3 foot = AimUtil.groundedPositionIfFound(level, origin).orElse(null);
        if (foot == null) {
            return;
        }
        // Read every tuning value once for the whole kick.
        double heaveScale = RUPTURE_HEAVE.get();
        // Every tuning value is read once and shared by the heave and all deferred front segments.
        int copies = RUPTURE_COPIES.getI();
        double dustScale = RUPTURE_DUST_SCALE.get();
        float rumble = RUPTURE_RUMBLE_VOLUME.getF();
        float stomp = RUPTURE_STOMP_VOLUME.getF();
        // Speed in blocks per tick is floored at 0.1; travel is the tick count to cover length, so
        // length 7 at speed 1.5 gives ceil(4.67) = 5 ticks.
        double speed = Math.max(0.1, RuptureKickAbility.SPEED.get());
        int travel = Math.max(1, (int) Math.ceil(length / speed));

        // Stomp flash, burst and ground front at the foot.
        Vfx.effect(VfxEntity.Kind.SPHERE, foot.add(0, 0.25, 0)).scale(RUPTURE_FLASH_RADIUS + fill * RUPTURE_FLASH_RADIUS_FILL)
            .color(THEME_RGB, 0xF6ECFF).lifetime(RUPTURE_FLASH_LIFE).ownerView(player.getId(), OWNER_DIM).spawn(level);
        KineticVoxel.flare(level, foot.add(0, 0.1, 0));
        KineticVoxel.burst(level, foot.add(0, 0.15, 0), RUPTURE_STOMP_BURST + fill * RUPTURE_STOMP_BURST_FILL, UP);
        Vfx.cubeFront(level, foot, RUPTURE_STOMP_FRONT + fill * RUPTURE_STOMP_FRONT_FILL, 0.6 + fill * 0.3, 6, 0x7B2CBF, THEME_RGB);

        // The wedge effect lives for the travel time plus a short tail.
        float glow = RUPTURE_GLOW.getF();
        // The wedge's scale is the far half-width; secondary carries the length vector and the
        // packed near half-width and glow.
        Vfx.effect(VfxEntity.Kind.KINETIC_RUPTURE, foot).scale(halfFar)
            .secondary(new Vec3(dir.x * length,
                VfxEntity.packRuptureLight(halfNear, glow), dir.z * length))
            .color(0x7B2CBF, THEME_RGB).lifetime(travel + 14).intensity(RUPTURE_INTENSITY + fill * RUPTURE_INTENSITY_FILL).spawn(level);

        // Heave delays come from the same speed, so plates rise as the front passes.
        heave(level, foot, dir, length, halfNear, halfFar, fill, speed, heaveScale, copies, glow);

        // One front segment per tick of travel, each fired as the front reaches it.
        for (int t = 1; t <= travel; t++) {
            // Segment t covers (from, to]; at speed 1.5 that is (0, 1.5], (1.5, 3] and so on, the
            // last clipped at length, and odd segments add the deep rumble layers.
            double from = (t - 1) * speed;
            double to = Math.min(length, t * speed);
            Vec3 at = foot.add(dir.scale(to));
            boolean deep = (t % 2) == 1;
            atPop(level, at, t, () ->
                ruptureFront(level, foot, dir, from, to, length, halfNear, halfFar, fill,
                    dustScale, rumble, deep));
        }
        Fx.Floor under = dustFloor(level, foot, foot.y);
        sound(level, foot, MIX_RUPTURE, SoundEvents.ANVIL_LAND, STOMP_ANVIL_VOLUME * stomp, STOMP_ANVIL_PITCH);
        sound(level, foot, MIX_RUPTURE, SoundEvents.GENERIC_EXPLODE.value(),
            (STOMP_EXPLODE_VOLUME + fill * STOMP_EXPLODE_VOLUME_FILL) * stomp, STOMP_EXPLODE_PITCH);
        sound(level, foot, MIX_RUPTURE, SoundEvents.DEEPSLATE_BREAK, stomp, STOMP_STONE_PITCH);
        // The floor's own break sound plays only if a floor lies within dust range of the foot.
        if (under != null) {
            sound(level, foot, MIX_RUPTURE, under.state().getSoundType().getBreakSound(), stomp, 0.7f);
        }
        sound(level, foot, MIX_RUPTURE, SoundEvents.LIGHTNING_BOLT_THUNDER,
            (STOMP_CRACK_VOLUME + fill * (STOMP_CRACK_VOLUME_FILL)) * stomp, STOMP_CRACK_PITCH);
        if (shake) {
            Fx.shake(level, foot, RUPTURE_WORLD_SHAKE_RADIUS, RUPTURE_WORLD_SHAKE + fill * (RUPTURE_WORLD_SHAKE_FILL), 3, 8);
            Fx.shakeFor(player, player.getEyePosition(), 8, RUPTURE_SHAKE + fill * RUPTURE_SHAKE_FILL, RUPTURE_SHAKE_TICKS, RUPTURE_SHAKE_FADE);
        }
    }

    /** Burst, ground front and upward wake at a target caught by the rupture. */
    public static void ruptureHit(ServerLevel level, LivingEntity target, float fill) {
        // The wake starts above the feet at 35% of the target's height plus two ticks of rise,
        // moving straight up at 0.55 + 0.3 × fill.
        Vec3 feet = target.position();
        KineticVoxel.burst(level, feet.add(0, 0.2, 0), RUPTURE_HIT_BURST + fill * RUPTURE_HIT_BURST_FILL, UP);
        Vfx.cubeFront(level, feet, RUPTURE_HIT_FRONT + fill * RUPTURE_HIT_FRONT_FILL, 0.5 + fill * 0.3, 6, 0x7B2CBF, THEME_RGB);
        Vec3 rise = new Vec3(0, RUPTURE_HIT_WAKE_SPEED + fill * RUPTURE_HIT_WAKE_SPEED_FILL, 0);
        KineticVoxel.wake(level, feet.add(0, target.getBbHeight() * RUPTURE_HIT_WAKE_HEIGHT + rise.y * 2, 0),
            rise, RUPTURE_HIT_WAKE_INTERVAL, RUPTURE_HIT_WAKE_WIDTH + fill * RUPTURE_HIT_WAKE_WIDTH_FILL);
        sound(level, feet, MIX_RUPTURE, SoundEvents.AMETHYST_BLOCK_HIT, 0.9f, Mth.lerp(fill, 1.1f, 0.7f));
        Fx.Floor floor = dustFloor(level, feet, feet.y);
        if (floor != null) {
            sound(level, feet, MIX_RUPTURE, floor.state().getSoundType().getBreakSound(), 0.7f, 0.7f);
        }
    }

    // Lifts floor blocks across the wedge, each delayed until the front reaches it.
    private static void heave(ServerLevel level, Vec3 foot, Vec3 dir, double length,
                              double halfNear, double halfFar, float fill,
                              double speed, double heaveScale, int copies, float glow) {
        // Gathers the block columns across the wedge, thins them to copies, then spawns one heave
        // plate per column that has a floor in range; returns at once when copies or the heave
        // scale is 0 or less.
        if (copies <= 0 || heaveScale <= 0) {
            return;
        }
        RandomSource random = level.random;
        // Horizontal perpendicular to the flat direction; u runs along it.
        Vec3 side = new Vec3(dir.z, 0, -dir.x);
        float yaw = Vfx.yawAlong(dir);

        // Collect each block column inside the wedge once.
        Set<Long> seen = new HashSet<>();
        // Samples at 0.5, 1.5 and so on along the wedge and every block across its half-width
        // there; the key packs block x into the high 32 bits and block z into the low 32, so each
        // column is taken once.
        List<double[]> cells = new ArrayList<>();
        for (double s = 0.5; s <= length; s += RUPTURE_DUST_STEP) {
            double half = Mth.lerp(s / length, halfNear, halfFar);
            for (double u = -half; u <= half; u += HEAVE_STEP) {
                Vec3 at = foot.add(dir.scale(s)).add(side.scale(u));
                int bx = Mth.floor(at.x);
                int bz = Mth.floor(at.z);
                if (!seen.add(((long) bx << 32) | (bz & 0xFFFFFFFFL))) {
                    continue;
                }
                cells.add(new double[]{ bx, bz, s, u });
            }
        }
        // Over the cap: checkerboard the far half, then thin evenly if still too many.
        if (cells.size() > copies) {
            // Example with 150 cells and copies 100: first, cells in the far half whose block x +
            // z is odd are dropped; & 1 gives the right parity for negative coordinates too.
            List<double[]> kept = new ArrayList<>();
            for (double[] c : cells) {
                boolean far = c[2] > length * 0.5;
                if (far && (((int) c[0] + (int) c[1]) & 1) != 0) {
                    continue;
                }
                kept.add(c);
            }
            cells = kept;
            // If still over the cap, takes every stride-th cell: a stride of 1.5 picks indices 0,
            // 1, 3, 4, 6 and so on, stopping at copies.
            if (cells.size() > copies) {
                double stride = (double) cells.size() / copies;
                kept = new ArrayList<>();
                for (double i = 0; i < cells.size() && kept.size() < copies; i += stride) {
                    kept.add(cells.get((int) i));
                }
                cells = kept;
            }
        }

        for (double[] cell : cells) {
            double s = cell[2];
            double u = cell[3];
            // The plate is centred on its block column, and the floor is searched relative to the
            // foot's height.
            Vec3 at = new Vec3(cell[0] + 0.5, foot.y, cell[1] + 0.5);

            Fx.Floor floor = dustFloor(level, at, foot.y);
            if (floor == null) {
                continue;
            }
            // The plate's bottom sits one thickness below the floor top, minus the seat.
            Vec3 bottom = new Vec3(at.x, floor.topY() - HEAVE_THICK - HEAVE_SEAT, at.z);
            double plate = HEAVE_PLATE_MIN + random.nextDouble() * HEAVE_PLATE_SPAN;
            double risePeak = (HEAVE_RISE_MIN + random.nextDouble() * HEAVE_RISE_SPAN)
                * (0.7 + fill * HEAVE_RISE_FILL) * heaveScale;
            // Tilt sign follows the side of the wedge the cell is on.
            float tilt = (HEAVE_TILT_MIN + random.nextFloat() * HEAVE_TILT_SPAN) * (u >= 0 ? 1 : -1);
            int life = HEAVE_LIFE_MIN + random.nextInt(HEAVE_LIFE_SPAN + 1);
            // Delay is the ticks the front takes to reach s plus 0 or 1 random tick; s 4.5 at
            // speed 1.5 gives 3 or 4.
            int delay = (int) Math.ceil(s / speed) + random.nextInt(1 + HEAVE_DELAY_SCATTER);
            Vfx.blockHeave(level, bottom, floor.state(),
                plate, HEAVE_THICK, plate,
                life, yaw + (random.nextFloat() - 0.5f) * 2 * HEAVE_YAW_JITTER,
                risePeak, tilt, delay, THEME_RGB, glow);
        }
    }

    // Dust and rumble for one travelled segment (from, to] of the rupture front.
    private static void ruptureFront(ServerLevel level, Vec3 foot, Vec3 dir, double from, double to,
                                     double length, double halfNear, double halfFar, float fill,
                                     double dustScale, float rumble, boolean deep) {
        // Spawns dust at each one-block station inside the segment and one rumble at the segment's
        // far end.
        RandomSource random = level.random;
        Vec3 side = new Vec3(dir.z, 0, -dir.x);
        Fx.Floor frontFloor = null;
        Vec3 frontAt = foot.add(dir.scale(to));
        // The 1e-6 nudges values that should be whole steps past floating error; the s <= from
        // test then keeps each segment half-open, so a station on a boundary belongs to the
        // segment ending there.
        for (double s = Math.floor(from / RUPTURE_DUST_STEP + 1e-6) * RUPTURE_DUST_STEP;
             s <= to; s += RUPTURE_DUST_STEP) {
            // Stations past the wedge's length are skipped.
            if (s <= from || s > length) {
                continue;
            }
            double half = Mth.lerp(s / length, halfNear, halfFar);
            Vec3 at = foot.add(dir.scale(s));
            Fx.Floor floor = dustFloor(level, at, foot.y);
            if (floor == null) {
                continue;
            }
            // frontFloor keeps the last station with a floor for the rumble sound.
            frontFloor = floor;
            if (dustScale <= 0) {
                continue; // still counts for the rumble, just no dust
            }
            double y = floor.topY() + 0.1;
            // Half-width 2 gives a spread of 1.8, 7 grains and 4 puffs at scale 1.
            double spread = half * RUPTURE_DUST_SPREAD;
            int grains = (int) Math.round((RUPTURE_GRAINS_BASE + half * RUPTURE_GRAINS_PER_BLOCK) * dustScale);
            int puffs = (int) Math.round((RUPTURE_PUFFS_BASE + half * RUPTURE_PUFFS_PER_BLOCK) * dustScale);
            if (grains > 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    at.x, y, at.z, grains, spread, 0.15, spread, RUPTURE_GRAIN_SPEED);
            }
            // Puffs rising off the ground across the segment.
            for (int p = 0; p < puffs; p++) {
                // Each puff is placed at random across the band and within half a step along it,
                // rising at 0.32 × 0.8..1.2 × (0.8 + 0.4 × fill).
                Vec3 puff = at.add(side.scale((random.nextDouble() - 0.5) * 2 * spread))
                    .add(dir.scale((random.nextDouble() - 0.5) * RUPTURE_DUST_STEP));
                double up = RUPTURE_DUST_UP * (0.8 + random.nextDouble() * 0.4) * (0.8 + fill * 0.4);
                level.sendParticles(ParticleTypes.CLOUD, puff.x, y + 0.1, puff.z,
                    0, 0, up, 0, 1.0);
                level.sendParticles(ParticleTypes.POOF, puff.x, y + 0.05, puff.z,
                    0, 0, up * 0.5, 0, 1.0);
            }
        }
        // No rumble when disabled or when no station in the segment found a floor, which includes
        // segments too short to hold a station.
        if (rumble <= 0 || frontFloor == null) {
            return;
        }
        // Rumble volume runs from 0.6 to 1.0 of the configured level as fill rises.
        float volume = rumble * (0.6f + fill * RUMBLE_VOLUME_FILL);
        sound(level, frontAt, MIX_RUPTURE, frontFloor.state().getSoundType().getBreakSound(),
            volume, RUMBLE_PITCH + random.nextFloat() * RUMBLE_PITCH_SPAN);
        // Deep layers on alternating segments.
        if (deep) {
            sound(level, frontAt, MIX_RUPTURE, SoundEvents.DEEPSLATE_BREAK, volume * (RUMBLE_DEEP_SHARE), RUMBLE_DEEP_PITCH);
            sound(level, frontAt, MIX_RUPTURE, SoundEvents.CONDUIT_AMBIENT_SHORT,
                volume * (RUMBLE_PULSE_SHARE), RUMBLE_PULSE_PITCH);
        }
    }

    // ── Release ─────────────────────────────────────────────────────────────

    public static void releaseStep(ServerPlayer player, int level, boolean up) {
        // Pitch climbs 0.08 per level, so level 5 gives 1.1. A rise adds a full-body flash, a
        // chest burst and a heartbeat; either way all limbs are set to level / 10 directly,
        // bypassing limb's floor.
        float pitch = 0.7f + level * 0.08f;
        if (up) {
            LimbGlow.flash(player, Limb.ALL);
            KineticVoxel.burst(player.level(), chest(player), 0.5 + level * 0.09);
            sound(player, MIX_RELEASE, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, pitch);
            sound(player, MIX_RELEASE, SoundEvents.WARDEN_HEARTBEAT, 0.5f, 0.9f + level * 0.05f);
        } else {
            sound(player, MIX_RELEASE, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45f, pitch * 0.8f);
        }
        LimbGlow.set(player, Limb.ALL, level / 10f, THEME_RGB);
    }

    // Per-tick release visuals; more layers join as the level climbs.
    public static void releaseTick(ServerPlayer player, int level) {
        // A level of 0 or less clears the stride memory and does nothing else.
        if (level <= 0) {
            STRIDES.remove(player.getUUID());
            return;
        }
        ServerLevel world = player.level();
        RandomSource random = world.random;
        // Raises limbs to level / 10 without dimming any limb that is brighter.
        raiseAll(player, level / 10f);

        int tick = player.tickCount;
        Vec3 velocity = player.getKnownMovement();

        // Cadences shorten with level: specks every 12 − level ticks (11 at level 1, 2 at 10),
        // arcs every 7 − level / 2 with integer division (6 at level 3, 2 at 10), chest cubes
        // every 13 − level (7 at level 6, 3 at 10), each floored at 2.
        if (level >= RELEASE_SPECKS_FROM && tick % Math.max(2, 12 - level) == 0) {
            KineticVoxel.trail(world, hand(player, random.nextBoolean(), REACH_PALM, ARM_REST), velocity);
        }
        if (level >= RELEASE_ARCS_FROM && tick % Math.max(2, 7 - level / 2) == 0) {
            boolean off = random.nextBoolean();
            Vfx.pixelArc(world, hand(player, off, REACH_ELBOW, ARM_REST), hand(player, off, REACH_PALM, ARM_REST),
                3, 0x7B2CBF, THEME_RGB);
        }
        if (level >= RELEASE_CUBES_FROM && tick % Math.max(2, 13 - level) == 0) {
            KineticVoxel.trail(world, around(random, chest(player), 0.35), velocity);
        }
        if (level >= RELEASE_FOOTSTEPS_AT) {
            footstep(player, world);
        }
        // The hum runs from volume 0.15 and pitch 0.88 at level 1 to 0.42 and 1.6 at level 10.
        loop(player, MIX_CHARGE, "kinetic_release_hum", SoundEvents.BEACON_AMBIENT, 0.12f + level * 0.03f, 0.8f + level * 0.08f);
    }

    /**
     * Empties the bank: the depletion sound, all limbs set dark directly, a chest burst and the
     * stride memory dropped.
     */
    public static void releaseEmpty(ServerPlayer player) {
        bankEmpty(player);
        LimbGlow.set(player, Limb.ALL, 0f, THEME_RGB);
        KineticVoxel.burst(player.level(), chest(player), 0.9);
        STRIDES.remove(player.getUUID());
    }

    // ── Stockpile ───────────────────────────────────────────────────────────

    public static void stockpileStart(ServerPlayer player) {
        // Marks the player as stomping and gives both legs an opening glow of 0.25.
        KineticVisual.setStomping(player, true);
        limb(player, Limb.LEFT_LEG, 0.25f);
        limb(player, Limb.RIGHT_LEG, 0.25f);
    }

    // Each counted stomp: the planted foot flashes, leg glow climbs, the ground front widens.
    public static void stomp(ServerPlayer player, int index) {
        // Odd indices plant the right leg, even ones the left.
        ServerLevel level = player.level();
        Limb foot = index % 2 == 1 ? Limb.RIGHT_LEG : Limb.LEFT_LEG;
        LimbGlow.flash(player, foot);

        // Index 5 gives 0.45; index 12 gives 0.73, and from index 13 the 0.75 cap holds.
        float glow = Math.min(GLOW_STOMP_MAX, GLOW_STOMP_BASE + index * GLOW_STOMP_PER);
        limb(player, Limb.LEFT_LEG, glow);
        limb(player, Limb.RIGHT_LEG, glow);

        // Front radius and thickness stop growing at index 12, at 1.96 and 1.1; the chime pitch
        // reaches its 1.9 cap from index 20.
        int rise = Math.min(index, 12);
        Vfx.cubeFront(level, feet(player), 1.0 + rise * 0.08, 0.5 + rise * 0.05, 6, 0x7B2CBF, THEME_RGB);
        sound(player, MIX_CHARGE, SoundEvents.WARDEN_HEARTBEAT, 0.45f, 1.2f);
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_CHIME,
            0.5f, Math.min(1.9f, 0.7f + index * 0.06f));
    }

    public static void stockpileEnd(ServerPlayer player) {
        // Clears the stomping mark and drops both legs to the release floor.
        KineticVisual.setStomping(player, false);
        limb(player, Limb.LEFT_LEG, 0f);
        limb(player, Limb.RIGHT_LEG, 0f);
    }

    // Occasional trail behind a moving loose entity.
    public static void magnetTick(ServerLevel level, Entity loose) {
        // Adding the entity id staggers entities so each trails on its own eighth tick; it also
        // needs a horizontal speed squared above 0.002.
        Vec3 velocity = loose.getDeltaMovement();
        if ((loose.tickCount + loose.getId()) % 8 == 0 && velocity.horizontalDistanceSqr() > 0.002) {
            KineticVoxel.trail(level, loose.position().add(0, 0.15, 0), velocity);
        }
    }

    // Landing: ground front and sounds scaled by the fall distance.
    public static void landing(ServerPlayer player, float fall) {
        // Fall is capped at 15 blocks; at the cap the front is 3.25 wide and 1.4 thick, the hit
        // plays at full volume 1 and the chime at its 0.8 cap.
        float f = Math.min(fall, 15f);
        LimbGlow.flash(player, Limb.LEFT_LEG);
        LimbGlow.flash(player, Limb.RIGHT_LEG);
        Vfx.cubeFront(player.level(), feet(player), 1.0 + f * 0.15, 0.5 + f * 0.06, 8, 0x7B2CBF, THEME_RGB);
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_HIT, Math.min(1f, 0.3f + f * 0.06f), 0.6f);
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_CHIME, Math.min(0.8f, 0.2f + f * 0.05f), 0.8f);
    }

    // ── Bank ────────────────────────────────────────────────────────────────

    public static void bankFlash(ServerPlayer player) {
        // Body flash with a high chime.
        LimbGlow.flash(player, Limb.BODY);
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.2f);
    }

    /**
     * Two layered cues for a pour that has hit its cap.
     */
    public static void pourCapped(ServerPlayer player) {
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.35f, 1.9f);
        sound(player, MIX_CHARGE, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45f, 0.5f);
    }

    public static void bankEmpty(ServerPlayer player) {
        // Depletion sound only; releaseEmpty adds the visuals.
        sound(player, MIX_RELEASE, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.7f, 1.0f);
    }

    // Hold ended: clear limb glow and the hold's sound clock.
    public static void holdEnd(ServerPlayer player) {
        // limb keeps the release floor, so clearing here means back to that floor; removing the
        // clock lets the next hold play its tone and first beat again.
        limb(player, Limb.LEFT_ARM, 0f);
        limb(player, Limb.RIGHT_ARM, 0f);
        limb(player, Limb.LEFT_LEG, 0f);
        limb(player, Limb.RIGHT_LEG, 0f);
        HOLD_SOUND.remove(player.getUUID());
    }

    // Drops all per-player state.
    public static void forget(ServerPlayer player) {
        // A null player is ignored.
        if (player != null) {
            STRIDES.remove(player.getUUID());
            HOLD_SOUND.remove(player.getUUID());
        }
    }

    // ── Awaken ──────────────────────────────────────────────────────────────

    /** Inrush, burst, ground front and a full-body flash with sounds. */
    public static void awaken(ServerPlayer player) {
        // Inrush and burst at the chest, a wide ground front at the feet, a full-body flash, and
        // three release sounds.
        ServerLevel level = player.level();
        Vec3 chest = chest(player);
        KineticVoxel.inrush(level, chest, 4, 0, 1f);
        KineticVoxel.burst(level, chest, 2);
        Vfx.cubeFront(level, feet(player), 4, 1.2, 8, 0x7B2CBF, THEME_RGB);
        LimbGlow.flash(player, Limb.ALL);
        sound(player, MIX_RELEASE, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.7f);
        sound(player, MIX_RELEASE, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.8f);
        sound(player, MIX_RELEASE, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.9f);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static VoxelSprites.Look own(ServerPlayer player) {
        // Voxel look for this player, dimmed in their own view by OWNER_DIM.
        return KineticVoxel.lookFor(player, OWNER_DIM);
    }

    /** Pixel arc from {@code from} to {@code to}, dimmed in the owner's own view. */
    private static void ownArc(ServerPlayer player, Vec3 from, Vec3 to, int life, double scale) {
        // secondary carries the offset from start to end, not the end point itself.
        Vfx.effect(VfxEntity.Kind.KINETIC_PIXEL_ARC, from).scale(scale)
            .secondary(to.subtract(from))
            .color(0x7B2CBF, THEME_RGB)
            .lifetime(life).ownerView(player.getId(), OWNER_DIM).spawn(player.level());
    }

    /**
     * Build 0.5 gives a chime every round(4.5) = 5 ticks at pitch 1.35; pour layers join only
     * while pour is positive.
     */
    private static void chargeSound(ServerPlayer player, int ticks, float charge, float pour) {
        float build = Math.min(1f, charge + pour);
        // Chime quickens and rises as the charge builds.
        if (ticks % cadence(CHIME_SLOW, CHIME_FAST, build) == 0) {
            sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, Mth.lerp(build, 0.8f, 1.9f));
        }
        if (pour > 0f) {
            pourLayers(player, ticks, pour, 1.0f, THROW_MIX);
        }
    }

    /**
     * Overload at full mix.
     */
    private static void windupChime(ServerPlayer player, float progress, float register) {
        windupChime(player, progress, register, 1f);
    }

    /** Plays the charge tone at the start, then a chime whose pitch climbs with progress. */
    private static void windupChime(ServerPlayer player, float progress, float register, float mix) {
        // The tone is tried whenever progress is 0 or less but plays once per hold; the chime
        // plays on every call, so progress 1 on the leg register gives pitch 1.8 × 0.8 = 1.44.
        if (progress <= 0f) {
            chargeTone(player, register, mix);
        }
        sound(player, MIX_CHARGE, SoundEvents.AMETHYST_BLOCK_CHIME,
            WINDUP_CHIME_VOLUME * mix,
            Mth.lerp(progress, WINDUP_CHIME_PITCH, WINDUP_CHIME_PITCH_FULL) * register);
    }

    /** Plays the charge tone once per hold. */
    private static void chargeTone(ServerPlayer player, float register, float mix) {
        // The flag is set before playing, so even a muted tone counts as played for this hold.
        int[] clock = holdClock(player);
        if (clock[TONE_PLAYED] != 0) {
            return;
        }
        clock[TONE_PLAYED] = 1;
        sound(player, MIX_CHARGE, SoundEvents.BEACON_POWER_SELECT,
            TONE_VOLUME * mix, TONE_PITCH * register);
    }

    /**
     * Layers the heartbeat, the looping hum and random crackles, all scaled by mix and pitched by
     * register.
     */
    private static void pourLayers(ServerPlayer player, int ticks, float fill, float register, float mix) {
        pourBeat(player, ticks, fill, register, mix);
        // Looping hum that rises with the fill.
        loop(player, MIX_CHARGE, "kinetic_pour_hum", SoundEvents.CONDUIT_AMBIENT_SHORT,
            (HUM_VOLUME + fill * HUM_VOLUME_FILL) * mix,
            (HUM_PITCH + fill * HUM_PITCH_FILL) * register);
        // Random crackle above half fill, more likely as it fills.
        if (fill > CRACKLE_FROM && ticks % CRACKLE_EVERY == 0) {
            // Chance climbs from 0 just above half fill to 0.8 at full; fill 0.75 gives 0.4.
            RandomSource random = player.level().random;
            float chance = (fill - CRACKLE_FROM) / (1f - CRACKLE_FROM) * CRACKLE_CHANCE;
            if (random.nextFloat() < chance) {
                SoundEvent tick = random.nextBoolean()
                    ? SoundEvents.AMETHYST_CLUSTER_BREAK
                    : SoundEvents.AMETHYST_BLOCK_RESONATE;
                sound(player, MIX_CHARGE, tick, CRACKLE_VOLUME * mix,
                    (CRACKLE_PITCH + random.nextFloat() * CRACKLE_PITCH_SPAN) * register);
            }
        }
    }

    /**
     * Skips while fewer than the cadence's ticks have passed since the last beat; a tick count
     * below the stored one fires at once and resets the clock. Fill 0.5 gives a gap of round(8.5)
     * = 9 ticks.
     */
    private static void pourBeat(ServerPlayer player, int ticks, float fill, float register, float mix) {
        int[] clock = holdClock(player);
        int last = clock[LAST_BEAT];
        if (last != NO_BEAT && ticks >= last
            && ticks - last < cadence(BEAT_SLOW, BEAT_FAST, fill)) {
            return;
        }
        clock[LAST_BEAT] = ticks;
        sound(player, MIX_CHARGE, SoundEvents.WARDEN_HEARTBEAT, (BEAT_VOLUME + fill * BEAT_VOLUME_FILL) * mix,
            (BEAT_PITCH + fill * BEAT_PITCH_FILL) * register);
    }

    private static int[] holdClock(ServerPlayer player) {
        // New clocks start with no beat and the tone unplayed.
        return HOLD_SOUND.computeIfAbsent(player.getUUID(), id -> new int[]{ NO_BEAT, 0 });
    }

    private static void sling(ServerPlayer player, float register) {
        // Sweep sound at the player, pitched by register.
        sound(player, MIX_RELEASE, SoundEvents.PLAYER_ATTACK_SWEEP, SLING_VOLUME, SLING_PITCH * register);
    }

    private static void detonation(ServerLevel level, Vec3 at, float fill, float register) {
        // At fill 1 on the arm register: crack 0.6 at pitch 1.3, boom 0.75 at 0.7, anvil 0.32 at
        // 0.5.
        if (fill > CRACK_FROM) {
            sound(level, at, MIX_RELEASE, SoundEvents.LIGHTNING_BOLT_IMPACT,
                CRACK_VOLUME + fill * CRACK_VOLUME_FILL, CRACK_PITCH * register);
        }
        sound(level, at, MIX_RELEASE, SoundEvents.GENERIC_EXPLODE.value(),
            BOOM_VOLUME + fill * BOOM_VOLUME_FILL, (BOOM_PITCH - fill * BOOM_PITCH_FILL) * register);
        sound(level, at, MIX_RELEASE, SoundEvents.ANVIL_LAND,
            WEIGHT_VOLUME + fill * WEIGHT_VOLUME_FILL, WEIGHT_PITCH * register);
    }

    private static void releaseSound(ServerPlayer player, float power) {
        // Pitches fall as power rises; power 1 gives 0.9 and 1.1.
        sound(player, MIX_RELEASE, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, Mth.lerp(power, 1.3f, 0.9f));
        sound(player, MIX_RELEASE, SoundEvents.GENERIC_EXPLODE.value(), 0.3f + power * 0.6f, Mth.lerp(power, 1.6f, 1.1f));
        if (power > THROW_CRACK_FROM) {
            sound(player, MIX_RELEASE, SoundEvents.LIGHTNING_BOLT_IMPACT, THROW_CRACK_VOLUME_POWER * power, THROW_CRACK_PITCH);
        }
    }

    private static int cadence(int slow, int fast, float build) {
        // Interpolates from slow to fast by build clamped to 0..1 and rounds, and the max keeps
        // the result from going under fast; cadence(6, 3, 0.5) = round(4.5) = 5. Callers use the
        // result as a modulus, so fast must stay above 0.
        return Math.max(fast, Math.round(Mth.lerp(Mth.clamp(build, 0, 1), slow, fast)));
    }

    private static void limb(ServerPlayer player, Limb limb, float intensity) {
        // The requested intensity is raised to the release floor, so callers cannot dim a limb
        // below the current release glow.
        LimbGlow.set(player, limb, Math.max(intensity, floor(player)), THEME_RGB);
    }

    /** Raises every real limb that is below {@code floor}; never lowers one. */
    private static void raiseAll(ServerPlayer player, float floor) {
        // The 1/255 tolerance leaves a limb already within one step of the floor alone instead of
        // setting it again each tick.
        GlowState glow = LimbGlow.of(player);
        for (Limb l : Limb.REAL) {
            if (glow.intensity(l) < floor - 1f / 255f) {
                LimbGlow.set(player, l, floor, THEME_RGB);
            }
        }
    }

    /** Minimum limb glow: the release level for a kinetic charger, otherwise 0. */
    private static float floor(ServerPlayer player) {
        // Players of any other power get 0; a release level of 5 gives 0.5.
        PowerData data = PowerService.data(player);
        if (!"kinetic_charger".equals(data.powerId())) {
            return 0f;
        }
        return KineticBank.releaseLevel(data) / 10f;
    }

    private static void footstep(ServerPlayer player, ServerLevel level) {
        // Distance only accumulates on the ground; airborne ticks keep the running total. Each
        // 1.25 blocks walked resets it to 0 and spawns a small front, dropping any distance past
        // 1.25.
        double[] stride = STRIDES.computeIfAbsent(player.getUUID(), id -> new double[1]);
        if (!player.onGround()) {
            return;
        }
        stride[0] += player.getKnownMovement().horizontalDistance();
        if (stride[0] >= FOOTSTEP_BLOCKS) {
            stride[0] = 0;
            Vfx.cubeFront(level, feet(player), 1.1, 0.55, STEP_FRONT_LIFE, 0x7B2CBF, THEME_RGB);
        }
    }

    private static Limb arm(ServerPlayer player) {
        // Main-arm side limb, used for throw and strike glow.
        return player.getMainArm() == HumanoidArm.LEFT ? Limb.LEFT_ARM : Limb.RIGHT_ARM;
    }

    /** A point on the main arm, {@code reach} blocks from the shoulder at {@code armDeg} below the aim. */
    private static Vec3 hand(ServerPlayer player, double reach, double armDeg) {
        // Main-arm point with no shift along the aim.
        return hand(player, false, reach, armDeg);
    }

    /** @param alongAim shifts the point this many blocks along the aim direction. */
    private static Vec3 hand(ServerPlayer player, boolean offHand, double reach, double armDeg, double alongAim) {
        // armDeg is added to the player's pitch, whose positive direction is downward, so 90 puts
        // the arm 90 degrees below the aim.
        Vec3 at = AimUtil.shoulderHand(player.getEyePosition(), player.getYRot(), player.getXRot() + armDeg,
            AimUtil.handSign(player, offHand), SHOULDER_HALF_WIDTH, SHOULDER_DROP, reach);
        return alongAim == 0 ? at : at.add(AimUtil.direction(player.getYRot(), player.getXRot()).scale(alongAim));
    }

    private static Vec3 hand(ServerPlayer player, boolean offHand, double reach, double armDeg) {
        // Arm point with no shift along the aim.
        return hand(player, offHand, reach, armDeg, 0);
    }

    /** A point on an arm posed by pitch, yaw and roll, with the torso turned by {@code torsoYaw}. */
    private static Vec3 armPoint(ServerPlayer player, boolean offHand, double reach,
                                 double torsoYaw, double pitch, double yaw, double roll) {
        // The shoulder offset and the arm direction are built in a model frame, turned by the
        // torso yaw, then mapped to world by toWorld; side mirrors the result for the chosen arm.
        double side = AimUtil.handSign(player, offHand);
        double yawRad = Math.toRadians(player.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        Vec3 right = AimUtil.horizontalRight(player.getYRot());

        // Shoulder offset and arm axis in model space, rotated together.
        double[] shoulder = rotY(torsoYaw, new double[]{ -SHOULDER_HALF_WIDTH, 0, 0 });
        // The arm starts pointing down and is pitched by pitch plus the player's pitch, then
        // yawed, rolled and turned with the torso. With a level gaze, pitch −90 points straight
        // forward, and −200 gives (0, −0.94, 0.34), mostly up and a little back.
        double[] dir = rotY(torsoYaw, rotZ(roll, rotY(yaw, rotX(pitch + player.getXRot(),
            new double[]{ 0, 1, 0 }))));

        // The shoulder line sits 0.25 below the eye.
        Vec3 eye = player.getEyePosition().add(0, -SHOULDER_DROP, 0);
        return eye.add(toWorld(shoulder, side, right, forward))
            .add(toWorld(dir, side, right, forward).scale(reach));
    }

    /** Model space to world: x mirrored by {@code side} along right, y down, z backward. */
    private static Vec3 toWorld(double[] m, double side, Vec3 right, Vec3 forward) {
        // The world vector is right × (−x × side) + down × y + forward × (−z), so a shoulder x of
        // −0.31 lands 0.31 × side along right.
        return right.scale(-m[0] * side).add(0, -m[1], 0).add(forward.scale(-m[2]));
    }

    /**
     * Rotation about the x axis by degrees; positive angles turn y toward z.
     */
    private static double[] rotX(double deg, double[] v) {
        double c = Math.cos(Math.toRadians(deg));
        double s = Math.sin(Math.toRadians(deg));
        return new double[]{ v[0], c * v[1] - s * v[2], s * v[1] + c * v[2] };
    }

    /**
     * Rotation about the y axis by degrees; positive angles turn x toward −z.
     */
    private static double[] rotY(double deg, double[] v) {
        double c = Math.cos(Math.toRadians(deg));
        double s = Math.sin(Math.toRadians(deg));
        return new double[]{ c * v[0] + s * v[2], v[1], -s * v[0] + c * v[2] };
    }

    /**
     * Rotation about the z axis by degrees; positive angles turn x toward y.
     */
    private static double[] rotZ(double deg, double[] v) {
        double c = Math.cos(Math.toRadians(deg));
        double s = Math.sin(Math.toRadians(deg));
        return new double[]{ c * v[0] - s * v[1], s * v[0] + c * v[1], v[2] };
    }

    private static Vec3 feet(ServerPlayer player) {
        // 0.08 above the player's position, where the stomp, landing and footstep fronts are
        // placed.
        return player.position().add(0, 0.08, 0);
    }

    private static Limb leg(ServerPlayer player) {
        // Main-arm side leg, used for rupture glow and sole points.
        return player.getMainArm() == HumanoidArm.LEFT ? Limb.LEFT_LEG : Limb.RIGHT_LEG;
    }

    /** A point on the main-side leg, {@code reach} blocks from the hip at {@code legDeg} from straight down. */
    private static Vec3 foot(ServerPlayer player, double reach, double legDeg) {
        // The hip replaces the eye as origin and the pitch is absolute, 90 + legDeg, so LEG_CHARGE
        // −58 aims the leg at pitch 32 along the player's yaw; no vertical drop applies.
        return AimUtil.shoulderHand(player.position().add(0, HIP_HEIGHT, 0), player.getYRot(),
            90 + legDeg, AimUtil.handSign(player, false), HIP_HALF_WIDTH, 0, reach);
    }

    private static Vec3 chest(ServerPlayer player) {
        // Chest at 60% of the player's height.
        return player.position().add(0, player.getBbHeight() * 0.6, 0);
    }

    /** Random point on a ring of 70–100% of {@code reach} around a center, with some vertical spread. */
    private static Vec3 around(RandomSource random, Vec3 center, double reach) {
        // The vertical spread is ±0.4 × reach.
        double ang = random.nextDouble() * Math.PI * 2;
        double r = reach * (0.7 + random.nextDouble() * 0.3);
        return center.add(Math.cos(ang) * r, (random.nextDouble() - 0.5) * reach * 0.8, Math.sin(ang) * r);
    }

    private static Vec3 jitter(RandomSource random, double spread) {
        // Uniform in a cube of half-size spread on each axis.
        return new Vec3((random.nextDouble() - 0.5) * 2 * spread,
            (random.nextDouble() - 0.5) * 2 * spread,
            (random.nextDouble() - 0.5) * 2 * spread);
    }

    private static void sound(ServerPlayer player, Lab.Value group, SoundEvent event, float volume, float pitch) {
        // Plays at the player's feet position, not at the eye.
        sound(player.level(), player.position(), group, event, volume, pitch);
    }

    /** Keeps a looping sound alive for the player, scaled by {@code group}; silent at 0. */
    private static void loop(ServerPlayer player, Lab.Value group, String key, SoundEvent event,
                             float volume, float pitch) {
        // When the scaled volume is 0 or less, keep is not called for this tick.
        float heard = volume * group.getF();
        if (heard > 0f) {
            LoopSound.keep(player, key, event, SoundSource.PLAYERS, heard, pitch);
        }
    }

    /** Plays a sound with its volume scaled by {@code group}; silent at 0. */
    private static void sound(ServerLevel level, Vec3 pos, Lab.Value group, SoundEvent event, float volume, float pitch) {
        // All point sounds go out on the players sound source.
        float heard = volume * group.getF();
        if (heard <= 0f) {
            return;
        }
        Fx.sound(level, pos, event, SoundSource.PLAYERS, heard, pitch);
    }
}
