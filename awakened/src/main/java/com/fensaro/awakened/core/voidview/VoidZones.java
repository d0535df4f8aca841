/*
 * Tracks spherical zones per side in two id-keyed maps and answers point, block, entity,
 * sphere-overlap and exit-along-a-path queries against them. The Level overloads pick the map from
 * level.isClientSide(), while put, remove and overlaps take the side explicitly. Only zones in the
 * queried dimension ever match. The server map is emptied when the server stops, and the client
 * map only through clearClient.
 */
package com.fensaro.awakened.core.voidview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The void zones, held separately for the server and the client side, each keyed by
 * an integer id.
 *
 * <p>Blocks are tested by their CENTRE, entities by the point at half their height.
 */
@EventBusSubscriber(modid = "awakened")
public final class VoidZones {
    /**
     * One spherical zone in a dimension.
     */
    public record Zone(ResourceKey<Level> dimension, Vec3 centre, double radius) {
        public boolean contains(ResourceKey<Level> dim, double x, double y, double z) {
            if (!dimension.equals(dim)) return false;
            double dx = x - centre.x;
            double dy = y - centre.y;
            double dz = z - centre.z;
            // Strict comparison: a point exactly on the surface counts as outside, and a zero
            // radius contains nothing.
            return dx * dx + dy * dy + dz * dz < radius * radius;
        }
    }

    /**
     * These are concurrent maps, so iterating values while another thread puts or removes does not
     * throw. A put with an existing id replaces that zone.
     */
    private static final Map<Integer, Zone> SERVER = new ConcurrentHashMap<>();
    private static final Map<Integer, Zone> CLIENT = new ConcurrentHashMap<>();

    private VoidZones() {}

    private static Map<Integer, Zone> side(boolean client) {
        return client ? CLIENT : SERVER;
    }

    public static void put(boolean client, int key, Zone zone) {
        side(client).put(key, zone);
    }

    public static void remove(boolean client, int key) {
        side(client).remove(key);
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    /** Whether any zone exists on this level's side. */
    public static boolean any(Level level) {
        return !side(level.isClientSide()).isEmpty();
    }

    /**
     * True when the point is inside any zone of this level's side.
     */
    public static boolean inside(Level level, double x, double y, double z) {
        Map<Integer, Zone> zones = side(level.isClientSide());
        if (zones.isEmpty()) return false;
        ResourceKey<Level> dim = level.dimension();
        for (Zone zone : zones.values()) {
            if (zone.contains(dim, x, y, z)) return true;
        }
        return false;
    }

    /** True when a sphere touches any zone's sphere in the same dimension. */
    public static boolean overlaps(boolean client, ResourceKey<Level> dim, Vec3 centre, double radius) {
        for (Zone zone : side(client).values()) {
            double reach = zone.radius() + radius;
            // Strict again: two spheres whose centre distance exactly equals the summed radii are
            // not counted.
            if (zone.dimension().equals(dim) && zone.centre().distanceToSqr(centre) < reach * reach) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first point along the movement that lies outside every zone, or null when
     * there is none.
     */
    @Nullable
    public static Vec3 exit(Level level, Vec3 from, Vec3 to) {
        Map<Integer, Zone> zones = side(level.isClientSide());
        ResourceKey<Level> dim = level.dimension();
        Vec3 delta = to.subtract(from);
        // Squared length of the whole movement; the hit values below are fractions of it, with 0
        // at from and 1 at to.
        double dirLengthSq = delta.lengthSqr();
        Vec3 current = from;
        // Stepping to the exit can park the walker inside the NEXT zone; iterate,
        // bounded by the zone count so an inescapable packing cannot spin.
        for (int pass = 0; pass <= zones.size(); pass++) {
            Zone holding = null;
            for (Zone zone : zones.values()) {
                if (zone.contains(dim, current.x, current.y, current.z)) {
                    holding = zone;
                    break;
                }
            }
            if (holding == null) return current; // outside every zone -- that is the point
            if (dirLengthSq < 1.0e-12) return null; // nowhere to go, already inside one
            // The ray is measured from from, not from current, so hit is always a fraction of the
            // full movement. Solving |rel + t*delta|² = r² gives t²·dirLengthSq + 2t·projection +
            // offset = 0, and the larger root is where the ray leaves the sphere. Example: centre
            // at the origin, radius 2, from (0,0,0), to (4,0,0) gives projection 0, offset -4 and
            // hit = sqrt(64)/16 = 0.5, which is the exit at x = 2.
            Vec3 rel = from.subtract(holding.centre());
            double projection = rel.dot(delta);
            double offset = rel.lengthSqr() - holding.radius() * holding.radius();
            // Math.max clamps a slightly negative discriminant from rounding to zero instead of
            // producing NaN.
            double hit = (-projection
                    + Math.sqrt(Math.max(0.0, projection * projection - dirLengthSq * offset)))
                    / dirLengthSq;
            // Here the movement ends before it leaves this zone. With to at (1,0,0) in the example
            // above, hit = 2, so the result is null.
            if (hit >= 1.0) return null;
            // Nudge just past the crossing so the next pass starts outside this zone.
            current = from.add(delta.scale(Math.min(1.0, hit + 1.0e-4)));
        }
        // Reached only when every allowed pass still ends inside some zone.
        return null;
    }

    /** A block is inside when its CENTRE is. */
    public static boolean inside(Level level, BlockPos pos) {
        return inside(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** An entity is inside when the point at half its height is. */
    public static boolean inside(Entity entity) {
        return inside(entity.level(), entity.getX(), entity.getY(0.5), entity.getZ());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SERVER.clear();
    }
}
