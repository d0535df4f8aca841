package com.fensaro.awakened.content.vfx;

import com.fensaro.awakened.core.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server bolts that travel rather than snap. Each bolt moves toward a point supplied every tick, so it
 * can follow a moving target, draws a sphere plus a short beam along its last step, then resolves on
 * arrival; a target that becomes unavailable makes the bolt fizzle.
 */
@EventBusSubscriber(modid = "awakened")
public final class VfxBolt {
    private VfxBolt() {
    }

    /**
     * The travelling bolt's look: a {@code core}-colored sphere in its {@code color} glow, trailing
     * beam stretches of {@code trailHalfWidth}, with optional particle {@code motes}.
     */
    public record Look(int color, int core, double radius, double trailHalfWidth, float intensity,
                       @Nullable ParticleOptions motes) {
        /** A simple bolt: core defaults to white. */
        public static Look of(int color, double radius) {
            // The trail is 0.35 of the radius and intensity is 1.3: radius 0.4 gives a trail
            // half-width of 0.14.
            return new Look(color, 0xFFFFFF, radius, radius * 0.35, 1.3f, null);
        }

        /**
         * Records are immutable, so each tweak returns a new Look and leaves the original
         * unchanged.
         */
        public Look core(int hotCore) {
            return new Look(color, hotCore, radius, trailHalfWidth, intensity, motes);
        }

        /** Particles scattered around the bolt every tick, or null for none. */
        public @Nullable ParticleOptions motes() {
            return motes;
        }

        public Look motes(ParticleOptions m) {
            return new Look(color, core, radius, trailHalfWidth, intensity, m);
        }
    }

    /** Lifetime of each head sphere. */
    private static final int HEAD_TICKS = 4;
    /** Lifetime of each trail stretch. */
    private static final int TRAIL_TICKS = 5;

    private static final class Mover {
        final ServerLevel level;
        final Supplier<Vec3> target;
        final int travelTicks;
        final @Nullable Look look;
        final Consumer<Vec3> onArrive;
        Vec3 front;
        int tick;

        Mover(ServerLevel level, Vec3 from, Supplier<Vec3> target,
              int travelTicks, @Nullable Look look, Consumer<Vec3> onArrive) {
            this.level = level;
            this.front = from;
            this.target = target;
            // A travel time of zero or less becomes 1, so such a bolt resolves on its first tick.
            this.travelTicks = Math.max(1, travelTicks);
            this.look = look;
            this.onArrive = onArrive;
        }
    }

    /**
     * A plain list shared by every level, changed by fire, delay and tickAll, so calls belong on
     * the server thread.
     */
    private static final List<Mover> ACTIVE = new ArrayList<>();
    /**
     * -1 can never equal a tick count, so the first tick after start or stop always runs.
     */
    private static int lastTick = -1;

    /**
     * Fire a bolt that flies from {@code from} to the target point over {@code travelTicks}, then calls
     * {@code onArrive} with the position it resolved on.
     */
    public static void fire(ServerLevel level, Vec3 from, Supplier<Vec3> target,
                            int travelTicks, Look look, Consumer<Vec3> onArrive) {
        ACTIVE.add(new Mover(level, from, target, travelTicks, look, onArrive));
    }

    /**
     * A ring and dome from {@code origin} sized to reach the target, resolving {@code onArrive} after
     * {@code travelTicks}.
     */
    public static void wave(ServerLevel level, Vec3 origin, Supplier<Vec3> target,
                            int travelTicks, int color, Consumer<Vec3> onArrive) {
        // The target is checked once here. A null result returns without spawning visuals or ever
        // calling onArrive.
        Vec3 at = target.get();
        if (at == null) return; // nothing to grow toward
        // The radius is at least 1, so a target at the origin still gets a visible ring.
        blast(level, origin, Math.max(1, at.distanceTo(origin)), travelTicks, color);
        // Ring, dome and resolution share travelTicks, so the wave lands as the ring finishes
        // expanding.
        delay(level, origin, target, travelTicks, onArrive);
    }

    /** A ring with a dome at 95% of its radius. */
    public static void blast(ServerLevel level, Vec3 origin, double radius, int ticks, int color) {
        // The ring is raised 0.15 and lasts 2 ticks past the travel time; the dome outlasts the
        // travel time by 4.
        Vfx.ring(level, origin.add(0, 0.15, 0), radius, color, ticks + 2);
        Vfx.effect(VfxEntity.Kind.DOME, origin).scale(radius * 0.95).color(color).lifetime(ticks + 4)
                .intensity(0.7f).spawn(level);
    }

    /** Resolve with the same movement and arrival rules as {@link #fire}, but draw no bolt. */
    public static void delay(ServerLevel level, Vec3 from,
                             Supplier<Vec3> target, int travelTicks,
                             Consumer<Vec3> onArrive) {
        ACTIVE.add(new Mover(level, from, target, travelTicks, null, onArrive));
    }

    /**
     * Track {@code target}'s chest, yielding null once it dies, is removed, changes level or strays
     * past {@code maxRange} from {@code from}.
     */
    public static Supplier<Vec3> chestOf(LivingEntity target, ServerLevel level,
                                         Vec3 from, double maxRange) {
        // The squared range is computed once. Distance is measured from the fixed from point, not
        // from the bolt's current position.
        final double maxSq = maxRange * maxRange;
        return () -> {
            if (target == null || !target.isAlive() || target.isRemoved() || target.level() != level
                    || target.position().distanceToSqr(from) > maxSq) {
                return null;
            }
            // The chest sits 55% of the box height above the feet: 1.8 tall gives 0.99.
            return target.position().add(0, target.getBbHeight() * 0.55, 0);
        };
    }

    /** Advance every active bolt, at most once per server tick. */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        // Guards against a second call in the same tick advancing bolts twice.
        if (now == lastTick || ACTIVE.isEmpty()) return;
        lastTick = now;
        // Arrivals are gathered and resolved after removeIf, so onArrive may fire new bolts
        // without modifying ACTIVE while it is being iterated.
        List<Mover> arrived = new ArrayList<>();
        ACTIVE.removeIf(m -> step(m, arrived));
        for (Mover m : arrived) {
            m.onArrive.accept(m.front);
        }
    }

    private static boolean step(Mover m, List<Mover> arrived) {
        Vec3 at = m.target.get();
        // A lost target removes the mover without calling onArrive. Delayed movers also skip the
        // fizzle.
        if (at == null) {
            // Target lost: the bolt fizzles where it is.
            if (m.look != null) fizzle(m.level, m.front, m.look);
            return true;
        }
        m.tick++;
        // left counts the steps remaining, including this one. Each step covers 1/left of the
        // remaining gap: with travelTicks 4, it covers 1/4, then 1/3, 1/2, and finally lands on
        // the target.
        int left = m.travelTicks - m.tick + 1;
        Vec3 prev = m.front;
        m.front = left <= 1 ? at : prev.add(at.subtract(prev).scale(1.0 / left)); // snap home on the last step
        if (m.look != null) draw(m.level, prev, m.front, m.look); // delayed movers draw nothing
        // After exactly travelTicks steps, front equals the target sampled on that tick.
        if (m.tick >= m.travelTicks) {
            arrived.add(m);
            return true;
        }
        return false;
    }

    /** A puff, a small sphere and an extinguish sound where the bolt gave out. */
    private static void fizzle(ServerLevel level, Vec3 at, Look look) {
        Vfx.sphere(level, at, look.radius() * 1.6, look.color(), 5, 0.8f);
        Fx.burst(level, ParticleTypes.POOF, at, 6, 0.2, 0.02);
        Fx.sound(level, at, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    private static void draw(ServerLevel level, Vec3 prev, Vec3 now, Look look) {
        Vfx.effect(VfxEntity.Kind.SPHERE, now).scale(look.radius()).color(look.color(), look.core())
                .lifetime(HEAD_TICKS).intensity(look.intensity()).spawn(level);
        Vec3 run = now.subtract(prev);
        // Steps shorter than 0.01 blocks draw no beam, which avoids zero-length trails.
        if (run.lengthSqr() > 1.0e-4) {
            Vfx.effect(VfxEntity.Kind.BEAM, prev).scale(look.trailHalfWidth()).secondary(run)
                    .color(look.color(), look.core()).lifetime(TRAIL_TICKS)
                    .intensity(look.intensity() * 0.8f).spawn(level);
        }
        // Motes scattered within half the bolt's radius around its head.
        if (look.motes() != null) {
            Fx.burst(level, look.motes(), now, 2, look.radius() * 0.5, 0.02);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Post runs after the rest of the server tick.
        tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Movers hold levels and callbacks from the stopped server. Clearing them and resetting
        // lastTick keeps them out of the next server, whose tick count starts again.
        ACTIVE.clear();
        lastTick = -1;
    }
}
