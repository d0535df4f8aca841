package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent fallout: clouds of radioactive particles that linger at a spot, damaging anything that
 * stands inside until they burn out. Server-managed in a static registry so they live past the
 * ability that created them.
 */
public final class Fallout {

    private static final int PULSE_INTERVAL = 15;   // contact-damage cadence (~0.75s)
    private static final int POISON_TICKS = 60;

    /**
     * One static list serves every level. Each cloud keeps its own level.
     */
    private static final List<Cloud> CLOUDS = new ArrayList<>();
    // Guards against ticking the clouds more than once per server tick.
    private static int lastTick = -1;

    private Fallout() {}

    public static void add(ServerPlayer source, ServerLevel level, Vec3 center, double radius,
                           int durationTicks, float damagePerPulse) {
        Cloud c = new Cloud();
        c.level = level;
        c.center = center;
        c.radius = radius;
        c.expiry = level.getGameTime() + durationTicks;
        c.damagePerPulse = damagePerPulse;
        c.source = source.getUUID();
        CLOUDS.add(c);
    }

    public static void tickAll(MinecraftServer server) {
        // The guard uses the server tick count, so extra calls within the same tick do nothing.
        int now = server.getTickCount();
        if (now == lastTick) {
            return;
        }
        lastTick = now;
        Iterator<Cloud> it = CLOUDS.iterator();
        while (it.hasNext()) {
            Cloud c = it.next();
            // Expiry reads the cloud's level game time, while pulse and haze cadence follow the
            // server tick count. A cloud whose level belongs to an earlier server (a closed world)
            // is dropped as well.
            if (c.level.getGameTime() >= c.expiry || c.level.getServer() != server) {
                it.remove();
                continue;
            }
            renderHaze(c, now);
            // Pulses fall on global multiples of 15, so a new cloud's first pulse comes within 15
            // ticks of placement, not at a fixed offset.
            if (now % PULSE_INTERVAL == 0) {
                pulse(c);
            }
        }
    }

    private static void renderHaze(Cloud c, int now) {
        Vec3 base = c.center.add(0, 0.3, 0);
        if (now % 2 == 0) {
            // The fallout wisps, plus a faint smoke plume to give the haze body.
            NuclearFx.scatter(c.level, AwakenedParticles.FALLOUT, base, c.radius * 0.5, 2, c.radius * 0.75);
        }
        if (now % 10 == 0) {
            NuclearFx.scatter(c.level, AwakenedParticles.SMOKE, base, c.radius * 0.4, 1, c.radius * 0.5);
        }
    }

    // Stand in it and the dose gets through: the damage lands direct and the toxins follow.
    private static void pulse(Cloud c) {
        // The box reaches 2 blocks vertically, and the distance filter then trims it to a sphere.
        // Vertical reach is therefore the smaller of 2 and the radius.
        AABB box = new AABB(c.center, c.center).inflate(c.radius, 2, c.radius);
        ServerPlayer src = sourcePlayer(c.level, c.source);
        for (LivingEntity e : c.level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && entity.distanceToSqr(c.center) <= c.radius * c.radius)) {
            // The caster is excluded by UUID, which holds even while they are offline.
            if (e.getUUID().equals(c.source)) {
                continue; // the casting player is never caught in their own fallout
            }
            Dmg.hurt(e, c.level, magicFrom(c.level, c.source), c.damagePerPulse);
            // Amplifier 1 is Poison II, lasting 3 seconds. When the caster is not online, src is
            // null.
            Harm.effect(src, e, new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 1));
            Harm.effect(src, e, new MobEffectInstance(MobEffects.WEAKNESS, POISON_TICKS, 0));
        }
    }

    private static DamageSource magicFrom(ServerLevel level, UUID source) {
        ServerPlayer src = sourcePlayer(level, source);
        // With the caster not on the server, the damage falls back to plain magic with no
        // attacker.
        return src != null ? Dmg.by(src, DamageTypes.MAGIC) : level.damageSources().magic();
    }

    private static ServerPlayer sourcePlayer(ServerLevel level, UUID source) {
        // The lookup covers the whole server's player list, not just this level.
        return source == null ? null : level.getServer().getPlayerList().getPlayer(source);
    }

    private static final class Cloud {
        private ServerLevel level;
        private Vec3 center;
        private double radius;
        private long expiry;
        private float damagePerPulse;
        private UUID source;
    }
}
