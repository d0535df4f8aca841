package com.fensaro.awakened.content.graviton;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The planet shown at a well: a kind and a seed packed into one int, and
 * where the planet sits.
 *
 * <p>The low four bits hold the kind, the bits above them the seed.
 */
public final class GravityWellPlanet {
    /** No planet drawn. */
    public static final int UNKNOWN = -1;

    /** The base planet radius, scaled per kind. */
    public static final double BASE_RADIUS = 1.5;

    /** Gap between the bottom planet position and the target point. */
    private static final double FEET_GAP = 0.08;

    /** Height above the target point where the upper planet position starts. */
    private static final double HEAD_GAP = 2.25;

    /** Bits of seed packed above the kind. */
    private static final int SEED_BITS = 20;

    /**
     * A planet kind: its size scale off {@link #BASE_RADIUS}, the block
     * state it sounds like ({@link #material}) and its glow colour
     * ({@link #glow}).
     */
    public enum Kind {
        /**
         * Declaration order is the kind index packed into the low four bits. Reordering changes
         * what stored planets decode to, and at most 16 kinds fit.
         */
        EARTH(1.0, () -> Blocks.GRASS_BLOCK.defaultBlockState(), 0),
        DESERT(0.95, () -> Blocks.SAND.defaultBlockState(), 0),
        ICE(0.9, () -> Blocks.PACKED_ICE.defaultBlockState(), 0),
        STAR(1.05, () -> Blocks.MAGMA_BLOCK.defaultBlockState(), 0xC2461C),
        MOON(0.85, () -> Blocks.STONE.defaultBlockState(), 0),
        GAS_GIANT(1.1, () -> Blocks.ORANGE_WOOL.defaultBlockState(), 0),
        CRYSTAL(0.9, () -> Blocks.CALCITE.defaultBlockState(), 0),
        NETHER(0.95, () -> Blocks.NETHERRACK.defaultBlockState(), 0),
        OCEAN(1.0, () -> Blocks.PRISMARINE.defaultBlockState(), 0);

        private static final Kind[] ALL = values();

        /** Radius multiplier off the base radius. */
        public final double scale;
        /** Supplied lazily rather than held. */
        private final Supplier<BlockState> sound;
        /** Glow colour, or 0 for none. */
        public final int glow;

        Kind(double scale, Supplier<BlockState> sound, int glow) {
            this.scale = scale;
            this.sound = sound;
            this.glow = glow;
        }

        public BlockState material() {
            return sound.get();
        }

        /** The radius at this kind's size, off the given base. */
        public double radius(double base) {
            return base * scale;
        }
    }

    private GravityWellPlanet() {
    }

    /** Draw a planet, avoiding the kind of the previous one. */
    public static int roll(RandomSource random, int previous) {
        int n = Kind.ALL.length;
        int prev = previous == UNKNOWN ? UNKNOWN : previous & 0xF;
        // Drawing from n - 1 and stepping over prev never repeats the previous kind and keeps the
        // others equally likely; with prev 3, a draw of 3 becomes 4.
        int kind = random.nextInt(prev < 0 ? n : n - 1);
        if (prev >= 0 && kind >= prev) kind++;
        return pack(kind, random.nextInt(1 << SEED_BITS));
    }

    public static int pack(int kind, int seed) {
        // The seed is masked to 20 bits before the shift, so the result fits in 24 bits. It is
        // never negative and so never equals UNKNOWN.
        return ((seed & ((1 << SEED_BITS) - 1)) << 4) | (kind & 0xF);
    }

    public static Kind kind(int planet) {
        // floorMod folds low-nibble values 9 to 15 back into range; 12 maps to 3. UNKNOWN also
        // yields a kind here, so check known where that matters.
        return Kind.ALL[Math.floorMod(planet & 0xF, Kind.ALL.length)];
    }

    /** The planet's seed. */
    public static int seed(int planet) {
        // The unsigned shift gives the 20-bit seed for any packed value.
        return planet >>> 4;
    }

    public static boolean known(int planet) {
        return planet != UNKNOWN;
    }

    /** How many kinds there are. */
    public static int kinds() {
        return Kind.ALL.length;
    }

    // ==================================================================

    /**
     * Where the planet's centre sits: below the target point, or above it
     * for a floor well, pushed out along a wall's normal. Falls back to the
     * other position when the preferred one is blocked and the other is clear.
     */
    public static Vec3 center(Level level, Vec3 point, Direction face, boolean surface, double radius) {
        Vec3 under = point.subtract(0, radius + FEET_GAP, 0);
        Vec3 over = point.add(0, HEAD_GAP + radius, 0);

        if (face.getAxis().isHorizontal()) {
            // Out along the wall's normal, past the target's wall offset.
            Vec3 out = GravityWellVisual.axis(face).scale(radius + 0.1 - GravityWellMotion.WALL_OFF);
            under = under.add(out);
            over = over.add(out);
        }

        Vec3 first = surface && face == Direction.UP ? over : under;
        Vec3 second = surface && face == Direction.UP ? under : over;

        // The fallback is used only when the second spot is clear; if both are blocked, the
        // preferred one is kept.
        if (!clear(level, first, radius) && clear(level, second, radius)) return second;
        return first;
    }

    /**
     * Whether no block with a collision shape lies within a sphere of 80% of
     * the radius around the centre, counting any cell whose centre is within
     * half a block of it.
     */
    private static boolean clear(Level level, Vec3 c, double radius) {
        // Only 80% of the radius must be free, so a planet may dip slightly into blocks.
        double r = radius * 0.8;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = (int) Math.floor(c.x - r);
        int x1 = (int) Math.floor(c.x + r);
        int y0 = (int) Math.floor(c.y - r);
        int y1 = (int) Math.floor(c.y + r);
        int z0 = (int) Math.floor(c.z - r);
        int z1 = (int) Math.floor(c.z + r);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            double dx = x + 0.5 - c.x, dy = y + 0.5 - c.y, dz = z + 0.5 - c.z;
            // A cell counts when its centre is within r + 0.5 of c.
            if (dx * dx + dy * dy + dz * dz > (r + 0.5) * (r + 0.5)) continue;
            pos.set(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return false;
        }
        return true;
    }
}
