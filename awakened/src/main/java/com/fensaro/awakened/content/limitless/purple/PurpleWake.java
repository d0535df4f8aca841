/*
 * Stateless particle helpers for the purple sphere, all sent from the server. crumble, pressure,
 * ash and speck draw the sphere's effect on blocks, walls, the floor and erased entities. launch
 * draws the firing burst around the caster. pressure and launch build their rings in the plane at
 * right angles to the forward axis, using across and a cross product for the two in-plane
 * directions.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.terrain.RemovedBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Particle effects around the sphere: matter pressing against it, the rubble of what it erases,
 * what is left where something stood, and the burst at launch.
 */
final class PurpleWake {

    /** Purple dust and dark ash. */
    private static final DustParticleOptions DUST = Fx.dust(0x8A3CFF, 1.4f);
    private static final DustParticleOptions ASH = Fx.dust(0x3B2452, 1.8f);

    /** Radius of the air ring thrown out at launch, before scaling, in blocks. */
    private static final double AIR_RING = 0.9;

    private PurpleWake() {}

    /** Bits of a removed wave of blocks, sent toward the sphere's centre, with dust on every other one. */
    static void crumble(ServerLevel level, List<RemovedBlock> blocks, Vec3 centre) {
        int n = blocks.size();
        // At most 14 pieces are shown. With 14 or fewer blocks, each is shown once in list order;
        // with more, 14 random picks are made, and the same block can be picked more than once.
        int take = Math.min(14, n);
        for (int i = 0; i < take; i++) {
            RemovedBlock b = blocks.get(take == n ? i : level.random.nextInt(n));
            Vec3 p = Vec3.atCenterOf(b.pos());
            Vec3 in = centre.subtract(p).normalize();
            // With a count of 0, the offsets act as a direction scaled by the speed of 1.0, so
            // each piece flies toward the centre instead of being scattered.
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, b.state()),
                    p.x, p.y, p.z, 0, in.x, in.y, in.z, 1.0);
            // Even-numbered pieces also get two dust particles spread within 0.3.
            if ((i & 1) == 0) level.sendParticles(DUST, p.x, p.y, p.z, 2, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Something that stood in it, thinned to nothing. */
    static void ash(ServerLevel level, Entity body) {
        AABB box = body.getBoundingBox();
        Vec3 c = box.getCenter();
        // Spread is 35% of each box side.
        double w = box.getXsize() * 0.35, h = box.getYsize() * 0.35, d = box.getZsize() * 0.35;
        // The count is the box volume times 14, clamped to 8..30. A 0.6 x 1.8 x 0.6 box gives
        // 0.648 * 14 = 9.07, so 9 particles; a tiny box still gets 8.
        int n = Mth.clamp((int) (box.getXsize() * box.getYsize() * box.getZsize() * 14), 8, 30);
        level.sendParticles(ASH, c.x, c.y, c.z, n, w, h, d, 0.0);
        // Dust is half the ash count, so 4 for a 9-particle body.
        level.sendParticles(DUST, c.x, c.y, c.z, n / 2, w, h, d, 0.0);
    }

    /** Something smaller than a body, dissolved where it floated: an item or a projectile. */
    static void speck(ServerLevel level, Vec3 at) {
        level.sendParticles(DUST, at.x, at.y, at.z, 3, 0.12, 0.12, 0.12, 0.0);
    }

    /**
     * Block bits from the walls around the sphere, and debris kicked up from the floor when the
     * sphere passes low over it.
     */
    static void pressure(ServerLevel level, Vec3 c, Vec3 fwd, double r, PurpleStrength strength) {
        Vec3 u = across(fwd);
        // u and v are unit vectors at right angles to fwd and to each other, and they span the
        // ring's plane.
        Vec3 v = fwd.cross(u).normalize();
        // The point count scales with strength radius relative to NORMAL: at NORMAL's radius it is
        // 8, and at twice that radius it is 16.
        int points = (int) Math.round(8 * strength.radius() / PurpleStrength.NORMAL.radius());
        // A random phase rotates the ring on each call so the bits do not repeat the same spots.
        double phase = level.random.nextDouble() * Math.PI * 2.0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        for (int i = 0; i < points; i++) {
            double a = phase + Math.PI * 2.0 * i / points;
            Vec3 dir = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            // Solid matter is probed 0.6 beyond the surface; air and fluid there produce nothing
            // at that point.
            Vec3 wall = c.add(dir.scale(r + 0.6));
            BlockState st = level.getBlockState(m.set(wall.x, wall.y, wall.z));
            if (st.isAir() || !st.getFluidState().isEmpty()) continue;
            // The bits ride the sphere's surface rather than the wall beyond it.
            Vec3 at = c.add(dir.scale(r - 0.1));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                    at.x, at.y, at.z, 2, 0.25, 0.25, 0.25, 0.08);
        }

        // Only when it nears the earth, stronger the closer it is.
        double reach = 5.0;
        // The floor search starts half a block below the sphere's bottom and looks ceil(5) + 1 = 6
        // blocks down.
        Fx.Floor floor = Fx.floorUnder(level, c.x, c.y - r - 0.5, c.z, (int) Math.ceil(reach) + 1);
        if (floor == null) return;
        double gap = Math.max(0.0, c.y - r - floor.topY());
        if (gap > reach) return;
        // k scales with nearness: a gap of 0 gives 1, a gap of 2.5 gives 0.5, and a gap beyond 5
        // has already returned.
        float k = (float) (1.0 - gap / reach);
        Vec3 at = new Vec3(c.x, floor.topY() + 0.05, c.z);
        Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                at, 2 + Math.round(5 * k), 5.0, 30.0, 0.2, 0.5);
        level.sendParticles(ASH, at.x, at.y + 0.2, at.z, 1 + Math.round(3 * k), r * 0.5, 0.1, r * 0.5, 0.0);
    }

    /**
     * The burst at firing: a ring of air thrown outward around the axis from the hands, and, when the
     * caster stands on the ground, a ring of turf thrown out from their feet.
     */
    static void launch(ServerLevel level, Entity caster, Vec3 hands, Vec3 fwd, PurpleStrength strength) {
        // k scales the count, speed and radius of each ring. At k = 1 there are 14 air puffs on a
        // 0.9-block ring at speed 0.16, and 10 turf pieces.
        double k = strength.ballScale();
        Vec3 u = across(fwd);
        Vec3 v = fwd.cross(u).normalize();

        // A ring of air around the hands, across the axis.
        int air = (int) Math.round(14 * k);
        double phase = level.random.nextDouble() * Math.PI * 2.0;
        double speed = 0.16 * k;
        for (int i = 0; i < air; i++) {
            double a = phase + Math.PI * 2.0 * i / air;
            Vec3 dir = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 at = hands.add(dir.scale(AIR_RING * k));

            // Poof and cloud, alternately.
            level.sendParticles((i & 1) == 0 ? ParticleTypes.POOF : ParticleTypes.CLOUD,
                    at.x, at.y, at.z, 0,
                    dir.x * speed, dir.y * speed, dir.z * speed, 1.0);
        }

        // The earth only answers a cast made from it.
        Fx.Floor floor = Fx.floorUnder(level, caster.getX(), caster.getY() + 0.5, caster.getZ(), 3);
        if (floor == null || caster.getY() - floor.topY() > 1.5) return;
        int ground = (int) Math.round(10 * k);
        BlockParticleOption dirt = new BlockParticleOption(ParticleTypes.BLOCK, floor.state());
        double y = floor.topY() + 0.1;
        for (int i = 0; i < ground; i++) {
            // The turf ring reuses the air ring's phase, so the first pieces of both rings line
            // up.
            double a = phase + Math.PI * 2.0 * i / ground;
            double cx = Math.cos(a), cz = Math.sin(a);
            double x = caster.getX() + cx * 0.6;
            double z = caster.getZ() + cz * 0.6;

            // Block bits thrown outward, with a puff on every other one.
            level.sendParticles(dirt, x, y, z, 0, cx * 0.35 * k, 0.12, cz * 0.35 * k, 1.0);
            if ((i & 1) == 0) level.sendParticles(ParticleTypes.POOF, x, y + 0.1, z,
                    0, cx * 0.12 * k, 0.02, cz * 0.12 * k, 1.0);
        }
    }

    private static Vec3 across(Vec3 fwd) {
        // The up vector is the reference unless fwd is nearly vertical (|y| of 0.95 or more). In
        // that case the x axis is used, so the cross product does not shrink toward zero before it
        // is normalized.
        Vec3 ref = Math.abs(fwd.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return ref.cross(fwd).normalize();
    }
}
