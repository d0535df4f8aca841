/*
 * Builds a seeded voxel picture of one planet. build looks up the kind and seed for a planet
 * index, runs the matching shape method, then seals every layer. Each shape method adds layers: a
 * body from ball, plus optional cloud shell, ring disc, moon or rock layers. Voxels name materials
 * by index into mats, and mat registers each material on first use. Surface radius and paint come
 * from lambdas driven by the seeded noise and hash01, so equal kind, seed and size give equal
 * voxels. seal must run last: it drops hidden voxels, packs the rest into each layer's data array
 * and empties the build lists.
 */
package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.content.graviton.GravityWellPlanet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The anatomy of one planet kind: a deterministic voxel body built from the planet seed, plus
 * its clouds, moons, rings and rocks as extra layers.
 */
final class PlanetModel {
    /**
     * One surface the baker knows how to put in the move scene: the block sprite that paints
     * the face, its tint, whether it glows, and the block state it stands for.
     */
    record Mat(Identifier sprite, int tint, boolean emissive, net.minecraft.world.level.block.state.BlockState state) {
        /**
         * Plain surface: the sprite lives under block/ in the default namespace, with a neutral
         * white tint and no glow.
         */
        static Mat of(String sprite, net.minecraft.world.level.block.state.BlockState state) {
            return new Mat(Identifier.withDefaultNamespace("block/" + sprite), 0xFFFFFF, false, state);
        }

        /**
         * Same sprite path as of, but with a caller-given RGB tint; WATER and DEEP share the
         * water_still sprite and differ only in tint, so they register as two materials.
         */
        static Mat tinted(String sprite, int tint, net.minecraft.world.level.block.state.BlockState state) {
            return new Mat(Identifier.withDefaultNamespace("block/" + sprite), tint, false, state);
        }

        /**
         * White tint with the emissive flag set; used for the star, lava, glow clusters and sea
         * lanterns.
         */
        static Mat glowing(String sprite, net.minecraft.world.level.block.state.BlockState state) {
            return new Mat(Identifier.withDefaultNamespace("block/" + sprite), 0xFFFFFF, true, state);
        }
    }

    /**
     * A baked layer of voxels with its own {@code spin}, and its orbit about the planet
     * ({@code orbit} radius, {@code orbitRate}, starting {@code phase} and {@code incline}).
     */
    static final class Layer {
        /**
         * Spin of the layer about its own centre: 1 for bodies and rings, 1.35 for Earth's clouds,
         * 0.6 for moons and 2.5 for rocks.
         */
        final float spin;
        /**
         * Orbit radius in blocks; 0 for layers centred on the planet (body, clouds, ring), set
         * only by moon and rocks.
         */
        final float orbit;
        final float orbitRate;
        final float phase;
        final float incline;
        /**
         * Defaults to 1; only the gas giant's ring lowers it, to 0.35.
         */
        float thick = 1f;
        /**
         * Build-time list filled by ball, shell, moon, rocks or the ring loop with faceMask 0;
         * seal fills the mask, copies the survivors out and clears this list.
         */
        final List<float[]> voxels = new ArrayList<>(); // x, y, z, matIndex, faceMask
        /**
         * Null until seal runs, so the accessors below only work on layers of a model that build
         * has returned.
         */
        float[] data; // x, y, z, matIndex, faceMask per face-visible voxel - 5 floats each
        /**
         * Number of packed voxels; data.length is count * 5.
         */
        int count;

        Layer(float spin, float orbit, float orbitRate, float phase, float incline) {
            this.spin = spin;
            this.orbit = orbit;
            this.orbitRate = orbitRate;
            this.phase = phase;
            this.incline = incline;
        }

        /**
         * Voxel i starts at float i * 5; e.g. voxel 3 reads x from data[15], y from 16, z from 17,
         * material from 18 and face mask from 19.
         */
        float x(int i) {
            return data[i * 5];
        }

        float y(int i) {
            return data[i * 5 + 1];
        }

        float z(int i) {
            return data[i * 5 + 2];
        }

        /**
         * Index into the owning model's mats list, stored as a float and cast back.
         */
        int mat(int i) {
            return (int) data[i * 5 + 3];
        }

        /**
         * Bit f is set when the neighbour at DX[f], DY[f], DZ[f] is empty, as computed in seal.
         */
        int faces(int i) {
            return (int) data[i * 5 + 4];
        }
    }

    /**
     * The seed feeds every hash01 and noise call, so shapes, paints, moons and rocks all vary per
     * planet.
     */
    final GravityWellPlanet.Kind kind;
    final int seed;
    /**
     * Planet radius in blocks (half its diameter).
     */
    final float halfAcross;

    /**
     * Distinct materials in first-use order; voxel and crust indices point into this list.
     */
    final List<Mat> mats = new ArrayList<>();
    /**
     * Reverse lookup so each Mat gets one index; Mat is a record, so constants with equal sprite,
     * tint, glow and state, such as CLOUD and WHITE_WOOL, share one entry.
     */
    private final java.util.Map<Mat, Integer> matIndex = new java.util.HashMap<>();

    /**
     * Layers in the order the shape method added them; for every handled kind the body from ball
     * comes first.
     */
    final List<Layer> layers = new ArrayList<>();

    /**
     * Material indices of the landscape tops.
     */
    final List<Integer> crust = new ArrayList<>();

    /**
     * Axial tilt (rad) + its yaw, both off the planet seed, so every planet leans its own way.
     */
    final float tilt;
    final float tiltYaw;

    private PlanetModel(GravityWellPlanet.Kind kind, int seed, float halfAcross) {
        this.kind = kind;
        this.seed = seed;
        this.halfAcross = halfAcross;
        // hash01 is in [0, 1), so tilt lands between 12 and 34 degrees (e.g. 0.5 gives 23 degrees,
        // about 0.40 rad) and tiltYaw anywhere in a full turn; salts 91 and 92 keep the draws
        // apart.
        this.tilt = (float) Math.toRadians(12 + 22 * hash01(seed, 91));
        this.tiltYaw = (float) (Math.PI * 2 * hash01(seed, 92));
    }

    /**
     * Shared material constants; each enters mats only when a shape method first paints with it.
     */
    private static final Mat GRASS = Mat.tinted("grass_block_top", 0x7CBD4B, net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState());
    private static final Mat WATER = Mat.tinted("water_still", 0x3F76E4, net.minecraft.world.level.block.Blocks.BLUE_CONCRETE_POWDER.defaultBlockState());
    private static final Mat DEEP = Mat.tinted("water_still", 0x2D5AC0, net.minecraft.world.level.block.Blocks.BLUE_CONCRETE_POWDER.defaultBlockState());
    private static final Mat SAND = Mat.of("sand", net.minecraft.world.level.block.Blocks.SAND.defaultBlockState());
    private static final Mat SNOW = Mat.of("snow", net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState());
    private static final Mat LEAVES = Mat.tinted("oak_leaves", 0x4E9A2A, net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState());
    private static final Mat CLOUD = Mat.of("white_wool", net.minecraft.world.level.block.Blocks.WHITE_WOOL.defaultBlockState());
    private static final Mat SMOOTH_STONE = Mat.of("smooth_stone", net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState());
    private static final Mat SANDSTONE = Mat.of("sandstone_top", net.minecraft.world.level.block.Blocks.SANDSTONE.defaultBlockState());
    private static final Mat RED_SAND = Mat.of("red_sand", net.minecraft.world.level.block.Blocks.RED_SAND.defaultBlockState());
    private static final Mat ORANGE_TERRACOTTA = Mat.of("orange_terracotta", net.minecraft.world.level.block.Blocks.ORANGE_TERRACOTTA.defaultBlockState());
    private static final Mat TERRACOTTA = Mat.of("terracotta", net.minecraft.world.level.block.Blocks.TERRACOTTA.defaultBlockState());
    private static final Mat PACKED_ICE = Mat.of("packed_ice", net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState());
    private static final Mat BLUE_ICE = Mat.of("blue_ice", net.minecraft.world.level.block.Blocks.BLUE_ICE.defaultBlockState());
    private static final Mat POWDER_SNOW = Mat.of("powder_snow", net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState());
    private static final Mat MAGMA = Mat.glowing("magma", net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState());
    private static final Mat LAVA = Mat.glowing("lava_still", net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState());
    private static final Mat GLOWSTONE = Mat.glowing("glowstone", net.minecraft.world.level.block.Blocks.GLOWSTONE.defaultBlockState());
    private static final Mat SHROOMLIGHT = Mat.glowing("shroomlight", net.minecraft.world.level.block.Blocks.SHROOMLIGHT.defaultBlockState());
    private static final Mat END_STONE = Mat.of("end_stone", net.minecraft.world.level.block.Blocks.END_STONE.defaultBlockState());
    private static final Mat ANDESITE = Mat.of("andesite", net.minecraft.world.level.block.Blocks.ANDESITE.defaultBlockState());
    private static final Mat TUFF = Mat.of("tuff", net.minecraft.world.level.block.Blocks.TUFF.defaultBlockState());
    private static final Mat STONE = Mat.of("stone", net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
    private static final Mat ORANGE_WOOL = Mat.of("orange_wool", net.minecraft.world.level.block.Blocks.ORANGE_WOOL.defaultBlockState());
    private static final Mat BROWN_WOOL = Mat.of("brown_wool", net.minecraft.world.level.block.Blocks.BROWN_WOOL.defaultBlockState());
    private static final Mat YELLOW_WOOL = Mat.of("yellow_wool", net.minecraft.world.level.block.Blocks.YELLOW_WOOL.defaultBlockState());
    private static final Mat WHITE_WOOL = Mat.of("white_wool", net.minecraft.world.level.block.Blocks.WHITE_WOOL.defaultBlockState());
    private static final Mat RED_WOOL = Mat.of("red_wool", net.minecraft.world.level.block.Blocks.RED_WOOL.defaultBlockState());
    private static final Mat WHITE_TERRACOTTA = Mat.of("white_terracotta", net.minecraft.world.level.block.Blocks.WHITE_TERRACOTTA.defaultBlockState());
    private static final Mat LIGHT_GRAY_CONCRETE = Mat.of("light_gray_concrete", net.minecraft.world.level.block.Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState());
    private static final Mat SMOOTH_SANDSTONE = Mat.of("sandstone_top", net.minecraft.world.level.block.Blocks.SMOOTH_SANDSTONE.defaultBlockState());
    private static final Mat AMETHYST = Mat.of("amethyst_block", net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK.defaultBlockState());
    private static final Mat BUDDING = Mat.of("budding_amethyst", net.minecraft.world.level.block.Blocks.BUDDING_AMETHYST.defaultBlockState());
    private static final Mat CALCITE = Mat.of("calcite", net.minecraft.world.level.block.Blocks.CALCITE.defaultBlockState());
    private static final Mat BASALT = Mat.of("smooth_basalt", net.minecraft.world.level.block.Blocks.SMOOTH_BASALT.defaultBlockState());
    private static final Mat NETHERRACK = Mat.of("netherrack", net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState());
    private static final Mat NYLIUM = Mat.of("crimson_nylium", net.minecraft.world.level.block.Blocks.CRIMSON_NYLIUM.defaultBlockState());
    private static final Mat WART = Mat.of("nether_wart_block", net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState());
    private static final Mat WARPED_WART = Mat.of("warped_wart_block", net.minecraft.world.level.block.Blocks.WARPED_WART_BLOCK.defaultBlockState());
    private static final Mat BLACKSTONE = Mat.of("blackstone", net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState());
    private static final Mat PRISMARINE = Mat.of("prismarine", net.minecraft.world.level.block.Blocks.PRISMARINE.defaultBlockState());
    private static final Mat DARK_PRISMARINE = Mat.of("dark_prismarine", net.minecraft.world.level.block.Blocks.DARK_PRISMARINE.defaultBlockState());
    private static final Mat SEA_LANTERN = Mat.glowing("sea_lantern", net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState());

    /**
     * Returns the existing index or appends the material and returns its position; e.g. the first
     * three distinct materials painted get 0, 1 and 2, and painting GRASS again returns its old
     * index.
     */
    private int mat(Mat m) {
        return matIndex.computeIfAbsent(m, k -> {
            mats.add(k);
            return mats.size() - 1;
        });
    }

    /**
     * Builds the static body for a planet index.
     */
    static PlanetModel build(int planet, int across) {
        GravityWellPlanet.Kind kind = GravityWellPlanet.kind(planet);
        int seed = GravityWellPlanet.seed(planet);
        // across is the diameter in blocks, halved to the radius used by every shape.
        float half = across / 2f;
        PlanetModel m = new PlanetModel(kind, seed, half);
        // Each case adds one or more layers; a kind without a case yields a model with no layers
        // and an empty crust.
        switch (kind) {
            case EARTH -> m.earth();
            case DESERT -> m.desert();
            case ICE -> m.ice();
            case STAR -> m.star();
            case MOON -> m.moon();
            case GAS_GIANT -> m.gasGiant();
            case CRYSTAL -> m.crystal();
            case NETHER -> m.nether();
            case OCEAN -> m.ocean();
            default -> {
            }
        }
        // Sealing must follow the shape method, since it needs every voxel of a layer in place to
        // tell which faces are covered.
        for (Layer layer : m.layers) m.seal(layer);
        return m;
    }

    // ---- body shapes: a noisy radius function for the surface, a paint function for each voxel ----

    private void earth() {
        double r = halfAcross;
        // Surface radius wobbles by at most 0.35 blocks: noise in [0, 1) becomes (n - 0.5) * 2 in
        // [-1, 1).
        ball(r, (x, y, z) -> r + 0.35 * (noise(x, y, z, 2.6, 1) - 0.5) * 2,
                (x, y, z, depth) -> {
                    // One land value drives depth, shore and vegetation, so the bands nest: below
                    // 0.36 deep water, up to 0.47 water, up to 0.51 sand, above that grass or
                    // leaves.
                    double land = noise(x, y, z, 1.8, 2);
                    // Checks run in priority order, so caps win over ocean; the cap edge sits
                    // between |y| 0.8 and 0.9, set by a third noise field.
                    if (Math.abs(y) > 0.8 + 0.1 * noise(x, y, z, 4.0, 3)) return SNOW; // iced caps
                    if (land < 0.47) return land < 0.36 ? DEEP : WATER; // the pool depths follow the land
                    if (land < 0.51) return SAND; // shores
                    return noise(x, y, z, 4.5, 4) > 0.64 ? LEAVES : GRASS;
                });
        addCrust(GRASS, SAND, LEAVES);
        // white cloud patches a whisker above the land, spinning at their own rate so they drift
        // across it
        Layer clouds = new Layer(1.35f, 0, 0, 0, 0);
        layers.add(clouds);
        // A one-cell shell at r + 1.2 keeps only cells where noise exceeds 0.69, leaving gaps
        // through which the land shows.
        shell(clouds, r + 1.2, (x, y, z) ->
                noise(x, y, z, 2.6, 5) > 0.69 ? CLOUD : null);
        // A moon of radius 1.3, a seven-block plus (see moon), orbiting at 2.1 planet radii.
        moon(STONE, 1.3, r * 2.1, 0.05f);
    }

    private void desert() {
        double r = halfAcross;
        ball(r, (x, y, z) -> r + 0.6 * (noise(x, y, z, 3.2, 1) - 0.5) * 2, (x, y, z, depth) -> {
            // latitude bands; a noise wobble and a sine around the axis warp them so the strata
            // wander rather than lying flat
            double band = y * 2.6 + 0.9 * (noise(x, y, z, 2.0, 2) - 0.5)
                    + 0.3 * Math.sin(Math.atan2(z, x) * 3 + seed);
            // The scaled band is floored and masked to 0..7; e.g. band 1.3 gives floor(2.21) = 2,
            // RED_SAND, while band -0.3 gives floor(-0.51) = -1, and -1 & 7 = 7, the default SAND.
            int b = Mth.floor(band * 1.7) & 7;
            return switch (b) {
                case 0, 4 -> SAND;
                case 1 -> SANDSTONE;
                case 2, 6 -> RED_SAND;
                case 3 -> ORANGE_TERRACOTTA;
                case 5 -> TERRACOTTA;
                default -> SAND;
            };
        });
        addCrust(SAND, RED_SAND, SANDSTONE);
        // Three rocks circling at about 1.9 radii; see rocks for the spread.
        rocks(TERRACOTTA, 3, r * 1.9);
    }

    private void ice() {
        double r = halfAcross;
        ball(r, (x, y, z) -> r + 0.3 * (noise(x, y, z, 2.8, 1) - 0.5) * 2, (x, y, z, depth) -> {
            double n = noise(x, y, z, 3.0, 2);
            // Seams are a thin contour where n sits within 0.045 of 0.5, tested before snow so
            // they also cut through the caps.
            if (Math.abs(n - 0.5) < 0.045) return BLUE_ICE; // glacial seams
            if (Math.abs(y) > 0.78 || noise(x, y, z, 2.2, 3) > 0.7) return SNOW;
            // Remaining ice splits on n: above 0.68 powder snow, below 0.34 blue ice, else packed
            // ice.
            return n > 0.68 ? POWDER_SNOW : (n < 0.34 ? BLUE_ICE : PACKED_ICE);
        });
        addCrust(PACKED_ICE, SNOW, BLUE_ICE);
        moon(PACKED_ICE, 1.0, r * 1.9, -0.07f);
    }

    private void star() {
        double r = halfAcross;
        ball(r, (x, y, z) -> r + 0.35 * (noise(x, y, z, 3.4, 1) - 0.5) * 2, (x, y, z, depth) -> {
            double n = noise(x, y, z, 3.0, 2);
            // n above 0.66 becomes glowstone or shroomlight, split by a finer noise field; the
            // rest is lava below 0.42 and magma between.
            if (n > 0.66) return noise(x, y, z, 6.0, 3) > 0.5 ? SHROOMLIGHT : GLOWSTONE; // coronal knots
            return n < 0.42 ? LAVA : MAGMA;
        });
        addCrust(MAGMA, GLOWSTONE, SHROOMLIGHT);
    }

    private void moon() {
        double r = halfAcross;
        // deterministic craters: carved bowls with raised rims and tuff floors
        int craters = 6;
        double[][] c = new double[craters][4]; // dir x,y,z, angular radius
        for (int i = 0; i < craters; i++) {
            double[] d = direction(seed, 20 + i);
            c[i] = new double[]{d[0], d[1], d[2], 0.28 + 0.22 * hash01(seed, 40 + i)};
        }
        Shape shape = (x, y, z) -> {
            double rad = r + 0.25 * (noise(x, y, z, 3.0, 1) - 0.5) * 2;
            for (double[] k : c) {
                // Angle between the surface direction and the crater centre; clamping keeps acos
                // defined when rounding pushes the dot product past ±1.
                double ang = Math.acos(Mth.clamp(x * k[0] + y * k[1] + z * k[2], -1, 1));
                // u measures the angle in crater radii: inside, the bowl sinks by 1.3 * (1 - u *
                // u), 1.3 blocks at the centre and 0 at the edge; from 1 to 1.35 a sine hump lifts
                // the rim up to 0.6 blocks at u = 1.175. Overlapping craters add up.
                double u = ang / k[3];
                if (u < 1) rad -= 1.3 * (1 - u * u);
                else if (u < 1.35) rad += 0.6 * Math.sin((u - 1) / 0.35 * Math.PI); // the rim
            }
            return rad;
        };
        ball(r, shape, (x, y, z, depth) -> {
            for (double[] k : c) {
                double ang = Math.acos(Mth.clamp(x * k[0] + y * k[1] + z * k[2], -1, 1));
                // Floors use 85% of the angular radius, so the bowl's outer slope keeps the
                // ordinary rock paint.
                if (ang < k[3] * 0.85) return TUFF; // the crater floors
            }
            double n = noise(x, y, z, 2.0, 2);
            return n > 0.6 ? ANDESITE : (n < 0.35 ? END_STONE : SMOOTH_STONE);
        });
        addCrust(SMOOTH_STONE, ANDESITE, END_STONE);
    }

    private void gasGiant() {
        double r = halfAcross;
        double spotA = 2 * Math.PI * hash01(seed, 7);
        // The storm centre sits on a horizontal circle of radius 0.97 at a seeded angle; its
        // height is bounded separately in the test below.
        double sx = Math.cos(spotA) * 0.97, sz = Math.sin(spotA) * 0.97; // the great storm's centre
        // The radius is exactly r, so the giant is a smooth sphere with no noise bump.
        ball(r, (x, y, z) -> r, (x, y, z, depth) -> {
            // the storm: a crimson spot below the equator
            double dx = x - sx, dz = z - sz;
            // The storm covers directions with y between -0.39 and -0.11 and horizontal distance
            // under sqrt(0.1), about 0.32, from the centre.
            if (Math.abs(y + 0.25) < 0.14 && dx * dx + dz * dz < 0.1) return RED_WOOL;
            // latitude bands, warped by a sine and noise so they wander
            double band = y * 3.4 + 0.35 * Math.sin(Math.atan2(z, x) * 2 + seed * 0.37)
                    + 0.5 * (noise(x, y, z, 2.2, 2) - 0.5);
            // floorMod keeps the index in 0..4 for negative bands too; e.g. band -0.5 gives
            // floor(-0.625) = -1 and floorMod(-1, 5) = 4, WHITE_TERRACOTTA.
            int b = Math.floorMod(Mth.floor(band * 1.25), 5);
            return switch (b) {
                case 0 -> ORANGE_WOOL;
                case 1 -> WHITE_WOOL;
                case 2 -> BROWN_WOOL;
                case 3 -> YELLOW_WOOL;
                default -> WHITE_TERRACOTTA;
            };
        });
        addCrust(ORANGE_WOOL, WHITE_WOOL, BROWN_WOOL);
        // the rings: a flat sparse disc
        Layer ring = new Layer(1.0f, 0, 0, 0, 0);
        ring.thick = 0.35f;
        layers.add(ring);
        // Scanning to 2r covers the outer edge at 1.85r.
        int reach = Mth.ceil(r * 2);
        for (int x = -reach; x <= reach; x++) for (int z = -reach; z <= reach; z++) {
            double rr = Math.sqrt((double) x * x + z * z) / r;
            // Keeps cells 1.45 to 1.85 planet radii from the axis and drops those whose position
            // hash is under 0.10; e.g. with r = 8 the ring spans 11.6 to 14.8 blocks.
            if (rr < 1.45 || rr > 1.85 || hash01(seed, x * 131 + z * 7 + 3000) < 0.10) continue;
            // Cells up to 1.62r are light gray concrete, the outer part smooth sandstone; every
            // cell sits at y = 0.
            ring.voxels.add(new float[]{x, 0, z, mat(rr < 1.62 ? LIGHT_GRAY_CONCRETE : SMOOTH_SANDSTONE), 0});
        }
    }

    private void crystal() {
        double r = halfAcross;
        // Twelve spires along seeded directions, each reaching 1 to 2.8 blocks past the base
        // radius.
        int spikes = 12;
        double[][] s = new double[spikes][4]; // dir, extra radius
        for (int i = 0; i < spikes; i++) {
            double[] d = direction(seed, 60 + i);
            s[i] = new double[]{d[0], d[1], d[2], 1 + 1.8 * hash01(seed, 70 + i)};
        }
        Shape shape = (x, y, z) -> {
            double rad = r + 0.3 * (noise(x, y, z, 3.0, 1) - 0.5) * 2;
            for (double[] k : s) {
                double dot = x * k[0] + y * k[1] + z * k[2];
                // the spires only grow out on their own side, within a narrow column
                double lateral = Math.sqrt(Math.max(0, 1 - dot * dot)) * r;
                // lateral is sin of the angle to the spire axis times r; only cells within 0.55
                // blocks of the axis on the facing side are raised. Tips reach at most r + 2.8 and
                // the noisy surface r + 0.3, both inside the r + 5 scan below.
                if (dot > 0 && lateral < 0.55) rad = Math.max(rad, r + k[3]);
            }
            return rad;
        };
        // scan past the base radius so the spires fit
        ball(r + 5.0, shape, (x, y, z, depth) -> {
            double n = noise(x, y, z, 3.0, 2);
            // The belt takes only cells with |y| < 0.18 and n above 0.35, leaving amethyst patches
            // inside it.
            if (Math.abs(y) < 0.18 && n > 0.35) return BASALT; // the equatorial belt
            return n > 0.62 ? CALCITE : (n < 0.4 ? BUDDING : AMETHYST);
        });
        addCrust(AMETHYST, CALCITE, BUDDING);
    }

    private void nether() {
        double r = halfAcross;
        ball(r, (x, y, z) -> r + 0.5 * (noise(x, y, z, 3.0, 1) - 0.5) * 2, (x, y, z, depth) -> {
            double n = noise(x, y, z, 2.4, 2);
            // Cells whose position hash exceeds 0.95 become glowstone before any other rule
            // applies.
            if (hash01(seed, (int) (x * 997 + y * 131 + z * 17)) > 0.95) return GLOWSTONE; // glow clusters
            if (Math.abs(n - 0.5) < 0.03) return MAGMA; // lava veins
            // Higher n becomes wart or nylium by a finer field; low n warped wart, the rest
            // netherrack.
            if (n > 0.64) return noise(x, y, z, 5.0, 3) > 0.5 ? WART : NYLIUM;
            return n < 0.25 ? WARPED_WART : NETHERRACK;
        });
        addCrust(NETHERRACK, WART, NYLIUM);
        // Four blackstone rocks at about 1.8 radii.
        rocks(BLACKSTONE, 4, r * 1.8);
    }

    private void ocean() {
        double r = halfAcross;
        // Islands stand 0.6 blocks proud where the first field passes 0.74; the paint reads the
        // same field and salt, so sand lands exactly on those bumps.
        ball(r, (x, y, z) -> r + (noise(x, y, z, 2.0, 1) > 0.74 ? 0.6 : 0), (x, y, z, depth) -> {
            double n = noise(x, y, z, 2.0, 1);
            if (n > 0.74) return SAND; // the islands
            double reef = noise(x, y, z, 3.6, 2);
            // Reef patches where a second field passes 0.66: cells whose position hash exceeds 0.9
            // become sea lanterns, the rest split at 0.72 between dark and plain prismarine.
            if (reef > 0.66) {
                return hash01(seed, (int) (x * 331 + y * 37 + z * 7)) > 0.9 ? SEA_LANTERN
                        : (reef > 0.72 ? DARK_PRISMARINE : PRISMARINE);
            }
            return n < 0.4 ? DEEP : WATER;
        });
        addCrust(PRISMARINE, DARK_PRISMARINE, SAND);
    }

    private void addCrust(Mat... ms) {
        // Each material goes through mat, so crust holds mats indices, not Mat objects.
        for (Mat m : ms) crust.add(mat(m));
    }

    // ---- shapes ----

    private interface Shape {
        double radius(double dx, double dy, double dz); // unit direction -> surface radius
    }

    private interface Paint {
        Mat at(double dx, double dy, double dz, double depth); // depth: blocks below the surface
    }

    private interface Shape3Mat {
        Mat at(double dx, double dy, double dz); // null = empty
    }

    /**
     * Scans a cube of half-width ceil(scanR) + 1 and keeps each cell whose distance is within the
     * shape's radius for its direction; e.g. scanR 8 scans -9..9 on each axis, 6859 cells.
     */
    private void ball(double scanR, Shape shape, Paint paint) {
        Layer body = new Layer(1.0f, 0, 0, 0, 0);
        layers.add(body);
        int n = Mth.ceil(scanR) + 1;
        for (int x = -n; x <= n; x++) for (int y = -n; y <= n; y++) for (int z = -n; z <= n; z++) {
            double r = Math.sqrt((double) x * x + y * y + z * z);
            // The centre cell has no direction, so it is painted as if facing straight up, with
            // depth equal to the full radius.
            if (r < 1e-6) {
                body.voxels.add(new float[]{0, 0, 0, mat(paint.at(0, 1, 0, halfAcross)), 0});
                continue;
            }
            double dx = x / r, dy = y / r, dz = z / r;
            double top = shape.radius(dx, dy, dz);
            // depth is how far the cell sits below its surface, top - r, near 0 at the top.
            if (r <= top) body.voxels.add(new float[]{x, y, z, mat(paint.at(dx, dy, dz, top - r)), 0});
        }
    }

    /**
     * Keeps cells within half a block of radius, a one-cell hollow shell; for radii above 0.5 the
     * origin fails this test, so r is never zero at the division.
     */
    private void shell(Layer layer, double radius, Shape3Mat paint) {
        int n = Mth.ceil(radius) + 1;
        for (int x = -n; x <= n; x++) for (int y = -n; y <= n; y++) for (int z = -n; z <= n; z++) {
            double r = Math.sqrt((double) x * x + y * y + z * z);
            if (Math.abs(r - radius) > 0.5) continue;
            Mat m = paint.at(x / r, y / r, z / r);
            if (m != null) layer.voxels.add(new float[]{x, y, z, mat(m), 0});
        }
    }

    // A moon: a small solid sphere on its own inclined orbit.
    private void moon(Mat m, double r, double orbit, float rate) {
        // The moon spins at 0.6, orbits at the given radius and rate, starts at a seeded phase and
        // tilts its plane by -15 to +15 degrees.
        Layer layer = new Layer(0.6f, (float) orbit, rate,
                (float) (2 * Math.PI * hash01(seed, 81)), // where it starts on its path
                (float) Math.toRadians(-15 + 30 * hash01(seed, 82)));
        layers.add(layer);
        int n = Mth.ceil(r);
        for (int x = -n; x <= n; x++) for (int y = -n; y <= n; y++) for (int z = -n; z <= n; z++) {
            // The 0.3 slack rounds the sphere out; with r = 1.3 the limit is 1.99 and with r = 1.0
            // it is 1.3, so both admit only the centre and its six face neighbours.
            if (x * x + y * y + z * z <= r * r + 0.3)
                layer.voxels.add(new float[]{x, y, z, mat(m), 0});
        }
    }

    // A tiny block cluster on its own orbit - asteroid debris, every rock its own radius, rate,
    // direction, phase and plane.
    private void rocks(Mat m, int count, double orbit) {
        for (int i = 0; i < count; i++) {
            // Each rock's orbit is 0.9 to 1.2 times the given radius.
            float o = (float) (orbit * (0.9 + 0.3 * hash01(seed, 100 + i)));
            // Rate magnitude 0.04 to 0.08, with the direction flipped by a separate hash.
            float rate = (float) ((0.04 + 0.04 * hash01(seed, 110 + i)) * (hash01(seed, 120 + i) > 0.5 ? 1 : -1));
            // Phases start evenly spaced at 2 pi i / count plus up to one radian of jitter; e.g.
            // four rocks start near 0, pi/2, pi and 3pi/2. Orbit planes tilt between -25 and +25
            // degrees.
            Layer layer = new Layer(2.5f, o, rate,
                    (float) (2 * Math.PI * i / count + hash01(seed, 130 + i)),
                    (float) Math.toRadians(-25 + 50 * hash01(seed, 140 + i)));
            layers.add(layer);
            // Each rock has a centre block and may add a +x block (hash above 0.4) and a +y block
            // (above 0.6), so it holds one to three voxels.
            layer.voxels.add(new float[]{0, 0, 0, mat(m), 0});
            if (hash01(seed, 150 + i) > 0.4) layer.voxels.add(new float[]{1, 0, 0, mat(m), 0});
            if (hash01(seed, 160 + i) > 0.6) layer.voxels.add(new float[]{0, 1, 0, mat(m), 0});
        }
    }

    /**
     * Keep only the voxels with at least one exposed face, record which faces are exposed, and
     * pack the survivors into a float array of five floats each.
     */
    private void seal(Layer layer) {
        Set<Long> filled = new HashSet<>();
        for (float[] v : layer.voxels) filled.add(key((int) v[0], (int) v[1], (int) v[2]));
        List<float[]> kept = new ArrayList<>();
        for (float[] v : layer.voxels) {
            int x = (int) v[0], y = (int) v[1], z = (int) v[2], faces = 0;
            // Bits 0 and 1 are -y and +y, 2 and 3 are -z and +z, 4 and 5 are -x and +x.
            for (int f = 0; f < 6; f++)
                if (!filled.contains(key(x + DX[f], y + DY[f], z + DZ[f]))) faces |= 1 << f;
            // A voxel with all six neighbours filled has mask 0 and is dropped; in a solid ball
            // only the skin survives, and a lone rock block keeps all faces, mask 63.
            if (faces != 0) {
                v[4] = faces;
                kept.add(v);
            }
        }
        layer.count = kept.size();
        layer.data = new float[kept.size() * 5];
        for (int i = 0; i < kept.size(); i++) System.arraycopy(kept.get(i), 0, layer.data, i * 5, 5);
        // After this only data and count describe the layer.
        layer.voxels.clear();
    }

    static final int[] DX = {0, 0, 0, 0, -1, 1};
    static final int[] DY = {-1, 1, 0, 0, 0, 0};
    static final int[] DZ = {0, 0, -1, 1, 0, 0};

    private static long key(int x, int y, int z) {
        // Adds 512 and packs each axis into a 10-bit slot, x from bit 20 up, so keys stay distinct
        // while every coordinate lies in -512..511; e.g. (0, 0, 0) becomes 512 << 20 | 512 << 10 |
        // 512.
        return ((long) (x + 512) << 20) | ((long) (y + 512) << 10) | (z + 512);
    }

    // ---- deterministic randomness ----

    static double hash01(int seed, int salt) {
        // Mixes seed and salt with multiply and xor-shift rounds, then keeps the top 53 bits
        // scaled by 2^-53, giving a double in [0, 1); equal inputs always give the same value.
        long h = seed * -7046029254386353131L + salt * -4417276706812531889L;
        h ^= (h >>> 31);
        h *= -4658895280553007687L;
        h ^= (h >>> 29);
        return ((h >>> 11) * (1.0 / (1L << 53)));
    }

    private static double[] direction(int seed, int salt) {
        // A uniform y in [-1, 1) and a uniform angle around the axis spread points evenly over the
        // unit sphere; the +5000 salt keeps the two draws apart.
        double y = hash01(seed, salt) * 2 - 1;
        double a = hash01(seed, salt + 5000) * Math.PI * 2;
        double s = Math.sqrt(1 - y * y);
        return new double[]{Math.cos(a) * s, y, Math.sin(a) * s};
    }

    /**
     * Trilinearly-interpolated value noise in 0..1 off the planet seed.
     */
    private double noise(double x, double y, double z, double freq, int salt) {
        // Each salt shifts the sample point and also feeds the seed below, so different salts act
        // as separate noise fields.
        x = x * freq + salt * 17.3;
        y = y * freq + salt * 5.1;
        z = z * freq + salt * 11.7;
        int x0 = Mth.floor(x), y0 = Mth.floor(y), z0 = Mth.floor(z);
        double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
        double v = 0;
        // Bits 0, 1 and 2 of i pick the low or high lattice corner on x, y and z; the eight
        // weights sum to 1, so the result stays in [0, 1) like hash01.
        for (int i = 0; i < 8; i++) {
            int ix = x0 + (i & 1), iy = y0 + ((i >> 1) & 1), iz = z0 + ((i >> 2) & 1);
            double w = (((i & 1) == 0) ? 1 - fx : fx) * (((i >> 1) & 1) == 0 ? 1 - fy : fy)
                    * (((i >> 2) & 1) == 0 ? 1 - fz : fz);
            // Each lattice corner gets a fixed pseudo-random value from its integer coordinates.
            v += w * hash01(seed + salt * 7919, ix * 73856093 ^ iy * 19349663 ^ iz * 83492791);
        }
        return v;
    }

    private static double smooth(double t) {
        // Smoothstep 3t^2 - 2t^3: 0 at 0, 1 at 1, flat at both ends, which hides lattice creases;
        // e.g. t = 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }
}
