package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.client.compat.ShaderPacks;
import com.fensaro.awakened.client.graviton.GravitonDraw;
import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.content.graviton.GravityWellMotion;
import com.fensaro.awakened.content.graviton.GravityWellPlanet;
import com.fensaro.awakened.content.graviton.GravityWellVisual;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the gravity wells: each well's voxel planet, the debris it pulls in while live and throws
 * off when it ends, its halo and pull rings, the owner's trail and the aim marker.
 *
 * <h3>The planet</h3>
 * Cubes fly in from outside their places with a staggered delay, then the body turns with its
 * tilt, ring layers orbiting on their incline. An ended well either crumbles, shrinking while a
 * share of its cubes falls away, or shatters, every cube flying outward.
 *
 * <h3>Debris</h3>
 * While a formed well is near the player, crust cubes rain into the planet at a set rate, and now
 * and then a block from the ground below is lifted into it under its own sprite. Debris draws in
 * the solid pass, so shader packs see it.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class GravityWellRenderer {

    private GravityWellRenderer() {
    }

    /** Per-well state that persists across visual changes on one player. */
    private static final class Well {
        final Vec3 point;
        final Direction face;
        final boolean surface;
        int planet = -1;
        PlanetModel model;
        /** World-space body centre, from {@link GravityWellPlanet#center}. */
        Vec3 center;
        double radius;

        /** When this planet's formation began (local tick). */
        float formAt;
        /** When it ended locally, otherwise NaN. */
        float endAt = Float.NaN;
        /**
         * 0 means crumble. Any other kind shatters, END_SWAP included.
         */
        int endKind;
        /** Fractional debris spawns carried over between ticks. */
        float debrisDue;

        Well(ClientLevel level, GravityWellVisual v, float now) {
            this.point = v.point();
            this.face = v.face();
            this.surface = v.surface();
            setPlanet(level, v.planet(), now);
        }

        void setPlanet(ClientLevel level, int next, float now) {
            planet = next;
            if (!GravityWellPlanet.known(next)) {
                model = null;
                return;
            }
            // A planet change rebuilds the model and resets formAt, so the new body forms again.
            // An unknown planet leaves the model null: nothing is drawn and formed() stays false.
            model = PlanetModel.build(next, VOXELS.getI());
            radius = GravityWellPlanet.kind(next).radius(RADIUS.get());
            center = GravityWellPlanet.center(level, point, face, surface, radius);
            formAt = now;
        }

        /** World size of one cube, derived from this planet's radius. */
        float voxel() {
            // Cubes are sized so halfAcross of them span the radius.
            return (float) (radius / model.halfAcross);
        }

        boolean formed(float now) {
            return model != null && now - formAt >= FORM.get();
        }
    }

    private static final class Local {
        boolean seen;
        /** Last synced open/end counters, to detect a fresh open or end. */
        int opens;

        int ends;
        /** The current well, or null once it has ended. */
        Well live;

        /** Ended wells still falling apart. */
        final List<Well> dying = new ArrayList<>();

        /** Recent positions for the trail, newest first. */
        final ArrayDeque<Sample> trail = new ArrayDeque<>();

        /** When a live well was last replaced by a fresh open (drives the trail's bend highlight). */
        float swapAt = -1000F;

        /** Local tick until which trail sampling continues after the well ends. */
        float trailUntil = -1000F;
    }

    private record Sample(Vec3 pos, float t, boolean bend) {
    }

    private static final Map<Integer, Local> LOCALS = new HashMap<>();
    private static final List<Debris> BITS = new ArrayList<>();
    /**
     * Compared by identity. A new level clears all wells and debris.
     */
    private static ClientLevel memoryLevel;

    private static final int PALE = 0xFFE2C4;
    private static final int WARM = 0xFF8A3D;
    private static final int DARK = 0x1E1512;
    /** End kind for a well replaced by a fresh open. */
    private static final int END_SWAP = 99;

    // ======================= Lab knobs (graviton.well.*) =======================

    private static final Lab.Value RADIUS = Lab.CLIENT.def("graviton.well.planet.radius", 1.5, 0.6, 2.5, 0.05);
    private static final Lab.Value VOXELS = Lab.CLIENT.def("graviton.well.planet.voxels", 11, 5, 19, 1);
    private static final Lab.Value SPIN = Lab.CLIENT.def("graviton.well.planet.spin", 1.8, 0, 8, 0.1);
    /** Ticks over which a new planet forms. */
    private static final Lab.Value FORM = Lab.CLIENT.def("graviton.well.planet.form_ticks", 7, 2, 20, 1);
    private static final Lab.Value DEBRIS = Lab.CLIENT.def("graviton.well.debris.rate", 1.2, 0, 5, 0.1);
    private static final Lab.Value DEBRIS_SIZE = Lab.CLIENT.def("graviton.well.debris.size", 0.12, 0.03, 0.4, 0.01);
    private static final Lab.Value SHATTER = Lab.CLIENT.def("graviton.well.shatter.speed", 0.26, 0.05, 1.0, 0.01);
    private static final Lab.Value PULL_RING = Lab.CLIENT.def("graviton.well.pull_ring_alpha", 0.22, 0.0, 1.0, 0.05);
    private static final Lab.Value HALO = Lab.CLIENT.def("graviton.well.star_halo", 0.55, 0.0, 1.0, 0.05);

    private static final Lab.Value LINE = Lab.CLIENT.def("graviton.well.fx.line", 0.030, 0.010, 0.10, 0.005);
    private static final Lab.Value LINE_PX = Lab.CLIENT.def("graviton.well.fx.line_px", 0.003, 0.0, 0.006, 0.0002);
    private static final Lab.Value TRAIL_ALPHA = Lab.CLIENT.def("graviton.well.fx.trail_alpha", 0.55, 0.0, 1.0, 0.05);

    private static final float CRUMBLE_TICKS = 10;
    private static final float CLOSE_TICKS = 12;
    private static final float POP_TICKS = 4;
    private static final float POP = 0.14F;

    private static final int TRAIL_TICKS = 12;
    private static final float BEND_TICKS = 3;

    // ======================= Debris =======================

    /**
     * Camera distances: the own trail starts fading in from TRAIL_CLEAR, and debris closer than
     * DEBRIS_CLEAR is not drawn.
     */
    private static final double TRAIL_CLEAR = 1.6;
    private static final double DEBRIS_CLEAR = 0.9;
    /** Distance from the player within which debris and block dust are spawned. */
    private static final double DUST_RANGE = 48;
    /** How far below the planet the ground search for terrain to lift reaches. */
    private static final int GROUND_REACH = 7;

    /** Cap on live debris cubes, shared across all wells. */
    private static final int DEBRIS_CAP = 2400;

    /**
     * One debris cube. {@code target} aims it at the planet on a squared ease - it speeds up into
     * the surface rather than floating - while {@code target == null} flies ballistically under
     * {@code g}.
     */
    private static final class Debris {
        final Vec3 p;
        final Vec3 v;
        final Vec3 target;
        final float g;
        final float t0;
        final float life;
        final float size;
        final Vector3f axis;
        final float spin;
        /** The source block's sprite - the crust material's, or this exact terrain's. */
        final TextureAtlasSprite sprite;
        /** Tint multiplied into the sprite; white for lifted terrain. */
        final int tint;
        /** Packed light at the source (full bright for emissive materials). */
        final int light;

        Debris(Vec3 p, Vec3 v, Vec3 target, float g, float t0, float life, float size,
                RandomSource r, float spin, TextureAtlasSprite sprite, int tint, int light) {
            this.p = p;
            this.v = v;
            this.target = target;
            this.g = g;
            this.t0 = t0;
            this.life = life;
            this.size = size;
            this.axis = new Vector3f(r.nextFloat() - 0.5F, r.nextFloat() - 0.5F, r.nextFloat() - 0.5F).normalize();
            this.spin = spin;
            this.sprite = sprite;
            this.tint = tint;
            this.light = light;
        }

        /** Squared ease: the rock accelerates hard into the planet, it does not float there. */
        Vec3 at(float age) {
            if (target != null) {
                float k = Mth.clamp(age / life, 0F, 1F);
                return p.add(target.subtract(p).scale(k * k));
            }
            // Ballistic: p + v·age, dropping by ½·g·age².
            return p.add(v.scale(age)).add(0, -0.5 * g * age * age, 0);
        }

        /** Scale-down toward the end of its life, so it melts into the surface. */
        float scale(float age) {
            float k = Mth.clamp(age / life, 0F, 1F);
            // Aimed cubes keep full size until 75% of their life and then shrink to nothing.
            // Ballistic ones start shrinking at 55%.
            return (float) (1 - smooth(target != null ? 0.75 : 0.55, 1, k));
        }
    }

    private interface Fling {
        Vec3 velocity(Vec3 at, Vec3 out);
    }

    // ======================= Sync and debris emission =======================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            LOCALS.clear();
            BITS.clear();
            return;
        }
        if (memoryLevel != mc.level) {
            LOCALS.clear();
            BITS.clear();
            memoryLevel = mc.level;
        }
        // Game time is wrapped at 100000 so it stays small enough for a float to hold the tick
        // plus a partial tick. At 100000 a float step is about 0.008 ticks. All stored times
        // (formAt, endAt, t0, trail stamps) use this clock, so the render clock must wrap the same
        // way.
        float now = mc.level.getGameTime() % 100000;

        Set<Integer> present = new HashSet<>();
        for (Player p : mc.level.players()) {
            GravityWellVisual v = GravityWellClient.visualFor(p);
            Local local = LOCALS.get(p.getId());
            if (local == null) {
                if (!v.live()) {
                    continue;
                }
                local = new Local();
                LOCALS.put(p.getId(), local);
            }
            present.add(p.getId());

            follow(mc, local, v, now);
            sample(local, p, now);

            // Feed debris into a formed well near the player.
            Well current = local.live;
            if (current != null && current.formed(now) && near(mc, current.center)) {
                pull(mc, current, now);
            }
        }
        // Players not seen this tick, or whose well, dying wells and trail are all gone, are
        // dropped.
        LOCALS.keySet().removeIf(id -> !present.contains(id) || idle(LOCALS.get(id), now));
        // Debris is dropped once its life has run out. It is also dropped when its start lies more
        // than 200 ticks ahead of now, which is what remains after the clock wraps back towards 0.
        BITS.removeIf(d -> now - d.t0 > d.life || now < d.t0 - 200F);
    }

    /** Debris is produced from the real block world - only do it near the player. */
    private static boolean near(Minecraft mc, Vec3 at) {
        // With no player there is no spawning.
        return mc.player != null && at.distanceToSqr(mc.player.position()) < DUST_RANGE * DUST_RANGE;
    }

    private static boolean idle(Local local, float now) {
        return local.live == null && local.dying.isEmpty() && local.trail.isEmpty() && now > local.trailUntil;
    }

    /**
     * Fold the synced visual into local animation state. Reopens and endings are read off the
     * synced open/end counters, so a fresh open of the same planet is still noticed as a swap.
     */
    private static void follow(Minecraft mc, Local local, GravityWellVisual v, float now) {
        // On first sight the current counters are adopted without being treated as a fresh open or
        // end. Otherwise a player coming into view would set off a swap or a shatter.
        if (!local.seen) {
            local.seen = true;
            local.opens = v.opens();
            local.ends = v.ends();
            if (v.live()) {
                // Joining mid-well: backdate formation so the planet shows fully formed.
                local.live = new Well(mc.level, v, now - 100);
            }
            return;
        }
        // After the clock wraps, the live well's formation time is moved back by the same period.
        if (local.live != null && now < local.live.formAt) {
            local.live.formAt -= 100000;
        }
        // The old well is ended before the new one is made, because end() works on local.live and
        // then clears it. END_SWAP is nonzero, so a swapped-out planet shatters.
        if (v.opens() != local.opens) {
            local.opens = v.opens();
            if (local.live != null) {
                end(mc, local, END_SWAP, now);
                local.swapAt = now;
            }
            if (v.live()) {
                local.live = new Well(mc.level, v, now);
            }
        }
        // This check runs after the open check. If both counters moved in the same tick, the well
        // just opened is the one that ends.
        if (v.ends() != local.ends) {
            local.ends = v.ends();
            if (local.live != null) {
                end(mc, local, v.endKind(), now);
            }
        }
        if (!v.live() && local.live != null) {
            // The visual went dead without an end event: shatter the well.
            end(mc, local, 1, now);
        }
        if (local.live != null && v.live() && v.planet() != local.live.planet) {
            local.live.setPlanet(mc.level, v.planet(), now);
        }
        // Dying wells are kept for CLOSE_TICKS + 1 ticks. That is longer than CRUMBLE_TICKS, so a
        // crumbling body has shrunk to nothing before it is dropped.
        local.dying.removeIf(w -> now - w.endAt > CLOSE_TICKS + 1 || now < w.endAt - 200F);
    }

    /**
     * Callers must make sure local.live is non-null. The trail keeps sampling for TRAIL_TICKS
     * after the end, and loose cubes are only spawned when the player is near.
     */
    private static void end(Minecraft mc, Local local, int kind, float now) {
        Well w = local.live;
        w.endAt = now;
        w.endKind = kind;
        local.dying.add(w);
        local.live = null;
        local.trailUntil = now + TRAIL_TICKS;
        if (w.model != null && near(mc, w.center)) {
            // End kind 0 crumbles, every other kind shatters.
            if (kind == 0) {
                crumble(mc, w, now);
            } else {
                shatter(mc, w, now);
            }
        }
    }

    private static void sample(Local local, Player p, float now) {
        // The oldest samples sit at the tail. Anything older than TRAIL_TICKS is trimmed every
        // tick, even while inactive, so the trail empties and the entry can go idle.
        // Samples stamped more than 200 ticks ahead of now are left from before the clock wrapped.
        while (!local.trail.isEmpty() && (now - local.trail.peekLast().t() > TRAIL_TICKS
                || now < local.trail.peekLast().t() - 200F)) {
            local.trail.pollLast();
        }
        if (local.trailUntil > now + TRAIL_TICKS) {
            local.trailUntil -= 100000;
        }
        boolean active = local.live != null || now < local.trailUntil;
        if (!active) {
            return;
        }
        // The highlight covers samples taken within BEND_TICKS of the last swap.
        boolean bend = Math.abs(now - local.swapAt) <= BEND_TICKS;
        // The sample is stamped now + 1 because the position recorded at the end of this tick is
        // where the interpolated head arrives at partial tick 1. trail() skips samples newer than
        // the render time, so the ribbon never runs ahead of the player. The 0.9 lift must match
        // the head offset used in drawLight.
        local.trail.addFirst(new Sample(p.position().add(0, 0.9, 0), now + 1F, bend));
    }

    // ======================= Debris emission =======================

    /**
     * Rock continuously rains into the planet while it idles: a rate-based stream of crust cubes
     * with size and trajectory variance, plus a sparse stream of ground chunks that lift with the
     * actual terrain they broke from. Both take their textures from the block atlas.
     */
    private static void pull(Minecraft mc, Well w, float now) {
        RandomSource r = mc.level.random;
        int light = light(mc.level, w.center);
        float spawns = (float) DEBRIS.get();

        // Fractional rates add up across ticks. At 1.2 this gives one cube a tick, plus an extra
        // one every fifth tick. While BITS is at the cap the due count keeps growing, and it is
        // spent as a burst once room frees up.
        w.debrisDue += spawns;
        while (w.debrisDue >= 1 && BITS.size() < DEBRIS_CAP) {
            w.debrisDue -= 1;
            Vec3 dir = randomDir(r);
            // Cubes start 2.3 to 3.2 radii out and aim at 0.8 radius, below the surface, so they
            // sink into the body over 11 to 15 ticks.
            Vec3 from = w.center.add(dir.scale(w.radius * (2.3 + r.nextDouble() * 0.9)));
            PlanetModel.Mat m = crust(w.model, r);
            float size = (float) (DEBRIS_SIZE.get() * (0.6 + r.nextDouble() * 0.8));
            BITS.add(new Debris(
                    from, Vec3.ZERO, w.center.add(dir.scale(w.radius * 0.8)),
                    0F, now, 11 + r.nextInt(5), size, r, spin(r), PlanetDraw.sprite(m), m.tint(), lightOf(m, light)));
        }

        // A ground chunk is tried on about 40% of ticks.
        if (r.nextFloat() > 0.4F || BITS.size() >= DEBRIS_CAP) {
            return;
        }
        // A ground chunk: the first solid block below a random point around the planet, lifted
        // under its own sprite.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double a = r.nextDouble() * Math.PI * 2;
        // With radius 1.5 the horizontal distance runs from 0.6 to 3.0.
        double d = 0.6 + r.nextDouble() * Math.max(1.2, w.radius * 1.6);
        double x = w.center.x + Math.cos(a) * d;
        double z = w.center.z + Math.sin(a) * d;
        // The search starts at the block level of the planet's underside and goes down
        // GROUND_REACH levels.
        int top = Mth.floor(w.center.y - w.radius);
        for (int y = top; y > top - GROUND_REACH; y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            BlockState s = mc.level.getBlockState(pos);
            if (s.isAir() || !s.getFluidState().isEmpty()) {
                continue;
            }
            // The first non-air, non-fluid block decides the attempt. A block with no collision
            // shape, such as a plant, ends it instead of being looked past.
            if (s.getCollisionShape(mc.level, pos).isEmpty()) {
                return;
            }
            // The chunk starts just above the top of the block it was taken from.
            Vec3 from = new Vec3(x, y + 1.05, z);
            Vec3 into = w.center.add(from.subtract(w.center).normalize().scale(w.radius * 0.8));
            float size = (float) (DEBRIS_SIZE.get() * (0.9 + r.nextDouble() * 0.9));
            BITS.add(new Debris(
                    from, Vec3.ZERO, into,
                    0F, now, 14 + r.nextInt(6), size, r, spin(r),
                    PlanetDraw.sprite(s), 0xFFFFFF, light(mc.level, from)));
            if (r.nextFloat() < 0.5F) {
                particle(mc, s, from, new Vec3(0, 0.12, 0));
            }
            return;
        }
    }

    /** Shatter: every cube flies outward, plus a burst of block particles. */
    private static void shatter(Minecraft mc, Well w, float now) {
        RandomSource r = mc.level.random;
        double speed = SHATTER.get();
        // Every cube is loosed. Each flies outward at 0.55 to 1.45 times the shatter speed, plus
        // sideways jitter of 0.3 times the speed and a small upward kick, all at once.
        loose(mc, w, now, 1F, (at, out) -> out.scale(speed * (0.55 + r.nextDouble() * 0.9)).add(randomDir(r).scale(speed * 0.3)).add(0, 0.06, 0), 0.035F, 0);
        for (int i = 0; i < 26; i++) {
            Vec3 dir = randomDir(r);
            particle(mc, crust(w.model, r).state(), w.center.add(dir.scale(w.radius * 0.9)), dir.scale(0.2 + r.nextDouble() * 0.2));
        }
    }

    /** Crumble: a share of the cubes drifts out and falls under gravity, with a few particles. */
    private static void crumble(Minecraft mc, Well w, float now) {
        RandomSource r = mc.level.random;
        // About 30% of cubes drift out slowly and fall a little harder than shattered ones. Their
        // starts are spread over 0 to 4 ticks.
        loose(mc, w, now, 0.3F, (at, out) -> out.scale(0.04 + r.nextDouble() * 0.05), 0.04F, 5);
        for (int i = 0; i < 16; i++) {
            Vec3 dir = randomDir(r);
            particle(mc, crust(w.model, r).state(), w.center.add(dir.scale(w.radius * 0.7)), dir.scale(0.08));
        }
    }

    /** Turns a share of the planet's cubes into debris, launched by {@code fling}. */
    private static void loose(Minecraft mc, Well w, float now, float share, Fling fling, float g, int stagger) {
        RandomSource r = mc.level.random;
        int light = light(mc.level, w.center);
        // The same voxel size and formScale as the drawn body, so loosed cubes start at the size
        // they were shown.
        float vs = w.voxel() * formScale(w, now);
        Quaternionf q = new Quaternionf();
        Vector3f off = new Vector3f();
        Vector3f p = new Vector3f();
        for (PlanetModel.Layer layer : w.model.layers) {
            // This is the same frame planet() uses, so each cube leaves from where it was drawn:
            // position = (q·p + off) · vs.
            frame(w, layer, now, q, off);
            for (int i = 0; i < layer.count && BITS.size() < DEBRIS_CAP; i++) {
                // With a share below 1, each cube is kept with that probability.
                if (share < 1F && r.nextFloat() > share) {
                    continue;
                }
                q.transform(p.set(layer.x(i), layer.y(i), layer.z(i))).add(off).mul(vs);
                Vec3 at = w.center.add(p.x, p.y, p.z);
                Vec3 out = at.subtract(w.center);
                // A cube at the very centre has no outward direction, so it gets a random one.
                out = out.lengthSqr() < 1.0e-6 ? randomDir(r) : out.normalize();
                PlanetModel.Mat m = w.model.mats.get(layer.mat(i));
                BITS.add(new Debris(at, fling.velocity(at, out), null, g,
                        now + (stagger > 0 ? r.nextInt(stagger) : 0),
                        12 + r.nextInt(8), vs * 0.8F, r, spin(r), PlanetDraw.sprite(m), m.tint(), lightOf(m, light)));
            }
        }
    }

    private static void particle(Minecraft mc, net.minecraft.world.level.block.state.BlockState state, Vec3 at, Vec3 v) {
        if (state == null || state.isAir()) {
            return;
        }
        // createParticle can return null, so the speed is set only when a particle was made.
        Particle particle = mc.particleEngine.createParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y, at.z, 0, 0, 0);
        if (particle != null) {
            particle.setParticleSpeed(v.x, v.y, v.z);
        }
    }

    private static PlanetModel.Mat crust(PlanetModel m, RandomSource r) {
        // m.crust must not be empty, because nextInt needs a positive bound.
        return m.mats.get(m.crust.get(r.nextInt(m.crust.size())));
    }

    /** Full brightness for emissive materials, the world light otherwise. */
    private static int lightOf(PlanetModel.Mat m, int world) {
        // 0xF000F0 packs block and sky light 15 each, which is full bright.
        return m.emissive() ? 0xF000F0 : world;
    }

    private static float spin(RandomSource r) {
        // The spin is 12 to 32 degrees per tick, in either direction, returned in radians.
        return (float) Math.toRadians((12 + r.nextDouble() * 20) * (r.nextBoolean() ? 1 : -1));
    }

    private static Vec3 randomDir(RandomSource r) {
        // A uniform height and a uniform angle give directions spread evenly over the sphere.
        double y = r.nextDouble() * 2 - 1;
        double a = r.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - y * y);
        return new Vec3(Math.cos(a) * s, y, Math.sin(a) * s);
    }

    /**
     * The location's own light - block and sky both - with a block-light floor of 7, so a buried
     * spot does not render black.
     */
    private static int light(ClientLevel level, Vec3 at) {
        int packed = LevelRenderer.getLightColor(level, BlockPos.containing(at));
        // Only block light is floored. The sky light is kept as found.
        return LightTexture.pack(Math.max(LightTexture.block(packed), 7), LightTexture.sky(packed));
    }

    // ======================= Planet frames =======================

    /**
     * Rotation and offset of one layer at time {@code t}: base tilt and self-spin, plus an
     * inclined orbit for ring layers.
     */
    private static void frame(Well w, PlanetModel.Layer layer, float t, Quaternionf rot, Vector3f off) {
        PlanetModel m = w.model;
        float age = t - w.formAt;
        // The spin angle grows with age from a seed-derived start, so planets do not all start
        // facing the same way.
        float turn = (float) Math.toRadians(SPIN.get()) * age
                + (float) (PlanetModel.hash01(m.seed, 93) * Math.PI * 2);
        rot.identity().rotateY(m.tiltYaw).rotateX(m.tilt);
        // Layers with no orbit sit at the centre and only tilt and spin.
        if (layer.orbit == 0F) {
            rot.rotateY(turn * layer.spin);
            off.set(0, 0, 0);
            return;
        }
        // The ring offset is taken before the layer's own spin is applied. This way the spin turns
        // the ring in place instead of swinging its orbit.
        rot.rotateX(layer.incline).rotateY(layer.phase + layer.orbitRate * age);
        rot.transform(off.set(layer.orbit, 0, 0));
        rot.rotateY(turn * layer.spin);
    }

    /** A brief size pop over {@link #POP_TICKS} right after the planet finishes forming. */
    private static float formScale(Well w, float t) {
        // k runs 0 to 1 over POP_TICKS after formation ends. With FORM 7, age 9 gives k = 0.5 and
        // a scale of 1.14, the peak.
        float k = (t - w.formAt - (float) FORM.get()) / POP_TICKS;
        if (k <= 0 || k >= 1) {
            return 1;
        }
        return 1F + POP * Mth.sin(k * Mth.PI);
    }

    // ======================= Render =======================

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The light pass always runs here. The solid pass runs here only without a shader pack, so
        // the solid pass is drawn exactly once per frame.
        draw(mc, event.getPoseStack(), event.getLevelRenderState().cameraRenderState.pos, pt,
                !ShaderPacks.active(), true);
    }

    /**
     * With a shader pack active, the textured planet and debris draw here, after entities,
     * instead of after translucent blocks; the effects keep their own pass in {@link #onRender}.
     */
    @SubscribeEvent
    public static void onRenderSolid(RenderLevelStageEvent.AfterEntities event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !ShaderPacks.active()) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        draw(mc, event.getPoseStack(), event.getLevelRenderState().cameraRenderState.pos, pt,
                true, false);
    }

    private static void draw(Minecraft mc, PoseStack poseStack, Vec3 cam, float pt, boolean solidPass, boolean lightPass) {
        GravityWellMotion.Target aim = GravityWellClient.aim();
        if (LOCALS.isEmpty() && aim == null && BITS.isEmpty()) {
            return;
        }
        float t = mc.level.getGameTime() % 100000 + pt;
        boolean firstPerson = mc.options.getCameraType() == CameraType.FIRST_PERSON;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        poseStack.pushPose();
        // The pose is shifted by the camera, so world coordinates can be drawn directly.
        poseStack.translate(-cam.x, -cam.y, -cam.z);

        if (solidPass) {
            drawSolid(mc, poseStack, buffers, cam, t);
        }
        if (lightPass) {
            drawLight(mc, poseStack, buffers, cam, t, pt, aim, firstPerson);
        }
        poseStack.popPose();
    }

    /** Planet and debris cubes with block atlas sprites. */
    private static void drawSolid(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffers, Vec3 cam, float t) {
        RenderType solid = PlanetDraw.layer();
        VertexConsumer blocks = buffers.getBuffer(solid);
        for (Local local : LOCALS.values()) {
            if (local.live != null) {
                planet(mc, poseStack, blocks, cam, local.live, t);
            }
            for (Well w : local.dying) {
                planet(mc, poseStack, blocks, cam, w, t);
            }
        }
        debris(poseStack, blocks, cam, t);
        // The solid batch is flushed inside this render stage.
        buffers.endBatch(solid);
    }

    /** The effects pass: halos, pull rings, trails and the aim marker. */
    private static void drawLight(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffers, Vec3 cam, float t, float pt, GravityWellMotion.Target aim, boolean firstPerson) {
        PoseStack.Pose pose = poseStack.last();
        FxLayer glow = FxLayer.LIGHT;

        // Pass 0 draws the dark paint batch, pass 1 the light batch.
        for (int pass = 0; pass < 2; pass++) {
            boolean light = pass == 1;
        VertexConsumer vc = FxLayers.begin(buffers, light ? glow : FxLayer.PAINT);
        for (Map.Entry<Integer, Local> e : LOCALS.entrySet()) {
            // Only the viewer's own trail, in first person, gets the near-camera fade.
            boolean own = firstPerson && mc.player != null && e.getKey() == mc.player.getId();
            Local local = e.getValue();
            if (light) {
                if (local.live != null) {
                    aura(pose, vc, cam, local.live, t);
                }
                for (Well w : local.dying) {
                    aura(pose, vc, cam, w, t);
                }
            }
            // Trails are only drawn for players the level still has as entities.
            Player p = mc.level.getEntity(e.getKey()) instanceof Player pl ? pl : null;
            if (p != null && !local.trail.isEmpty()) {
                trail(pose, vc, cam, local, p.getPosition(pt).add(0, 0.9, 0), t, own, light);
            }
        }
        if (aim != null) {
            aimMark(pose, vc, cam, aim, t, light);
        }
        FxLayers.end(buffers, light ? glow : FxLayer.PAINT);
        }
    }

    /** Shrink factor for a well, accounting for formation and ending style. */
    private static float size(Well w, float t) {
        // A live well uses the formation pop. A shattered one vanishes at once, since its cubes
        // became debris. A crumbling one shrinks over CRUMBLE_TICKS: at k = 0.5 the size is 0.75 ·
        // 0.925 ≈ 0.69, and at k = 1 it is 0.
        if (Float.isNaN(w.endAt)) {
            return formScale(w, t);
        }
        if (w.endKind != 0) {
            return 0F;
        }
        float k = Mth.clamp((t - w.endAt) / CRUMBLE_TICKS, 0F, 1F);
        return (1 - k * k) * (1 - k * 0.15F);
    }

    private static void planet(Minecraft mc, PoseStack poseStack, VertexConsumer vc, Vec3 cam, Well w, float t) {
        if (w.model == null) {
            return;
        }
        float size = size(w, t);
        if (size < 0.02F) {
            return;
        }
        // Skip the body while the camera is inside it.
        if (cam.distanceToSqr(w.center) < Math.pow(w.radius * size + 0.35, 2)) {
            return;
        }
        float vs = w.voxel() * size;
        float form = (float) FORM.get();
        float age = t - w.formAt;
        int worldLight = light(mc.level, w.center);

        // Sprites resolved once per material.
        int mats = w.model.mats.size();
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[mats];
        for (int i = 0; i < mats; i++) {
            sprites[i] = PlanetDraw.sprite(w.model.mats.get(i));
        }

        Quaternionf q = new Quaternionf();
        Vector3f off = new Vector3f();
        poseStack.pushPose();
        poseStack.translate(w.center.x, w.center.y, w.center.z);
        // Layer coordinates are in cube units, so a half-size of 0.5 is one full cube.
        poseStack.scale(vs, vs, vs);
        for (PlanetModel.Layer layer : w.model.layers) {
            frame(w, layer, t, q, off);
            poseStack.pushPose();
            poseStack.translate(off.x, off.y, off.z);
            poseStack.mulPose(q);
            if (layer.thick != 1F) {
                poseStack.scale(1F, layer.thick, 1F);
            }
            var pose = poseStack.last();
            for (int i = 0; i < layer.count; i++) {
                // Formation: each cube flies in from outside its place after a staggered delay.
                float x = layer.x(i);
                float y = layer.y(i);
                float z = layer.z(i);
                float half = 0.5F;
                int faces = layer.faces(i);
                if (age < form) {
                    // The delay is at most 0.45 of the form time and the flight lasts 0.55 of it.
                    // So a cube with the largest unit hash lands just as age reaches form. With
                    // form 7, delays run up to 3.15 and the flight lasts 3.85.
                    double delay = PlanetModel.hash01(w.model.seed, 7000 + i) * form * 0.45;
                    float k = Mth.clamp((float) ((age - delay) / (form * 0.55)), 0F, 1F);
                    if (k <= 0) {
                        continue;
                    }
                    // A cube starts at 3.4 times its position and eases in cubically.
                    float out = 1 + 2.4F * (1 - k) * (1 - k) * (1 - k);
                    x *= out;
                    y *= out;
                    z *= out;
                    // Forming cubes are smaller and draw all six faces.
                    half *= 0.45F + 0.55F * k;
                    // A displaced cube is not hidden by its neighbours, so all six face bits are
                    // set.
                    faces = 63;
                }
                PlanetModel.Mat m = w.model.mats.get(layer.mat(i));
                PlanetDraw.cube(pose, vc, q, x, y, z, half, faces,
                        sprites[layer.mat(i)], m.tint(), lightOf(m, worldLight));
            }
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    // ======================= Debris =======================

    private static void debris(PoseStack poseStack, VertexConsumer vc, Vec3 cam, float t) {
        Quaternionf q = new Quaternionf();
        for (Debris d : BITS) {
            float age = t - d.t0;
            // A negative age is a staggered cube that has not started yet.
            if (age < 0 || age > d.life) {
                continue;
            }
            float s = d.size * d.scale(age);
            Vec3 at = d.at(age);
            // 0.81 is DEBRIS_CLEAR squared.
            if (s < 0.005F || at.distanceToSqr(cam) < 0.81) {
                continue;
            }
            q.identity().rotateAxis(d.spin * age, d.axis.x, d.axis.y, d.axis.z);
            poseStack.pushPose();
            poseStack.translate(at.x, at.y, at.z);
            poseStack.mulPose(q);
            PlanetDraw.cube(poseStack.last(), vc, q, 0, 0, 0, s * 0.5F,
                    63, d.sprite, d.tint, d.light);
            poseStack.popPose();
        }
    }

    // ======================= Bodies (painter layer) =======================

    /**
     * The light layer of a well: a glow halo for glowing planet kinds, and two shrinking pull
     * rings while the well is live and fully formed.
     */
    private static void aura(PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, Well w, float t) {
        if (w.model == null) {
            return;
        }
        float size = size(w, t);
        float formK = Mth.clamp((t - w.formAt) / (float) FORM.get(), 0F, 1F);
        int glow = w.model.kind.glow;

        if (glow != 0 && size > 0.02F) {
            // The halo fades in with formation and flickers between 0.8 and 1.0. min clamps the
            // pop's overshoot.
            float a = (float) HALO.get() * formK * Math.min(1, size) * (0.9F + 0.1F * Mth.sin(t * 0.3F));
            halo(pose, vc, cam, w.center, w.radius * size * 0.75, w.radius * size * 2.3, a, glow);
        }

        // Pull rings show only on a live, fully formed well.
        if (!Float.isNaN(w.endAt) || formK < 1) {
            return;
        }

        // The line width grows with distance so it stays visible. At 20 blocks it is 0.06, against
        // the 0.03 floor.
        double half = Math.max(LINE.get(), cam.distanceTo(w.center) * LINE_PX.get());
        float base = (float) PULL_RING.get();

        // Two horizontal rings shrinking toward the planet, half a cycle apart.
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 u = new Vec3(1, 0, 0);
        Vec3 v = up.cross(u);
        for (int i = 0; i < 2; i++) {
            // Each ring has a 24-tick period, half a period apart. Its radius shrinks from 2.7 to
            // 1.1 radii, faster at the end. Alpha is sin(kπ), which is 0 at both ends, so the jump
            // back out cannot be seen.
            float k = frac((t - w.formAt) / 24F + i * 0.5F);
            float a = base * Mth.sin(k * Mth.PI);
            if (a < 0.01F) {
                continue;
            }
            Vec3[] ring = circle(w.center, u, v, w.radius * (2.7 - 1.6 * k * k), 40);
            var cols = ones(ring.length);
            GravitonDraw.ribbonLoop(pose, vc, ring, cols, cam, half, a, 0.20F, PALE, true);
        }
    }

    /** A camera-facing glow ring fading from the inner radius to a transparent outer rim. */
    private static void halo(PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, Vec3 c,
            double inner, double outer, float alpha, int rgb) {
        Vec3 n = cam.subtract(c).normalize();
        // The helper axis is chosen so it is not nearly parallel to n, then the part along n is
        // removed, giving a basis on the camera-facing plane.
        Vec3 u = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        u = u.subtract(n.scale(u.dot(n))).normalize();
        Vec3 v = n.cross(u);

        int segs = 32;
        int cIn = GravitonDraw.argb(alpha, rgb);
        // The outer rim has zero alpha, so the glow fades outward.
        int cOut = GravitonDraw.argb(0F, rgb);
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            GravitonDraw.quad(pose, vc,
                    c.add(d0.scale(inner)), c.add(d0.scale(outer)),
                    c.add(d1.scale(outer)), c.add(d1.scale(inner)),
                    cIn, cOut, true);
        }
    }

    private static void trail(PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, Local local, Vec3 head, float t, boolean own, boolean light) {
        List<Sample> samples = new ArrayList<>(local.trail.size() + 1);
        // The live head comes first. Samples newer than the render time are skipped, and so are
        // samples within 0.01 of the last kept point, so a standing player gives no zero-length
        // segments.
        samples.add(new Sample(head, t, false));
        for (Sample s : local.trail) {
            if (s.t() <= t && s.pos().distanceToSqr(samples.get(samples.size() - 1).pos()) > 1.0e-4) {
                samples.add(s);
            }
        }
        int n = samples.size();
        // A ribbon needs at least three points here.
        if (n < 3) {
            return;
        }

        float base = (float) TRAIL_ALPHA.get();
        // A centre line along the path plus two side lines offset sideways and up.
        Vec3[] mid = new Vec3[n];
        Vec3[] left = new Vec3[n];
        Vec3[] right = new Vec3[n];
        float[] fade = new float[n];
        float[] heat = new float[n];
        for (int i = 0; i < n; i++) {
            Sample s = samples.get(i);
            // Central difference of the neighbours, clamped at the ends. It points from older
            // towards newer, since samples are newest first.
            Vec3 dir = samples.get(Math.max(0, i - 1)).pos().subtract(samples.get(Math.min(n - 1, i + 1)).pos());
            Vec3 side = dir.cross(new Vec3(0, 1, 0));
            side = side.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : side.normalize();
            // Moving straight up or down leaves no cross product, so fixed axes are used instead.
            Vec3 up = side.cross(dir).lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : side.cross(dir).normalize();

            mid[i] = s.pos();
            left[i] = s.pos().add(side.scale(0.30)).add(up.scale(0.42));
            right[i] = s.pos().subtract(side.scale(0.30)).add(up.scale(0.42));
            float age = Mth.clamp((t - s.t()) / TRAIL_TICKS, 0F, 1F);
            // The fade is quadratic in age. The head point has zero fade, so the ribbon grows out
            // of the player.
            float f = (1 - age) * (1 - age) * (i == 0 ? 0F : 1F);
            if (own) {
                // The own trail is hidden within 1.6 blocks of the camera and fully shown from
                // 3.6.
                f *= (float) smooth(TRAIL_CLEAR, 3.6, cam.distanceTo(s.pos()));
            }
            fade[i] = f;
            heat[i] = s.bend() ? 1F : 0F;
        }
        double dist = cam.distanceTo(head);
        double half = Math.max(LINE.get(), dist * LINE_PX.get());

        if (light) {
            // A wide faint centre band, the two thin side lines, then the bend highlight.
            GravitonDraw.ribbon(pose, vc, mid, fade, cam, 0, 0.26, base * 0.35F, 0F, PALE, PALE, true);
            GravitonDraw.ribbon(pose, vc, left, fade, cam, 0, half * 0.9, base, base * 0.30F, PALE, PALE, true);
            GravitonDraw.ribbon(pose, vc, right, fade, cam, 0, half * 0.9, base, base * 0.30F, PALE, PALE, true);
            bend(pose, vc, cam, mid, fade, heat, base);
        } else {
            // Wide, faint dark bands under the side lines.
            GravitonDraw.ribbon(pose, vc, left, fade, cam, 0, half * 2.0, base * 0.25F, 0F, DARK, DARK, false);
            GravitonDraw.ribbon(pose, vc, right, fade, cam, 0, half * 2.0, base * 0.25F, 0F, DARK, DARK, false);
        }
    }

    private static void bend(PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, Vec3[] mid, float[] fade, float[] heat, float base) {
        float[] f = new float[mid.length];
        boolean any = false;
        for (int i = 0; i < mid.length; i++) {
            f[i] = fade[i] * heat[i];
            any |= f[i] > 0;
        }
        // The highlight ribbon is only drawn when some sample lies near a swap.
        if (any) {
            GravitonDraw.ribbon(pose, vc, mid, f, cam, 0, 0.16, base * 1.2F, 0F, WARM, WARM, true);
        }
    }

    /** Aim marker: a ring on the target face with four diagonal ticks. */
    private static void aimMark(PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, GravityWellMotion.Target aim, float t, boolean light) {
        Vec3 n = GravityWellVisual.axis(aim.face());
        Vec3 c = GravityWellVisual.throat(aim.point(), aim.face()).add(n.scale(0.03));
        Vec3 u = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        u = u.subtract(n.scale(u.dot(n))).normalize();
        Vec3 v = n.cross(u);

        double half = Math.max(LINE.get(), cam.distanceTo(c) * LINE_PX.get());
        // The ring radius is 0.5 plus three line half-widths, so it clears the thicker lines seen
        // from far away.
        double r = 0.5 + half * 3;
        Vec3[] ring = circle(c, u, v, r, 32);
        float a = 0.55F + 0.1F * Mth.sin(t * 0.6F);
        if (light) {
            GravitonDraw.ribbonLoop(pose, vc, ring, ones(32), cam, half, a, 0.4F, PALE, true);
        } else {
            // Dark pass: a wider, fainter ring under the light one.
            GravitonDraw.ribbonLoop(pose, vc, ring, ones(32), cam, half * 2.4, a * 0.4F, 0F, DARK, false);
        }
        for (int k = 0; k < 4; k++) {
            double ang = Math.PI / 2 * k + Math.PI / 4;
            Vec3 d = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            // The ticks run diagonally from 1.1 to 1.45 times the ring radius.
            Vec3[] tick = new Vec3[]{c.add(d.scale(r * 1.45)), c.add(d.scale(r * 1.1))};
            float[] f = new float[]{1, 1};
            // Ticks are drawn only in the light pass.
            if (light) {
                GravitonDraw.ribbon(pose, vc, tick, f, cam, 0, half, a, a * 0.4F, PALE, PALE, true);
            }
        }
    }

    // ======================= Math helpers =======================

    private static Vec3[] circle(Vec3 c, Vec3 u, Vec3 v, double r, int segs) {
        Vec3[] pts = new Vec3[segs];
        for (int i = 0; i < segs; i++) {
            double a = Math.PI * 2 * i / segs;
            pts[i] = c.add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r));
        }
        return pts;
    }

    private static float[] ones(int n) {
        float[] f = new float[n];
        Arrays.fill(f, 1F);
        return f;
    }

    private static float frac(float x) {
        // floor keeps the result in [0, 1) for negative inputs too.
        return x - (float) Math.floor(x);
    }

    private static double smooth(double e0, double e1, double x) {
        double k = Mth.clamp((x - e0) / (e1 - e0), 0, 1);
        // This is smoothstep. e0 must differ from e1.
        return k * k * (3 - 2 * k);
    }
}
