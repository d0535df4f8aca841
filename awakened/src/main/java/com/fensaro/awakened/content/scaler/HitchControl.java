package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side state of a small scaler latched onto a bigger mount — see {@link HitchStompAbility} for the entry point.
 *
 * <p><b>Ride point.</b> A non-player mount is ridden directly. A player mount gets a {@link GripAnchorEntity} that the
 * rider rides instead; every tick the anchor is moved to the mount's position raised by its bounding-box height plus a
 * small lift, so the rider sits on top of the mount.
 *
 * <p><b>Scale gate.</b> The rider must stay at most {@link SizeStage#SMALL}; growing past it severs the hitch. The check
 * runs every tick in {@link #tick} via {@link Scaling#stage}.
 *
 * <p><b>Thrash.</b> After {@link #THRASH_INTERVAL} ticks, and every {@link #THRASH_INTERVAL} ticks after that, the mount
 * thrashes with {@link #THRASH_CHANCE}. A thrash pushes the rider through {@link Harm#push} and clears a mob's target;
 * with {@link #SHAKE_OFF_CHANCE} it then throws the rider off. Speck-sized riders are exempt
 * ({@link Scaling#isSpeck}).
 *
 * <p><b>Dismount hop.</b> {@link #detach} with {@code hop=true} launches the rider upward with {@link #HOP_VELOCITY} and a
 * cloud burst.
 */
public final class HitchControl {
    /** Ticks between thrash attempts while the hitch holds. */
    private static final int THRASH_INTERVAL = 60;
    /** Chance per attempt that the mount actually thrashes. */
    private static final float THRASH_CHANCE = 0.35f;
    /** Given a thrash, chance that it throws the rider clean off the mount. */
    private static final float SHAKE_OFF_CHANCE = 0.4f;
    /** Upward velocity of a dismount hop or a shake-off throw. */
    private static final double HOP_VELOCITY = 0.35;

    private HitchControl() {}

    /**
     * One per rider. nextThrash is the game time of the next thrash attempt.
     */
    private static final class Latch {
        private final LivingEntity mount;
        private final GripAnchorEntity anchor;
        private long nextThrash;

        private Latch(LivingEntity mount, GripAnchorEntity anchor, long nextThrash) {
            this.mount = mount;
            this.anchor = anchor;
            this.nextThrash = nextThrash;
        }

        /** The entity actually ridden: a {@link GripAnchorEntity} for a player mount, the mount itself otherwise. */
        private Entity vehicle() {
            return anchor != null ? anchor : mount;
        }
    }

    /**
     * Keyed by rider UUID, so a rider holds at most one hitch. Held in memory only.
     */
    private static final Map<UUID, Latch> LATCHES = new ConcurrentHashMap<>();

    public static boolean isLatched(ServerPlayer player) {
        return LATCHES.containsKey(player.getUUID());
    }

    /**
     * Starts a hold on {@code mount} (see class doc).
     * @param rider initiator of hold
     * @param mount attach target
     * @return {@code false} if the rider could not be mounted
     */
    public static boolean begin(ServerPlayer rider, LivingEntity mount) {
        GripAnchorEntity anchor = null;
        if (mount instanceof Player) {
            anchor = spawnRideAnchor(mount);
            boolean mounted = forceRide(rider, anchor);
            // Discard the fresh anchor so a failed mount leaves no stray entity behind.
            if (!mounted) {
                anchor.discard();
                return false;
            }
        } else if (!forceRide(rider, mount)) {
            return false;
        }
        // The first attempt comes one interval after latching, e.g. latch at game time 1000, first
        // attempt at 1060.
        LATCHES.put(rider.getUUID(), new Latch(mount, anchor, rider.level().getGameTime() + THRASH_INTERVAL));
        return true;
    }

    /** Forced mount of {@code vehicle} by {@code rider}. */
    private static boolean forceRide(ServerPlayer rider, Entity vehicle) {
        return rider.startRiding(vehicle, true, true);
    }

    /** Spawns a {@link GripAnchorEntity} at the ride point over {@code mount} (see class doc, Ride point). */
    private static GripAnchorEntity spawnRideAnchor(LivingEntity mount) {
        ServerLevel level = (ServerLevel) mount.level();
        GripAnchorEntity anchor = new GripAnchorEntity(AwakenedEntities.GRIP_ANCHOR.get(), level);
        Vec3 p = ridePoint(mount);
        anchor.setPos(p.x, p.y, p.z);
        level.addFreshEntity(anchor);
        return anchor;
    }

    private static Vec3 ridePoint(LivingEntity mount) {
        // The anchor sits 0.15 above the mount's head, e.g. a 1.8-tall mount at y=64 puts it at
        // y=65.95.
        return mount.position().add(0.0, mount.getBbHeight() + 0.15, 0.0);
    }

    /**
     * Per-tick upkeep: severs the hold on mount death or removal, a level change, rider death, dismount, or growing past
     * SMALL; otherwise resets fall distance, moves the anchor to the current ride point and drives the periodic thrash.
     */
    public static void tick(ServerPlayer rider) {
        Latch l = LATCHES.get(rider.getUUID());
        if (l == null) {
            return;
        }
        LivingEntity mount = l.mount;
        // Comparing with vehicle() catches a rider who dismounted by other means, whether they
        // rode the anchor or the mount.
        if (!mount.isAlive() || mount.isRemoved() || mount.level() != rider.level() || !rider.isAlive()
                || rider.getVehicle() != l.vehicle()) {
            detach(rider, false);
            return;
        }
        // Sever when the rider grows past the SMALL scale gate.
        if (Scaling.stage(PowerService.data(rider)).scale() > SizeStage.SMALL.scale() + 0.001f) {
            detach(rider, false);
            return;
        }
        // Reset every tick so the mount's jumps and falls never build up fall damage for the
        // rider.
        rider.fallDistance = 0.0;
        if (l.anchor != null) { // re-anchor to wherever the mount is NOW -- see class doc, "Ride point"
            Vec3 p = ridePoint(mount);
            l.anchor.setPos(p.x, p.y, p.z);
            // Clears any motion so only setPos decides where the anchor is.
            l.anchor.setDeltaMovement(Vec3.ZERO);
        }
        long now = rider.level().getGameTime();
        // A speck-sized rider is never thrashed.
        if (!Scaling.isSpeck(rider) && now >= l.nextThrash) {
            // The next attempt is scheduled before thrash runs, whether or not this one thrashes;
            // thrash may remove the latch.
            l.nextThrash = now + THRASH_INTERVAL;
            thrash(rider, mount);
        }
    }

    /**
     * Ends the hold — the rider stops riding the vehicle and any anchor is discarded.
     * @param hop whether to launch the rider upward with a cloud burst
     */
    public static void detach(ServerPlayer rider, boolean hop) {
        // Removing first makes a second detach for the same rider a no-op.
        Latch l = LATCHES.remove(rider.getUUID());
        if (l == null) {
            return;
        }
        if (rider.getVehicle() == l.vehicle()) {
            rider.stopRiding();
        }
        if (l.anchor != null) {
            l.anchor.discard();
        }
        rider.fallDistance = 0.0;
        if (hop) {
            rider.setDeltaMovement(0.0, HOP_VELOCITY, 0.0);
            // hurtMarked makes the server send the new velocity to the player's client.
            rider.hurtMarked = true;
            if (rider.level() instanceof ServerLevel sl) {
                Fx.burst(sl, ParticleTypes.CLOUD, rider.position(), 6, 0.2, 0.03);
                Fx.sound(sl, rider.position(), SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 0.6f, 1.6f);
            }
        }
    }

    /** One thrash attempt — see class doc's "Thrash". A shake-off throws the rider free. */
    private static void thrash(ServerPlayer rider, LivingEntity mount) {
        RandomSource r = mount.getRandom();
        // Each attempt thrashes with chance 0.35; a shake-off follows with 0.4 of that, so 0.14
        // per attempt, once every 60 ticks.
        if (r.nextFloat() >= THRASH_CHANCE) {
            return;
        }
        // Random horizontal push in [-0.25, 0.25) on each axis, 0.28 upward.
        Harm.push(rider, mount, (r.nextFloat() - 0.5) * 0.5, 0.28, (r.nextFloat() - 0.5) * 0.5);
        if (mount instanceof Mob m) {
            m.setTarget(null);
        }
        if (mount.level() instanceof ServerLevel sl) {
            Vec3 top = mount.position().add(0.0, mount.getBbHeight(), 0.0);
            Fx.burst(sl, ParticleTypes.CLOUD, top, 8, mount.getBbWidth() * 0.5, 0.06);
            Fx.sound(sl, mount.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 0.7f, 0.7f);
        }
        if (r.nextFloat() < SHAKE_OFF_CHANCE) { // the shake-off -- throws the rider clear
            // Dismount first so the throw velocity applies to a rider who is no longer mounted.
            detach(rider, false);
            // Random horizontal throw in [-0.3, 0.3) on each axis, with the hop's upward speed.
            rider.setDeltaMovement((r.nextFloat() - 0.5) * 0.6, HOP_VELOCITY, (r.nextFloat() - 0.5) * 0.6);
            rider.hurtMarked = true;
            rider.displayClientMessage(Component.translatable("awakened.scaler.shaken_off"), true);
        }
    }
}
