package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Shared effect vocabulary for the teleporter family.
 *
 * <ul>
 *   <li>{@link #ghost} — spawn a translucent player afterimage ({@link AfterimageEntity}) at the
 *       departure point.</li>
 *   <li>{@link #rift} — a void ring with portal and witch particles, where an actor leaves or
 *       arrives.</li>
 *   <li>{@link #gate} / {@link #gateFlat} — a portal effect; {@code gate} faces a given yaw
 *       (upright doorway), {@code gateFlat} lies flat.</li>
 *   <li>{@link #trail} — a beam between origin and destination.</li>
 * </ul>
 *
 * The shared {@link #VOID} tint keeps every teleporter effect on one motif.
 */
public final class TeleFx {
    private TeleFx() {}

    /** Shared teleporter tint. */
    static final int VOID = 0xB07AFF;

    /** Afterimage lifespan — a whisper of a ghost. */
    private static final int GHOST_TICKS = 14;

    /** Leave a translucent {@link AfterimageEntity} decoy on the departure point, plus a portal
     *  burst. Called <em>before</em> the actor moves. */
    static void ghost(ServerLevel level, ServerPlayer player) {
        AfterimageEntity decoy = new AfterimageEntity(AwakenedEntities.AFTERIMAGE.get(), level);
        Vec3 p = player.position();
        // Placed at the player's feet; the facing comes from body yaw, not head yaw.
        decoy.setPos(p.x, p.y, p.z);
        // Must be configured before addFreshEntity, so the spawn packet carries the id, yaw and
        // lifetime.
        decoy.configure(player.getUUID(), player.yBodyRot, GHOST_TICKS);
        level.addFreshEntity(decoy);
        Fx.burst(level, ParticleTypes.PORTAL, p.add(0, player.getBbHeight() * 0.5, 0), 26, 0.5, 0.3);
    }

    /** A void ring plus particle seasoning — the &quot;tear in space&quot; read. */
    static void rift(ServerLevel level, Vec3 pos) {
        Vfx.ring(level, pos, 0.8, VOID, 8);
        Fx.burst(level, ParticleTypes.PORTAL, pos, 24, 0.4, 0.35);
        Fx.burst(level, ParticleTypes.WITCH, pos, 8, 0.3, 0.1);
    }

    /** A portal at {@code center} of the given {@code radius}, rotated to {@code yawDeg} (degrees
     *  about Y), lasting {@code lifetime} ticks. */
    public static void gate(ServerLevel level, Vec3 center, double radius, int lifetime, float yawDeg) {
        Vfx.portal(level, center, radius, VOID, lifetime, yawDeg);
        gateDressing(level, center, radius);
    }

    /** A flat portal disc at {@code center} of the given {@code radius}, lasting {@code lifetime} ticks. */
    public static void gateFlat(ServerLevel level, Vec3 center, double radius, int lifetime) {
        Vfx.portalFlat(level, center, radius, VOID, lifetime);
        gateDressing(level, center, radius);
    }

    /**
     * gate and gateFlat share this one low-pitched sound (0.55).
     */
    private static void gateDressing(ServerLevel level, Vec3 center, double radius) {
        Fx.sound(level, center, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.55f);
    }

    /** A motion trail from {@code from} to {@code to}: a beam plus a burst of portal particles at
     *  the midpoint. Call after the actor has landed. */
    static void trail(ServerLevel level, Vec3 from, Vec3 to) {
        // Skipped when the endpoints are within 0.01 blocks (1e-4 squared), e.g. a blink that
        // barely moved.
        if (from.distanceToSqr(to) < 1e-4) return;
        Vfx.beam(level, from, to, 0.1, VOID, 5);
        // The particle spread is 0.2 per block of trail, so a 10-block trail spreads 2.0.
        Fx.burst(level, ParticleTypes.PORTAL, from.lerp(to, 0.5), 16,
                from.distanceTo(to) * 0.2, 0.1);
    }
}
