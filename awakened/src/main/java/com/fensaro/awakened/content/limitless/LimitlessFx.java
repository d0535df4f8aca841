/*
 * Plays the sounds, particles and shakes for Limitless techniques. One-shot effects go through Fx
 * at a position, and looped sounds go through LoopSound, attached to an entity under a string key.
 * Each keep has a matching stop with the same key and entity, and those stops are where a loop is
 * ended. Where the existing comments describe volume, the first float after the SoundSource is the
 * volume and the second is the pitch.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** One place that knows how Limitless techniques sound. */
public final class LimitlessFx {

    /**
     * Each key names one loop, and the same key has to be used in both keep and stop.
     */
    private static final String KEY_ORB_HUM = "limitless.blue.hum";
    private static final String KEY_PULL = "limitless.blue.pull";
    private static final String KEY_RED_GATHER = "limitless.red.gather";
    private static final String KEY_RCT_HUM = "limitless.rct.hum";

    private LimitlessFx() {
    }

    // --- Infinity stops ---

    /** A shot was stopped: an amethyst resonance. */
    public static void shotStopped(final ServerLevel level, final Vec3 at) {
        // This is quieter and higher-pitched than the melee stop below.
        Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.45f, 1.7f);
    }

    /** A melee hit was stopped: a low amethyst hit. */
    public static void meleeStopped(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.8f, 0.55f);
    }

    // --- Blue ---

    /** The orb opens: a breeze inhale, plus a conduit activation when the orb is not held. */
    public static void orbOpened(final ServerLevel level, final Vec3 at, final boolean held) {
        Fx.sound(level, at, SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 1.0f, 0.7f);
        // A held orb gets only the breeze inhale.
        if (!held) Fx.sound(level, at, SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /** A slam: a strong attack, a hollow door hit, and crit particles. */
    public static void blueSlam(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 1.0f, 0.6f);
        Fx.sound(level, at, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 0.5f, 0.8f);
        Fx.burst(level, ParticleTypes.CRIT, at, 8, 0.3, 0.25);
    }

    /** A snap: a sweep and a wing flap. */
    public static void blueSnap(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.5f);
        Fx.sound(level, at, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /** Implosion: the mace smash-ground, an anchor depleting, a wide faint shake. */
    public static void blueImploded(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.2f, 0.55f);
        // RESPAWN_ANCHOR_DEPLETE is a Holder rather than a plain SoundEvent, so its value() is
        // passed.
        Fx.sound(level, at, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.9f, 0.6f);
        Fx.shake(level, at, 16.0, 0.12f, 1, 8);
    }

    /** Pop: a sonic-boom crack and a beacon wink. */
    public static void bluePopped(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7f, 1.5f);
        Fx.sound(level, at, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 1.8f);
    }

    /** The orb hums while deployed; its volume follows {@code presence}. */
    public static void orbHum(final net.minecraft.world.entity.Entity orb, final float presence) {
        // The volume runs from 0.35 at presence 0 to 0.9 at presence 1, and the pitch stays fixed
        // at 1.35.
        LoopSound.keep(orb, KEY_ORB_HUM, SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS,
            0.35f + 0.55f * presence, 1.35f);
    }

    /** Orb collapsed: the hum cuts and the conduit goes dark. */
    public static void orbCollapsed(final ServerLevel level, final net.minecraft.world.entity.Entity orb) {
        // The loop is stopped on the orb entity it was kept on; the one-shot conduit sound then
        // plays at the orb's position.
        LoopSound.stop(orb, KEY_ORB_HUM);
        Fx.sound(level, orb.position(), SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.5f);
    }

    // --- Pull ---

    /** The pull starts: a breeze charge. */
    public static void pullStarted(final ServerLevel level, final net.minecraft.world.entity.Entity caster) {
        Fx.sound(level, caster.position(), SoundEvents.BREEZE_CHARGE, SoundSource.PLAYERS, 0.9f, 1.1f);
    }

    /** Sustained wind rush, scaled to speed. */
    public static void pulling(final net.minecraft.world.entity.Entity caster, final double speed) {
        // Speed is scaled by 1.6 and capped at 1. For example, speed 0.8 gives s 0.5, which means
        // volume 0.4 and pitch 1.1. Any speed of 1.6 or more gives volume 0.65 and pitch 1.3.
        final float s = (float) Math.min(1.0, speed / 1.6);
        LoopSound.keep(caster, KEY_PULL, SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS,
            0.15f + 0.5f * s, 0.9f + 0.4f * s);
    }

    /** Wind rush released. */
    public static void pullEnded(final net.minecraft.world.entity.Entity caster) {
        LoopSound.stop(caster, KEY_PULL);
    }

    // --- Red ---

    /** Gathering red: a beacon hum rising with {@code u}. */
    public static void redGathering(final net.minecraft.world.entity.Entity caster, final float u) {
        // At u 0 this is volume 0.35 and pitch 1.2, and at u 1 it is volume 0.8 and pitch 2.0.
        LoopSound.keep(caster, KEY_RED_GATHER, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
            0.35f + 0.45f * u, 1.2f + 0.8f * u);
    }

    /**
     * Stops the gather loop that redGathering keeps on the same caster.
     */
    public static void redGatherEnded(final net.minecraft.world.entity.Entity caster) {
        LoopSound.stop(caster, KEY_RED_GATHER);
    }

    /** Red fires: a breeze shoot. */
    public static void redFired(final ServerLevel level, final Vec3 from) {
        Fx.sound(level, from, SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.9f, 1.6f);
    }

    /** The impulse lands: the wind-charge burst, a generic blast, a knockback hit and a shake. */
    public static void redBurst(final ServerLevel level, final Vec3 at) {
        // WIND_CHARGE_BURST and GENERIC_EXPLODE are Holders, hence value(). This is the loudest
        // group in the class, at volumes up to 2.0.
        Fx.sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 2.0f, 0.5f);
        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.55f);
        Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.2f, 0.5f);
        Fx.shake(level, at, 20.0, 0.22f, 2, 10);
    }

    /** A hollow thud and a puff. */
    public static void redSlam(final ServerLevel level, final Vec3 at) {
        Fx.sound(level, at, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.PLAYERS, 0.7f, 0.7f);
        // Six poof particles accompany the thud.
        Fx.burst(level, ParticleTypes.POOF, at, 6, 0.15, 0.02);
    }

    // --- RCT ---

    /** RCT starts: an enchanting table chime. */
    public static void rctStarted(final ServerLevel level, final net.minecraft.world.entity.Entity caster) {
        Fx.sound(level, caster.position(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    /**
     * Unlike the other loops, the RCT hum uses fixed volume and pitch.
     */
    public static void rctHum(final net.minecraft.world.entity.Entity caster) {
        LoopSound.keep(caster, KEY_RCT_HUM, SoundEvents.CONDUIT_AMBIENT_SHORT, SoundSource.PLAYERS, 0.35f, 1.8f);
    }

    public static void rctEnded(final net.minecraft.world.entity.Entity caster) {
        // Stops the loop that rctHum started on this caster.
        LoopSound.stop(caster, KEY_RCT_HUM);
    }

    /** A swing refused during RCT. */
    public static void rctSwingRefused(final ServerLevel level, final net.minecraft.world.entity.Entity caster) {
        // Called from LimitlessEvents when a swing is cancelled during a live RCT cast.
        Fx.sound(level, caster.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.8f, 1.0f);
    }
}
