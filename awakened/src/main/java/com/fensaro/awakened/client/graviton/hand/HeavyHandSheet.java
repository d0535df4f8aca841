package com.fensaro.awakened.client.graviton.hand;

import com.fensaro.awakened.client.graviton.GravitonDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Heavy Hand press as one sheet laid on the ground. Each block column under it supplies its real top texture,
 * tint and light; the sheet is then deformed by a {@link Shape} (rim, bump, cone, ripple and wake), shaded by its
 * slope, and optionally overlaid with destroy-stage cracks and block-grid seams.
 */
final class HeavyHandSheet {
    /** Grid sub-steps per block. */
    static final int SUB = 4;
    /** Small lift above the ground, keeping the sheet off the surface it lies on. */
    private static final double LIFT = 0.012;
    /**
     * Sun direction for slope shading. FLAT_LIT is the lit value of a flat vertex with normal
     * (0,1,0), about 0.90, so flat ground comes out at shade 1.0.
     */
    private static final double SUN_X = 0.35, SUN_Y = 0.9, SUN_Z = 0.25;
    private static final double SUN_LEN = Math.sqrt(SUN_X * SUN_X + SUN_Y * SUN_Y + SUN_Z * SUN_Z);
    private static final double FLAT_LIT = SUN_Y / SUN_LEN;
    /** Gain on the slope lighting term relative to flat ground. */
    private static final double SLOPE_GAIN = 3.4;
    /** Minimum block light for a column, so the sheet never reads fully dark. */
    private static final int MIN_BLOCK_LIGHT = 3;
    /**
     * The fixed seed makes collectParts pick the same parts for a state on every call, so a
     * cleared cache rebuilds the same top face.
     */
    private static final RandomSource RAND = RandomSource.create(42L);

    /** The shape of one sheet; the optional terms default to {@code 0}. */
    static final class Shape {
        /**
         * Centre in world blocks and the ground height the sheet rests on. A NaN floor makes build
         * return null.
         */
        double cx, cz, floor;
        /** Radius of the sheet. */
        double reach = 2.6;
        /** Height of the raised rim ring. */
        double lip;
        /**
         * Radius at which the rim peaks.
         */
        double lipR = 1.0;
        /** Gaussian bump at the centre. */
        double bump, bumpR = 0.9;
        /** Cone rising at the centre. */
        double cone, coneR = 1.2;
        /** Weight pulling vertices toward the centre. */
        double pinch;
        /** Darkening inside the rim. */
        double dark;
        /** Crack overlay strength in 0..1. */
        double crack;
        /** Ripple on the rim ring. */
        double idle;
        /** Aim unit vector, footprint skew along it, and the wake trailing behind it. */
        double dirX, dirZ, skew, wake, wakeLen = 1.1, wakePhase;
        /**
         * Time driving the idle ripple, and whole-sheet opacity multiplied into every vertex fade.
         */
        float t, alpha = 1f;

        Shape(double cx, double cz, double floor) {
            this.cx = cx;
            this.cz = cz;
            this.floor = floor;
        }

        /** Cheap whole-sheet gate — a dormant sheet allocates no grid. */
        boolean visible() {
            // Below these thresholds every term is too small to see, so no mesh is built.
            return alpha > 0.01f && (lip > 0.004 || bump > 0.004 || cone > 0.004 || pinch > 0.01
                    || crack > 0.05 || wake > 0.004);
        }

        /** Distance from the centre, stretched ahead of the aim and shrunk behind it by {@link #skew}. */
        double dist(double dx, double dz) {
            // With no skew this is plain Euclidean distance. Otherwise dirX/dirZ must be a unit
            // vector for along/across to be true lengths.
            if (skew == 0.0) {
                return Math.sqrt(dx * dx + dz * dz);
            }
            double along = dx * dirX + dz * dirZ;
            double across = -dx * dirZ + dz * dirX;
            // With skew 0.5, a point 1 block ahead measures 1.5 and a point 1 block behind
            // measures 1/1.3 ≈ 0.77.
            along *= along > 0 ? (1.0 + skew) : 1.0 / (1.0 + 0.6 * skew);
            return Math.sqrt(along * along + across * across);
        }

        /** 0 at the centre → 1 at the rim → 0 near reach. */
        double lipProfile(double d) {
            // Rises by smoothstep to 1 at lipR, then falls to 0 at outer. With defaults (reach
            // 2.6, lipR 1.0), outer = max(1.4, 2.47) = 2.47. The 0.4 minimum keeps the falling
            // span from shrinking to nothing.
            if (d < lipR) {
                return smooth(d / lipR);
            }
            double outer = Math.max(lipR + 0.4, reach * 0.95);
            return 1.0 - smooth((d - lipR) / (outer - lipR));
        }

        /** The sheet height above the floor at an offset from the centre. */
        double height(double dx, double dz) {
            double d = dist(dx, dz);
            double h = lip * lipProfile(d);
            if (bump != 0.0) {
                h += bump * Math.exp(-(d * d) / (bumpR * bumpR));
            }
            if (cone > 0.0) {
                double c = Math.max(0, 1.0 - d / coneR);
                h += cone * Math.pow(c, 1.8);
            }
            if (idle > 0.0) {
                // The ripple stays between 0 and idle and is weighted by the rim profile, so it
                // only moves the rim.
                h += idle * (0.5 + 0.5 * Math.sin(d * 4.5 + t * 0.45)) * lipProfile(d);
            }
            // The wake lies only behind the aim. It is a gaussian band across the aim with crests
            // every wakeLen, fading linearly to zero at 3.2 × wakeLen behind (3.52 blocks for
            // 1.1).
            if (wake > 0.0 && skew >= 0.0) {
                double along = dx * dirX + dz * dirZ;
                double across = -dx * dirZ + dz * dirX;
                if (along < 0.0) {
                    double behind = -along;
                    double env = Math.exp(-(across * across) / 0.8)
                            * Math.max(0, 1.0 - behind / (wakeLen * 3.2));
                    double s = Math.sin(behind * Math.PI / wakeLen + wakePhase);
                    h += wake * env * s * s;
                }
            }
            // A negative bump can't sink the sheet below floor + LIFT.
            return Math.max(0, h);
        }

        /** Blend weight toward the centre, a gaussian scaled by {@link #pinch}. */
        double pull(double d) {
            // The pull width follows the widest active feature. With only the rim it is 1.05 ×
            // lipR. Pinch 1 collapses the centre vertex onto the centre.
            double sigma = Math.max(lipR, Math.max(cone > 0 ? coneR : 0.0, bump > 0 ? bumpR : 0.0)) * 1.05;
            return pinch * Math.exp(-(d * d) / (sigma * sigma));
        }

        /** Darkening inside the rim, strongest at the centre and fading toward the rim. */
        double shadeOfDepth(double d) {
            if (dark <= 0 || lip <= 0.004 || d >= lipR) {
                return 1.0;
            }
            // Darkening reaches full strength once lip is 0.4 or higher.
            return 1.0 - dark * Math.min(1.0, lip / 0.4) * Math.pow(1.0 - d / lipR, 0.6);
        }
    }

    /** The per-column top look read from the terrain. */
    private record Col(TextureAtlasSprite sprite, int tint, int light) {}

    /** Top-sprite cache entry. */
    private record Top(TextureAtlasSprite sprite, int tintIndex) {}

    /** The vertex grid and per-block columns of one sheet. */
    static final class Mesh {
        final Shape s;
        /**
         * i0/j0 are the grid origin in sub-steps of 1/SUB block. There are n cells per side and
         * n+1 vertices. bx0/bz0/nb give the square block range. A cols entry stays null where no
         * ground column was found.
         */
        final int i0, j0, n;
        final double[] x, y, z;
        final float[] shade, fade;
        final Col[] cols;
        final int bx0, bz0, nb;

        private Mesh(Shape s, int i0, int j0, int n, int bx0, int bz0, int nb) {
            this.s = s;
            this.i0 = i0;
            this.j0 = j0;
            this.n = n;
            int v = (n + 1) * (n + 1);
            this.x = new double[v];
            this.y = new double[v];
            this.z = new double[v];
            this.shade = new float[v];
            this.fade = new float[v];
            this.bx0 = bx0;
            this.bz0 = bz0;
            this.nb = nb;
            this.cols = new Col[nb * nb];
        }

        int at(int a, int b) {
            // Row-major: a runs along x, b along z.
            return a * (n + 1) + b;
        }

        @Nullable
        Col col(int bx, int bz) {
            int a = bx - bx0, b = bz - bz0;
            return (a < 0 || b < 0 || a >= nb || b >= nb) ? null : cols[a * nb + b];
        }
    }

    /** @return the laid sheet, or {@code null} when it is invisible or no ground column is under it. */
    @Nullable
    static Mesh build(HeavyHandRenderer.Frame fr, Shape s) {
        if (!s.visible() || Double.isNaN(s.floor)) {
            return null;
        }
        // Example with reach 2.6 and SUB 4: n = ceil(20.8) + 1 = 22 cells. The extra cell covers
        // the rounding of i0 and j0 down.
        int i0 = Mth.floor((s.cx - s.reach) * SUB);
        int j0 = Mth.floor((s.cz - s.reach) * SUB);
        int n = Mth.ceil(s.reach * 2.0 * SUB) + 1;
        int bx0 = Math.floorDiv(i0, SUB), bz0 = Math.floorDiv(j0, SUB);
        int nb = Math.floorDiv(i0 + n, SUB) - bx0 + 1;
        // The larger of the x and z block counts is taken, so cols is square.
        Mesh m = new Mesh(s, i0, j0, n, bx0, bz0, Math.max(nb, Math.floorDiv(j0 + n, SUB) - bz0 + 1));
        if (!columns(fr, m)) {
            return null;
        }
        // Central-difference step for the slope. The unnormalised normal is (−∂h/∂x, 1, −∂h/∂z).
        // Shade is 1.0 on flat ground, scaled by SLOPE_GAIN and clamped to 0.35..1.2.
        final double e = 0.05;
        for (int a = 0; a <= n; a++) {
            for (int b = 0; b <= n; b++) {
                double wx = (i0 + a) / (double) SUB;
                double wz = (j0 + b) / (double) SUB;
                double dx = wx - s.cx;
                double dz = wz - s.cz;
                // The unskewed distance drives only the edge fade. The skewed distance drives the
                // shape.
                double d0 = Math.sqrt(dx * dx + dz * dz);
                double d = s.dist(dx, dz);
                double k = s.pull(d);
                double h = s.height(dx, dz);
                double hx = s.height(dx + e, dz) - s.height(dx - e, dz);
                double hz = s.height(dx, dz + e) - s.height(dx, dz - e);
                double nx = -hx / (2 * e);
                double nz = -hz / (2 * e);
                double lit = (nx * SUN_X + SUN_Y + nz * SUN_Z) / (SUN_LEN * Math.sqrt(nx * nx + 1 + nz * nz));
                double shade = Mth.clamp(1.0 + SLOPE_GAIN * (lit - FLAT_LIT), 0.35, 1.2) * s.shadeOfDepth(d);
                int idx = m.at(a, b);
                // Pinch moves positions only; height and shade use the unpinched offset.
                m.x[idx] = s.cx + dx * (1 - k);
                m.z[idx] = s.cz + dz * (1 - k);
                m.y[idx] = s.floor + LIFT + h;
                m.shade[idx] = (float) shade;
                // Fully opaque inside 0.72 × reach, reaching zero at reach. For reach 2.6 that is
                // 1.87 to 2.6.
                m.fade[idx] = s.alpha * (float) (1.0 - smooth((d0 - s.reach * 0.72) / (s.reach * 0.28)));
            }
        }
        return m;
    }

    /** Reads each block column's top at the floor height (cached per block state) — look and light. */
    private static boolean columns(HeavyHandRenderer.Frame fr, Mesh m) {
        ClientLevel level = fr.level();
        long now = level.getGameTime();
        // The cache is reset after 200 ticks, when game time runs backwards, or once it holds more
        // than 64 states.
        if (now - topsAt > 200 || now < topsAt || TOPS.size() > 64) {
            TOPS.clear();
            topsAt = now;
        }
        Minecraft mc = fr.mc();
        Shape s = m.s;
        boolean any = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int a = 0; a < m.nb; a++) {
            for (int b = 0; b < m.nb; b++) {
                int bx = m.bx0 + a, bz = m.bz0 + b;
                double cx = bx + 0.5 - s.cx, cz = bz + 0.5 - s.cz;
                // Blocks whose centre lies beyond reach + 0.75 can't touch the sheet.
                if (Math.sqrt(cx * cx + cz * cz) > s.reach + 0.75) {
                    continue;
                }
                double top = fr.groundBelow(new Vec3(bx + 0.5, s.floor + 1.2, bz + 0.5), 3);
                // Only columns whose ground top is within 0.02 of the floor get a texture. Steps
                // and drops stay null and are left as holes.
                if (Double.isNaN(top) || Math.abs(top - s.floor) > 0.02) {
                    continue;
                }
                // The block whose top face is at the floor, e.g. floor 64.0 gives y 63.
                pos.set(bx, Mth.floor(s.floor - 0.01), bz);
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || !state.getFluidState().isEmpty()) {
                    continue;
                }
                Top face = TOPS.computeIfAbsent(state, HeavyHandSheet::top);
                // White when the face has no tint index. Alpha is masked off the block colour.
                int tint = 0xFFFFFF;
                if (face.tintIndex() >= 0) {
                    tint = mc.getBlockColors().getColor(state, level, pos, face.tintIndex()) & 0xFFFFFF;
                }
                BlockPos above = pos.above();
                // Light is read from the block above, where the top face is seen, and block light
                // is raised to at least MIN_BLOCK_LIGHT.
                int packed = LevelRenderer.getLightColor(level, above);
                int light = LightTexture.pack(
                        Math.max(LightTexture.block(packed), MIN_BLOCK_LIGHT),
                        LightTexture.sky(packed));
                m.cols[a * m.nb + b] = new Col(face.sprite(), tint, light);
                any = true;
            }
        }
        return any;
    }

    /** One top face per block state, cleared every 200 ticks or when it grows past 64 entries. */
    private static final Map<BlockState, Top> TOPS = new HashMap<>();
    private static long topsAt;

    /**
     * Prefers the first UP-culled quad, then any unculled quad facing up, then the particle icon
     * with no tint.
     */
    private static Top top(BlockState state) {
        BlockStateModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        RAND.setSeed(42L);
        for (BlockModelPart part : model.collectParts(RAND)) {
            for (BakedQuad q : part.getQuads(Direction.UP)) {
                return new Top(q.sprite(), q.tintIndex());
            }
            for (BakedQuad q : part.getQuads(null)) {
                if (q.direction() == Direction.UP) {
                    return new Top(q.sprite(), q.tintIndex());
                }
            }
        }
        return new Top(model.particleIcon(), -1);
    }

    /** The translucent block layer the sheet is drawn in. */
    private static RenderType layer() {
        return RenderTypes.translucentMovingBlock();
    }

    /** Streams the sheet: one quad per grid cell, lit/tinted/faded per vertex. */
    static void draw(HeavyHandRenderer.Frame fr, Mesh m) {
        RenderType layer = layer();
        VertexConsumer vc = fr.buffers().getBuffer(layer);
        PoseStack.Pose pose = fr.pose();
        for (int a = 0; a < m.n; a++) {
            for (int b = 0; b < m.n; b++) {
                int ci = m.i0 + a, cj = m.j0 + b;
                int bx = Math.floorDiv(ci, SUB), bz = Math.floorDiv(cj, SUB);
                Col col = m.col(bx, bz);
                if (col == null) {
                    continue;
                }
                int v00 = m.at(a, b), v01 = m.at(a, b + 1), v11 = m.at(a + 1, b + 1), v10 = m.at(a + 1, b);
                // Cells whose four fades sum below 0.02 are invisible and are skipped.
                if (m.fade[v00] + m.fade[v01] + m.fade[v11] + m.fade[v10] < 0.02f) {
                    continue;
                }
                // Each cell maps to one SUB-th of the sprite. For ci = −3: bx = −1 and u0 = 0.25.
                float u0 = (ci - bx * SUB) / (float) SUB;
                float u1 = u0 + (1f / SUB);
                float w0 = (cj - bz * SUB) / (float) SUB;
                float w1 = w0 + (1f / SUB);
                TextureAtlasSprite sp = col.sprite();
                vertex(pose, vc, m, v00, sp.getU(u0), sp.getV(w0), col);
                vertex(pose, vc, m, v01, sp.getU(u0), sp.getV(w1), col);
                vertex(pose, vc, m, v11, sp.getU(u1), sp.getV(w1), col);
                vertex(pose, vc, m, v10, sp.getU(u1), sp.getV(w0), col);
            }
        }
        // The sheet batch is flushed before the crack overlays are drawn over it.
        fr.buffers().endBatch(layer);
        cracks(fr, m);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, Mesh m, int v,
            float u, float w, Col col) {
        float k = m.shade[v];
        // Shade can reach 1.2, so channels are capped at 255.
        int r = Math.min(255, Math.round(((col.tint() >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((col.tint() >> 8) & 0xFF) * k));
        int bl = Math.min(255, Math.round((col.tint() & 0xFF) * k));
        int a = Mth.clamp(Math.round(m.fade[v] * 255f), 0, 255);
        vc.addVertex(pose, (float) m.x[v], (float) m.y[v], (float) m.z[v])
                .setColor(r, g, bl, a)
                .setUv(u, w)
                .setLight(col.light())
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Destroy stage of a block column from the crack strength, falling off with distance from the centre.
     * Stage {@code -1} columns are skipped.
     */
    private static int stage(Shape s, int bx, int bz) {
        if (s.crack <= 0.05) {
            return -1;
        }
        double dx = bx + 0.5 - s.cx, dz = bz + 0.5 - s.cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        double fall = d < 0.75 ? 1.0 : Math.max(0, 1.0 - (d - 0.75) / 1.1);
        // Full strength within 0.75 of the centre, falling linearly to 0 at 1.85. Crack 0.5 at the
        // centre gives stage 4 and crack 1 gives 9. The result is never below −1.
        return Math.min(9, (int) Math.round(s.crack * 10 * fall) - 1);
    }

    /**
     * The breakage overlay, one batch per destroy stage that has columns, using the vanilla destroy textures and
     * lifted a couple of millimetres off the sheet's top.
     */
    private static void cracks(HeavyHandRenderer.Frame fr, Mesh m) {
        if (m.s.crack <= 0.05) {
            return;
        }
        PoseStack.Pose pose = fr.pose();
        // One pass per destroy stage. The buffer is fetched only when a cell matches, so empty
        // stages open and flush nothing.
        for (int st = 0; st < 10; st++) {
            RenderType type = ModelBakery.DESTROY_TYPES.get(st);
            VertexConsumer vc = null;
            for (int a = 0; a < m.n; a++) {
                for (int b = 0; b < m.n; b++) {
                    int ci = m.i0 + a, cj = m.j0 + b;
                    int bx = Math.floorDiv(ci, SUB), bz = Math.floorDiv(cj, SUB);
                    Col col = m.col(bx, bz);
                    if (col == null || stage(m.s, bx, bz) != st) {
                        continue;
                    }
                    int v00 = m.at(a, b), v01 = m.at(a, b + 1),
                            v11 = m.at(a + 1, b + 1), v10 = m.at(a + 1, b);
                    // A stricter fade cut than the sheet's, so cracks stop short of the faded
                    // edge.
                    if (m.fade[v00] + m.fade[v01] + m.fade[v11] + m.fade[v10] < 0.4f) {
                        continue;
                    }
                    if (vc == null) {
                        vc = fr.buffers().getBuffer(type);
                    }
                    float u0 = (ci - bx * SUB) / (float) SUB;
                    float u1 = u0 + (1f / SUB);
                    float w0 = (cj - bz * SUB) / (float) SUB;
                    float w1 = w0 + (1f / SUB);
                    // Crack UVs are the raw 0..1 position within the block, not mapped through a
                    // sprite.
                    crackVertex(pose, vc, m, v00, u0, w0, col);
                    crackVertex(pose, vc, m, v01, u0, w1, col);
                    crackVertex(pose, vc, m, v11, u1, w1, col);
                    crackVertex(pose, vc, m, v10, u1, w0, col);
                }
            }
            if (vc != null) {
                fr.buffers().endBatch(type);
            }
        }
    }

    private static void crackVertex(PoseStack.Pose pose, VertexConsumer vc, Mesh m, int v,
            float u, float w, Col col) {
        // the crack overlay: on the sheet's top, the column's light, a couple of millimetres above.
        vc.addVertex(pose, (float) m.x[v], (float) m.y[v] + 0.002f, (float) m.z[v])
                .setColor(255, 255, 255, 255)
                .setUv(u, w)
                .setLight(col.light())
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Block-grid seams drawn along the sheet's block edges, so they ride the sheet and fade with it. A line is shown
     * where a column lies on either side of it; width grows with camera distance.
     */
    static void seams(HeavyHandRenderer.Frame fr, VertexConsumer vc, Mesh m, float alpha, int rgb, boolean own) {
        if (alpha <= 0.01f) {
            return;
        }
        // Half-width is 0.011 within 8 blocks of the camera, growing to 0.0275 at 20 blocks and
        // beyond.
        double far = Mth.clamp(Math.sqrt(fr.cam().distanceToSqr(m.s.cx, m.s.floor, m.s.cz)) / 8.0, 1.0, 2.5);
        double half = 0.011 * far;
        for (int dir = 0; dir < 2; dir++) {
            for (int line = 0; line <= m.n; line++) {
                int g = (dir == 0 ? m.i0 : m.j0) + line;
                if (Math.floorMod(g, SUB) != 0) {
                    continue; // only block edges; the sub-steps between them are skipped
                }
                Vec3[] pts = new Vec3[m.n + 1];
                float[] fade = new float[m.n + 1];
                boolean any = false;
                for (int k = 0; k <= m.n; k++) {
                    int v = dir == 0 ? m.at(line, k) : m.at(k, line);
                    // Sits above the crack overlay, which is lifted 0.002.
                    Vec3 p = new Vec3(m.x[v], m.y[v] + 0.006, m.z[v]);
                    pts[k] = p;
                    // Vertex k runs to n but cells only to n−1, so the last vertex takes the last
                    // cell's block.
                    int other = (dir == 0 ? m.j0 : m.i0) + Math.min(k, m.n - 1);
                    int ob = Math.floorDiv(other, SUB), gb = Math.floorDiv(g, SUB);
                    boolean on = dir == 0
                            ? m.col(gb, ob) != null || m.col(gb - 1, ob) != null
                            : m.col(ob, gb) != null || m.col(ob, gb - 1) != null;
                    fade[k] = on ? m.fade[v] * fr.nearFade(p, own) : 0f;
                    any |= fade[k] > .01f;
                }
                if (any) {
                    GravitonDraw.ribbon(fr.pose(), vc, pts, fade, fr.cam(), 0.0, half, alpha, 0f, rgb, rgb, false);
                }
            }
        }
    }

    /**
     * Smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5.
     */
    static double smooth(double x) {
        double c = Mth.clamp(x, 0.0, 1.0);
        return c * c * (3 - 2 * c);
    }
}
