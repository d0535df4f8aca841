package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side state of {@link ClamberSeizeAbility}.
 *
 * <p><b>Clamber.</b> A small scaler clings to the side of a much taller entity and climbs while the key is held;
 * releasing lets go. At the top the climber is handed to {@link HitchControl} and rides on the mount.
 *
 * <p><b>Seize.</b> A brute scaler carries a much smaller entity in front of them. The hold ends on a second tap
 * ({@link #drop}), a throw ({@link #throwVictim}), after {@link #HOLD_TICKS}, or when a seized player breaks out by
 * struggling ({@link #struggle}). A thrown victim is hurt when it hits a wall or the ground.
 */
public final class SeizeControl {
    /** Blocks climbed per tick. */
    private static final double CLIMB_PER_TICK = 0.14;
    /** Longest a seize lasts before the victim slips free. */
    private static final int HOLD_TICKS = 200;
    /** Struggle presses a seized player needs to break out. */
    private static final int ESCAPE_PRESSES = 10;
    private static final double THROW_SPEED = 1.5;
    private static final float THROW_DAMAGE = 6.0F;
    /** How long a thrown victim is watched for its impact. */
    private static final int FLIGHT_TICKS = 40;

    private SeizeControl() {}

    private static final class Climb {
        private final LivingEntity mount;
        /** Horizontal offset from the mount's centre to the face being climbed. */
        private final Vec3 side;
        private double height;

        private Climb(LivingEntity mount, Vec3 side, double height) {
            this.mount = mount;
            this.side = side;
            this.height = height;
        }
    }

    private static final class Hold {
        private final LivingEntity victim;
        private final long until;
        private int struggles;

        private Hold(LivingEntity victim, long until) {
            this.victim = victim;
            this.until = until;
        }
    }

    private static final class Flight {
        private final LivingEntity victim;
        private final float damage;
        private int ticks;

        private Flight(LivingEntity victim, float damage) {
            this.victim = victim;
            this.damage = damage;
        }
    }

    /** Keyed by climber. */
    private static final Map<UUID, Climb> CLIMBS = new ConcurrentHashMap<>();
    /** Keyed by seizer. */
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();
    /** Victim → seizer. */
    private static final Map<UUID, UUID> SEIZED = new ConcurrentHashMap<>();
    /** Keyed by thrower. */
    private static final Map<UUID, Flight> FLIGHTS = new ConcurrentHashMap<>();

    public static boolean isClambering(ServerPlayer player) {
        return CLIMBS.containsKey(player.getUUID());
    }

    public static boolean isSeizing(ServerPlayer player) {
        return HOLDS.containsKey(player.getUUID());
    }

    public static boolean isSeizedVictim(LivingEntity entity) {
        return SEIZED.containsKey(entity.getUUID());
    }

    /** Starts climbing the face of {@code mount} the player stands at. */
    public static void beginClamber(ServerPlayer player, LivingEntity mount) {
        Vec3 off = player.position().subtract(mount.position()).multiply(1.0, 0.0, 1.0);
        // Standing inside the mount's centre falls back to the face the player looks away from.
        Vec3 dir = off.lengthSqr() < 1.0E-4 ? player.getLookAngle().multiply(-1.0, 0.0, -1.0).normalize() : off.normalize();
        Vec3 side = dir.scale((mount.getBbWidth() + player.getBbWidth()) * 0.5);
        double start = Math.max(0.0, Math.min(player.getY() - mount.getY(), mount.getBbHeight()));
        CLIMBS.put(player.getUUID(), new Climb(mount, side, start));
        Fx.sound(player.level(), player.position(), SoundEvents.LADDER_STEP, SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /** Letting go of the key while climbing drops the climber off the face. */
    public static void releaseClamberKey(ServerPlayer player) {
        Climb c = CLIMBS.remove(player.getUUID());
        if (c != null) {
            Vec3 away = c.side.normalize().scale(0.2);
            player.setDeltaMovement(away.x, 0.0, away.z);
            player.hurtMarked = true;
        }
    }

    /** Clamps {@code victim} in front of the seizer. */
    public static void beginSeize(ServerPlayer player, LivingEntity victim) {
        HOLDS.put(player.getUUID(), new Hold(victim, player.level().getGameTime() + HOLD_TICKS));
        SEIZED.put(victim.getUUID(), player.getUUID());
        if (victim instanceof Mob m) {
            m.setTarget(null);
            m.getNavigation().stop();
        }
        Fx.sound(player.level(), victim.position(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8F, 0.7F);
        sync(player, victim);
    }

    /** Lets the carried victim go where it is. */
    public static void drop(ServerPlayer player) {
        Hold h = HOLDS.remove(player.getUUID());
        if (h == null) {
            return;
        }
        SEIZED.remove(h.victim.getUUID());
        h.victim.setDeltaMovement(Vec3.ZERO);
        h.victim.resetFallDistance();
        sync(player, h.victim);
    }

    /** Throws the carried victim along the seizer's look; false when nothing is carried. */
    public static boolean throwVictim(ServerPlayer player) {
        Hold h = HOLDS.remove(player.getUUID());
        if (h == null) {
            return false;
        }
        SEIZED.remove(h.victim.getUUID());
        Vec3 look = player.getLookAngle();
        h.victim.setDeltaMovement(look.x * THROW_SPEED, Math.max(look.y * THROW_SPEED, 0.0) + 0.3, look.z * THROW_SPEED);
        h.victim.hurtMarked = true;
        FLIGHTS.put(player.getUUID(), new Flight(h.victim,
                MasteryScaling.scaledDamage(THROW_DAMAGE, player, "ClamberSeizeAbility")));
        Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9F, 0.6F);
        sync(player, h.victim);
        return true;
    }

    /** Moves {@code entity} to {@code spot} and stops its motion and fall. */
    public static void pinTo(LivingEntity entity, Vec3 spot) {
        entity.teleportTo(spot.x, spot.y, spot.z);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.resetFallDistance();
    }

    /** One struggle press of a seized player; at {@link #ESCAPE_PRESSES} they break out. */
    static void struggle(ServerPlayer victim) {
        UUID seizer = SEIZED.get(victim.getUUID());
        Hold h = seizer == null ? null : HOLDS.get(seizer);
        if (h == null) {
            return;
        }
        if (++h.struggles < ESCAPE_PRESSES) {
            Fx.burst(victim.level(), ParticleTypes.CRIT, victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0), 2, 0.2, 0.05);
            return;
        }
        HOLDS.remove(seizer);
        SEIZED.remove(victim.getUUID());
        victim.setDeltaMovement(0.0, 0.4, 0.0);
        victim.hurtMarked = true;
        victim.displayClientMessage(Component.translatable("awakened.scaler.broke_free"), true);
        ServerPlayer holder = victim.level().getServer().getPlayerList().getPlayer(seizer);
        if (holder != null) {
            sync(holder, victim);
        } else {
            RayEffects.syncRestraint(victim);
        }
    }

    /** Per-tick upkeep of the player's climb, carried victim and thrown victim. */
    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        Climb c = CLIMBS.get(id);
        if (c != null) {
            tickClimb(player, c);
        }
        Hold h = HOLDS.get(id);
        if (h != null) {
            LivingEntity v = h.victim;
            if (!v.isAlive() || v.isRemoved() || v.level() != player.level() || !player.isAlive()
                    || player.level().getGameTime() > h.until) {
                drop(player);
            } else {
                Vec3 fwd = player.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
                double reach = (player.getBbWidth() + v.getBbWidth()) * 0.5 + 0.3;
                pinTo(v, player.position().add(fwd.x * reach, player.getBbHeight() * 0.55 - v.getBbHeight() * 0.5,
                        fwd.z * reach));
            }
        }
        Flight f = FLIGHTS.get(id);
        if (f != null) {
            tickFlight(player, f);
        }
    }

    private static void tickClimb(ServerPlayer player, Climb c) {
        LivingEntity mount = c.mount;
        if (!mount.isAlive() || mount.isRemoved() || mount.level() != player.level() || !player.isAlive()) {
            CLIMBS.remove(player.getUUID());
            return;
        }
        c.height += CLIMB_PER_TICK;
        if (c.height >= mount.getBbHeight()) {
            // Reached the top: ride the mount as a hitch, or just stand up there if that fails.
            CLIMBS.remove(player.getUUID());
            if (!HitchControl.begin(player, mount)) {
                pinTo(player, mount.position().add(0.0, mount.getBbHeight(), 0.0));
            }
            Fx.sound(player.level(), player.position(), SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 0.7F, 1.5F);
            return;
        }
        pinTo(player, mount.position().add(c.side.x, c.height, c.side.z));
        if (player.tickCount % 6 == 0) {
            Fx.sound(player.level(), player.position(), SoundEvents.LADDER_STEP, SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    private static void tickFlight(ServerPlayer thrower, Flight f) {
        LivingEntity v = f.victim;
        f.ticks++;
        if (!v.isAlive() || v.isRemoved() || f.ticks > FLIGHT_TICKS) {
            FLIGHTS.remove(thrower.getUUID());
            return;
        }
        // The first ticks are skipped so the victim leaves the ground it was thrown from.
        if (f.ticks > 2 && (v.horizontalCollision || v.onGround())) {
            FLIGHTS.remove(thrower.getUUID());
            ServerLevel level = Dmg.serverLevel(thrower);
            Dmg.hurt(v, level, Dmg.by(thrower, DamageTypes.PLAYER_ATTACK), f.damage);
            Fx.burst(level, ParticleTypes.CLOUD, v.position(), 8, v.getBbWidth() * 0.5, 0.05);
            Fx.sound(level, v.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.9F, 0.8F);
        }
    }

    /** Ends everything the player takes part in: their climb, hold and throw, and any seize holding them. */
    public static void clearPlayer(ServerPlayer player) {
        CLIMBS.remove(player.getUUID());
        FLIGHTS.remove(player.getUUID());
        drop(player);
        UUID seizer = SEIZED.remove(player.getUUID());
        if (seizer != null) {
            HOLDS.remove(seizer);
            ServerPlayer holder = player.level().getServer().getPlayerList().getPlayer(seizer);
            if (holder != null) {
                RayEffects.syncRestraint(holder);
            }
        }
        RayEffects.syncRestraint(player);
    }

    private static void sync(ServerPlayer seizer, LivingEntity victim) {
        RayEffects.syncRestraint(seizer);
        if (victim instanceof ServerPlayer sp) {
            RayEffects.syncRestraint(sp);
        }
    }
}
