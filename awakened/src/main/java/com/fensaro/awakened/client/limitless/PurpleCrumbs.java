/*
 * Spawns and keeps client-only crumb shards for Purple spheres. Each tick, tick scans the blocks
 * inside the sphere as it will be one tick ahead, samples up to a per-tick budget of them and adds
 * one shard per chosen block. onLeave adds shards for qualifying entities that leave the level
 * near a sphere, and draw hands a sphere's shards to PurpleFragments. All state lives in the
 * static SPHERES map. tick marks a record as seen, endTick drops records not marked since its last
 * call, and clear empties the map.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.purple.PurpleFragments;
import com.fensaro.awakened.content.limitless.purple.PurpleSphereEntity;
import com.fensaro.awakened.core.Lab;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Client-side crumbs of a Purple sphere: each tick the blocks just inside the sphere's coming edge shed small darkened cubes, and mobs, items and projectiles that leave the
 * level within a sphere's reach are shed as shards too. Per-sphere state is keyed by entity id and dropped once a sphere stops receiving ticks.
 */
final class PurpleCrumbs {

    /**
     * The chew budget: how many blocks may shed crumbs in one tick of flight.
     */
    private static final Lab.Value PER_TICK = Lab.CLIENT.def("limitless.purple.crumbs_per_tick", 22.0, 0, 80, 1);
    /**
     * Look-ahead: one tick further along the flight, and one block of extra reach for leaving entities.
     */
    private static final double LEAD = 1.0;
    /** Colour of the shards shed by a mob. */
    private static final int BODY_RGB = 0x4A3550;

    /** Colour of the shards shed by an item or projectile. */
    private static final int ITEM_RGB = 0x7A5A9A;

    /**
     * Per-sphere bookkeeping. The looked set only ever grows until the sphere is dropped, so every block position is considered at most once per sphere.
     */
    private static final class Sphere {

        /**
         * Compared by identity in tick and draw, so a different entity that reuses the same id
         * never inherits this record.
         */
        final PurpleSphereEntity entity;
        /**
         * Packed BlockPos longs already checked for takeability, whether or not they were taken or
         * chosen.
         */
        final LongSet looked = new LongOpenHashSet();
        /**
         * Each shard lives until 10 ticks after its born tick, when tick removes it.
         */
        final List<PurpleFragments.Shard> shards = new ArrayList<>();
        /**
         * Set by tick and cleared by endTick; a record still false when endTick runs is removed.
         */
        boolean seen;

        Sphere(PurpleSphereEntity entity) {
            this.entity = entity;
        }
    }
    /**
     * Static and keyed by entity id, so records outlive a level until clear or endTick removes
     * them.
     */
    private static final Int2ObjectOpenHashMap<Sphere> SPHERES = new Int2ObjectOpenHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private PurpleCrumbs() {}

    static void tick(ClientLevel level, PurpleSphereEntity entity) {
        Sphere s = SPHERES.get(entity.getId());
        // A missing record, or one belonging to another entity with the same id, is replaced,
        // discarding its shards and looked set.
        if (s == null || s.entity != entity) {
            s = new Sphere(entity);
            SPHERES.put(entity.getId(), s);
        }
        s.seen = true;
        // Game time truncated to int; shard born ticks and the expiry check below use the same int
        // base.
        int now = (int) level.getGameTime();
        // A shard born at 100 is still kept at 109 and removed at 110.
        s.shards.removeIf(sh -> now - sh.born() >= 10);
        // Sampling at age plus LEAD places the scan where the sphere will be one tick from now.
        double age = PurpleFragments.age(now, entity.releaseTick()) + LEAD;
        if (age >= entity.gone()) {
            return; // the sphere is gone by then, nothing more to chew
        }
        Vec3 c = entity.strength().centre(entity.merge(), entity.fwd(), age, entity.gone());
        double r = entity.strength().radius(age);
        List<BlockPos> solid = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans the block cube bounding the sphere; for c.x = 10.3 and r = 2, x runs from 8 to 12.
        for (int x = Mth.floor(c.x - r); x <= Mth.floor(c.x + r); x++) {
            for (int y = Mth.floor(c.y - r); y <= Mth.floor(c.y + r); y++) {
                for (int z = Mth.floor(c.z - r); z <= Mth.floor(c.z + r); z++) {
                    double dx = x + 0.5 - c.x, dy = y + 0.5 - c.y, dz = z + 0.5 - c.z;
                    // The distance test runs first, so only positions inside the sphere are marked
                    // looked; outside ones stay eligible for a later tick. looked.add returns
                    // false for a position already seen, so each inside position is tested at most
                    // once.
                    if (dx * dx + dy * dy + dz * dz > r * r || !s.looked.add(BlockPos.asLong(x, y, z))) {
                        continue;
                    }
                    // m is reused for every position, which is why a kept one is copied with
                    // immutable() below.
                    BlockState st = level.getBlockState(m.set(x, y, z));
                    if (takeable(level, m, st)) {
                        solid.add(m.immutable());
                        states.add(st);
                    }
                }
            }
        }
        // A budget of 0 makes the loop below take nothing.
        int budget = PER_TICK.getI();
        // Each index is kept with chance budget over remaining candidates, which picks exactly
        // min(budget, solid.size()) blocks; with 3 candidates and a budget of 1, the first is kept
        // with chance 1/3. Candidates passed over here were already marked looked, so they never
        // shed later.
        for (int i = 0; i < solid.size() && budget > 0; i++) {
            // Selection sampling: take up to `budget` of them, spread over the whole front rather than its first part.
            if (RANDOM.nextInt(solid.size() - i) >= budget) {
                continue;
            }
            budget--;
            BlockPos pos = solid.get(i);
            // Start up to 0.35 of a block off-centre, so no two cubes start alike.
            Vec3 from = Vec3.atCenterOf(pos).add(jitter(0.35), jitter(0.35), jitter(0.35));
            // Colour is the block's map colour darkened; size ranges from 0.16 to 0.34.
            add(s, from, now, darken(states.get(i).getMapColor(level, pos).col),
                    0.16F + 0.18F * RANDOM.nextFloat());
        }
    }

    /**
     * Forgets spheres that received no tick since the last call. Called once per client tick.
     */
    static void endTick() {
        // Iterator removal lets records be dropped while walking the map.
        var it = SPHERES.values().iterator();
        while (it.hasNext()) {
            Sphere s = it.next();
            // Clearing the flag means the next tick must set it again for the record to survive
            // the next endTick.
            if (s.seen) {
                s.seen = false;
            } else {
                it.remove();
            }
        }
    }

    /**
     * A non-player living entity, item or projectile leaving the client level within reach of a live sphere is shed as shards: a mob as dark cubes scaled by its volume, anything
     * else as a few small ones. Only the first sphere in reach takes it.
     */
    static void onLeave(EntityLeaveLevelEvent event) {
        // Server-side events are ignored, and with no spheres there is nothing that could take the
        // entity.
        if (!event.getLevel().isClientSide() || SPHERES.isEmpty()) {
            return;
        }
        Entity e = event.getEntity();
        // Players never count as bodies, and since they are neither items nor projectiles they are
        // skipped below.
        boolean body = e instanceof LivingEntity && !(e instanceof Player);
        if (!body && !(e instanceof ItemEntity) && !(e instanceof Projectile)) {
            return;
        }
        int now = (int) event.getLevel().getGameTime();
        AABB box = e.getBoundingBox();
        Vec3 at = box.getCenter();
        for (Sphere s : SPHERES.values()) {
            PurpleSphereEntity sphere = s.entity;
            double age = PurpleFragments.age(now, sphere.releaseTick());
            // Spheres past their gone age, or in another level, cannot take the entity.
            if (age >= sphere.gone() || sphere.level() != event.getLevel()) {
                continue;
            }
            // For radius 3 and a box size of 0.6, reach is 3 + 1 + 0.3 = 4.3 blocks from the
            // sphere's centre.
            double reach = sphere.strength().radius(age) + LEAD + box.getSize() * 0.5;
            if (at.distanceToSqr(sphere.centre(0F)) > reach * reach) {
                continue;
            }
            // A 0.6 × 1.8 × 0.6 body has volume 0.648, giving 15.55, truncated to 15 shards; the
            // count is clamped to 6..28, while items and projectiles always get 4.
            int n = body ? Mth.clamp((int) (box.getXsize() * box.getYsize() * box.getZsize() * 24), 6, 28) : 4;
            for (int i = 0; i < n; i++) {
                // Each shard starts at a uniformly random point inside the entity's box.
                Vec3 from = new Vec3(Mth.lerp(RANDOM.nextDouble(), box.minX, box.maxX),
                        Mth.lerp(RANDOM.nextDouble(), box.minY, box.maxY),
                        Mth.lerp(RANDOM.nextDouble(), box.minZ, box.maxZ));
                add(s, from, now, body ? BODY_RGB : ITEM_RGB, body ? 0.14F + 0.16F * RANDOM.nextFloat() : 0.1F);
            }
            return;
        }
    }

    /**
     * Draws the shards this sphere has shed.
     */
    static void draw(LimitlessFrame f, PurpleSphereEntity entity) {
        Sphere s = SPHERES.get(entity.getId());
        // No record, a record for another entity with the same id, or no live shards means nothing
        // to draw.
        if (s == null || s.entity != entity || s.shards.isEmpty()) {
            return;
        }
        // The last argument maps a tick to the sphere's centre at that age, so the shards can be
        // placed against the sphere's path.
        PurpleFragments.draw(f, s.shards, entity.fwd(),
                t -> entity.strength().centre(entity.merge(), entity.fwd(),
                        PurpleFragments.age(t, entity.releaseTick()), entity.gone()));
    }

    static void clear() {
        SPHERES.clear();
    }

    /**
     * Something the chew is allowed to take: actual matter. Air, fluids, blocks with a block entity, falling blocks and unbreakable blocks are skipped.
     */
    private static boolean takeable(ClientLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks an unbreakable block.
        return !state.isAir() && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && !(state.getBlock() instanceof FallingBlock)
                && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Each cube gets its own spin and seed, so the crumbs come apart rather than move as one sheet.
     */
    private static void add(Sphere s, Vec3 from, int now, int rgb, float size) {
        // Spin magnitude is 1.2 to 2.8 with a random sign.
        float spin = (RANDOM.nextBoolean() ? 1f : -1f) * (1.2F + 1.6F * RANDOM.nextFloat());
        s.shards.add(new PurpleFragments.Shard(from, now, rgb, size, spin, RANDOM.nextInt(1_000)));
    }

    private static double jitter(double half) {
        // Uniform in [-half, half); jitter(0.35) gives an offset between -0.35 and 0.35.
        return (RANDOM.nextDouble() - 0.5) * 2 * half;
    }

    private static int darken(int rgb) {
        // Each channel is scaled to four fifths with integer division, so 255 becomes 204 and 200
        // becomes 160; any bits above the low 24 are dropped.
        int r = ((rgb >> 16) & 0xFF) * 4 / 5;
        int g = ((rgb >> 8) & 0xFF) * 4 / 5;
        int b = (rgb & 0xFF) * 4 / 5;
        return (r << 16) | (g << 8) | b;
    }
}
