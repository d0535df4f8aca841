package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.caster.PlayerCaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Scorch and burning ground for the single-strike pyrokinetic abilities. Scorch stacks are branded on a target (up to
 * {@link #MAX_STACKS}, fading {@link #SCORCH_TICKS} after the last brand) until {@link #consume}d. A zone is a patch of
 * burning ground that pulses damage, fire and scorch on what stands in it; zones tick themselves once the first one
 * is laid.
 */
final class PyroHeat {
    private static final int MAX_STACKS = 5;
    private static final int SCORCH_TICKS = 200;
    /** Ticks between a zone's pulses. */
    private static final int ZONE_PULSE = 10;

    private PyroHeat() {}

    private record Scorch(int stacks, long until) {}

    private static final class Zone {
        private final UUID owner;
        private final ServerLevel level;
        private final Vec3 pos;
        private final double radius;
        private final float damage;
        private final int stacks;
        private int ticksLeft;

        private Zone(UUID owner, ServerLevel level, Vec3 pos, double radius, int ticks, float damage, int stacks) {
            this.owner = owner;
            this.level = level;
            this.pos = pos;
            this.radius = radius;
            this.ticksLeft = ticks;
            this.damage = damage;
            this.stacks = stacks;
        }
    }

    private static final Map<UUID, Scorch> SCORCHED = new ConcurrentHashMap<>();
    /** Touched on the server thread only. */
    private static final List<Zone> ZONES = new ArrayList<>();
    private static boolean registered;

    /** Brands {@code stacks} more scorch on {@code target}, refreshing its fade. */
    static void scorch(ServerPlayer player, LivingEntity target, int stacks) {
        ensureRegistered();
        long now = target.level().getGameTime();
        Scorch old = SCORCHED.get(target.getUUID());
        int have = old == null || old.until < now ? 0 : old.stacks;
        SCORCHED.put(target.getUUID(), new Scorch(Math.min(MAX_STACKS, have + stacks), now + SCORCH_TICKS));
        Fx.burst(player.level(), ParticleTypes.SMALL_FLAME, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0),
                3 * stacks, target.getBbWidth() * 0.4, 0.02);
    }

    /** Removes the target's scorch and returns how many stacks it still had. */
    static int consume(LivingEntity target) {
        Scorch s = SCORCHED.remove(target.getUUID());
        return s == null || s.until < target.level().getGameTime() ? 0 : s.stacks;
    }

    /** Lays burning ground of {@code radius} at {@code pos} for {@code ticks}. */
    static void addZone(ServerPlayer player, ServerLevel level, Vec3 pos, double radius, int ticks, float damage,
                        int stacks) {
        ensureRegistered();
        ZONES.add(new Zone(player.getUUID(), level, pos, radius, ticks, damage, stacks));
    }

    /** Throwing a charged fireball feeds the thrower's own heat, which overdrives into burns past its cap. */
    static void backfire(ServerPlayer player) {
        PyroHeatState.gainFireball(PlayerCaster.of(player));
    }

    private static void tickZones() {
        var it = ZONES.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            ServerPlayer owner = z.level.getServer().getPlayerList().getPlayer(z.owner);
            if (--z.ticksLeft <= 0 || owner == null) {
                it.remove();
                continue;
            }
            Fx.burst(z.level, ParticleTypes.FLAME, z.pos.add(0.0, 0.1, 0.0), 3, z.radius * 0.5, 0.01);
            if (z.ticksLeft % ZONE_PULSE != 0) {
                continue;
            }
            for (LivingEntity e : z.level.getEntitiesOfClass(LivingEntity.class, new AABB(z.pos, z.pos).inflate(z.radius, 1.5, z.radius),
                    t -> t != owner && t.isAlive() && Harm.allowed(owner, t)
                            && t.position().subtract(z.pos).horizontalDistanceSqr() <= z.radius * z.radius)) {
                Dmg.hurt(e, z.level, Dmg.by(owner, DamageTypes.IN_FIRE), z.damage);
                e.igniteForSeconds(2f);
                scorch(owner, e, z.stacks);
            }
        }
    }

    private static synchronized void ensureRegistered() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (!ZONES.isEmpty()) tickZones();
            // Faded brands are swept now and then, since consume only clears the bodies it visits.
            if (e.getServer().getTickCount() % SCORCH_TICKS == 0) {
                long now = e.getServer().overworld().getGameTime();
                SCORCHED.values().removeIf(s -> s.until < now);
            }
        });
        // Zones hold level references, so they must not outlive the server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            ZONES.clear();
            SCORCHED.clear();
        });
    }
}
