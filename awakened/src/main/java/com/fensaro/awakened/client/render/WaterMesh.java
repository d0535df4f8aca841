/*
 * Builds translucent water geometry as quads written straight into a VertexConsumer: boxes, tubes
 * along curves, stretched ellipsoid blobs, height-field sheets and flat rings. A caller makes a
 * Paint holding colour, packed light and the still and flowing water sprites, then calls the shape
 * builders inside a Shape handed to one of the submit methods, which supply a consumer for
 * WATER_TRANSLUCENT. Every builder ends in the private vertex methods, which transform each corner
 * by the given pose and emit four vertices per quad. Texture coordinates are worked out in tile
 * units and squeezed by span, spanStart and spanEnd so each quad samples a single sprite tile.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WaterMesh {

    private WaterMesh() {}

    @FunctionalInterface
    public interface Shape {

        void build(PoseStack.Pose pose, VertexConsumer vc);
    }

    static void submit(PoseStack poseStack, VfxDraw.Sink sink, Shape shape) {
        // Unlike the public overload, this does not fetch a buffer itself but passes the same
        // render type and the builder to VfxDraw.vanillaLayer; shape::build adapts Shape to that
        // method's callback.
        VfxDraw.vanillaLayer(poseStack, sink, ModRenderTypes.WATER_TRANSLUCENT, shape::build);
    }

    public static void submit(PoseStack poseStack, MultiBufferSource buffers, Shape shape) {
        // Uses the pose on top of the stack at call time, so pushes or transforms made on
        // poseStack afterwards do not move these vertices.
        shape.build(poseStack.last(), buffers.getBuffer(ModRenderTypes.WATER_TRANSLUCENT));
    }

    public static final int FOAM_RGB = 0xE4F1FF;
    public static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Packed light keeps block light in the low 16 bits and sky light in the high 16 bits, as
     * liftLight splits them; foam never drops below this floor.
     */
    public static final int FOAM_MIN_LIGHT = 0x00A000A0;

    /** Raises block and sky light of a packed light value separately to at least the given minimum. */
    public static int liftLight(int packed, int min) {
        // Each half is compared on its own: packed 0x00300050 with min 0x00A000A0 gives block
        // max(0x50, 0xA0) = 0xA0 and sky max(0x30, 0xA0) = 0xA0, so the result is 0x00A000A0; the
        // unsigned shift keeps sky non-negative even if the top bit is set.
        int block = Math.max(packed & 0xFFFF, min & 0xFFFF);
        int sky = Math.max(packed >>> 16, min >>> 16);
        return (sky << 16) | block;
    }

    private static final Identifier STILL = Identifier.withDefaultNamespace("block/water_still");
    private static final Identifier FLOW = Identifier.withDefaultNamespace("block/water_flow");

    /**
     * Texture tiles per world unit on flowing surfaces, so one flow tile spans two units of length
     * along a tube or box side.
     */
    private static final float FLOW_PER_BLOCK = 0.5f;

    public static final int FACE_UP = 1;
    public static final int FACE_DOWN = 2;
    public static final int FACE_POS_Z = 4;
    public static final int FACE_NEG_Z = 8;
    public static final int FACE_POS_X = 16;
    public static final int FACE_NEG_X = 32;
    /**
     * Equals the OR of all six face bits: 1+2+4+8+16+32.
     */
    public static final int ALL_FACES = 63;

    /**
     * Immutable; every modifier below returns a new Paint and leaves the receiver and its sprites
     * unchanged.
     */
    public record Paint(int argb, int light, TextureAtlasSprite still, TextureAtlasSprite flow) {

        public static Paint of(int rgb, float alpha, int light) {
            return new Paint(
                    WaterMesh.argb(rgb, alpha),
                    light,
                    FluidSpriteCache.getSprite(STILL),
                    FluidSpriteCache.getSprite(FLOW));
        }

        public Paint alpha(float alpha) {
            // Keeps the colour bits and replaces only the alpha byte, clamped by argb.
            return new Paint(WaterMesh.argb(argb & 0xFFFFFF, alpha), light, still, flow);
        }

        public Paint tint(int rgb) {
            // Since & binds tighter than |, this is (argb & 0xFF000000) | (rgb & 0xFFFFFF): the
            // alpha byte survives and any alpha bits in rgb are dropped.
            return new Paint(argb & 0xFF000000 | rgb & 0xFFFFFF, light, still, flow);
        }

        public Paint light(int packedLight) {
            return new Paint(argb, packedLight, still, flow);
        }

        public float opacity() {
            // The unsigned shift makes an alpha byte of 0xFF read as 255, giving 1.0 rather than a
            // negative value.
            return (argb >>> 24) / 255f;
        }

        public Paint foam(float alpha) {
            // Foam discards this paint's colour and takes FOAM_RGB, while light can only be
            // raised, never lowered, by liftLight.
            return new Paint(WaterMesh.argb(FOAM_RGB, alpha), liftLight(light, FOAM_MIN_LIGHT), still, flow);
        }

        public Paint sheen(float alpha) {
            // The mix uses this paint's own colour, not the foam colour, so the result is halfway
            // between the two, with the foam alpha and lifted light.
            return foam(alpha).tint(mix(argb & 0xFFFFFF, FOAM_RGB, 0.5f));
        }
    }

    public static int argb(int rgb, float alpha) {
        // Alpha 0.5 gives round(127.5) = 128; 1.2 gives 306, clamped to 255; negatives become 0.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return a << 24 | rgb & 0xFFFFFF;
    }

    public static int mix(int a, int b, float t) {
        // t is clamped, so every channel stays between the two inputs; channels are blended
        // separately and the result carries no alpha byte. Example: mix(0x000000, 0xFFFFFF, 0.5)
        // gives 128 per channel, 0x808080.
        float k = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(k, a & 0xFF, b & 0xFF));
        return r << 16 | g << 8 | bl;
    }

    /** Deterministic hash-based noise in [0, 1). */
    public static float noise01(int seed, int i, int salt) {
        // Int multiplication wraps in Java, so any seed, index and salt are valid; equal inputs
        // always produce the same value.
        int h = seed * 0x27D4EB2D ^ i * 0x165667B1 ^ salt * 0x61C88647;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // Keeps the low 24 bits and divides by 2^24, so the largest result is (2^24 - 1) / 2^24,
        // just below 1.
        return (h & 0xFFFFFF) / (float) (1 << 24);
    }

    @FunctionalInterface
    public interface Height {

        /**
         * Returns surface height at a local x and z; sheetPoint calls it five times per vertex, so
         * it should be cheap and have no side effects.
         */
        float at(float x, float z);
    }

    public static void box(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1) {
        box(pose, vc, paint, x0, y0, z0, x1, y1, z1, ALL_FACES);
    }

    public static void box(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            int faces) {
        // Each face call gives an origin corner, two edge vectors u and v, and an outward normal;
        // the origin and edge order set the corner order of the quad. The top and bottom use the
        // still sprite at one tile per unit. Passing FACE_UP | FACE_POS_X, which is 17, draws only
        // the top and the +X side.
        if ((faces & FACE_UP) != 0)
            face(pose, vc, paint, paint.still(), 1f, x0, y1, z0, x1 - x0, 0, 0, 0, 0, z1 - z0, 0, 1, 0);
        if ((faces & FACE_DOWN) != 0)
            face(pose, vc, paint, paint.still(), 1f, x0, y0, z1, x1 - x0, 0, 0, 0, 0, z0 - z1, 0, -1, 0);
        // Side faces start at y1 and use y0 - y1 as the v edge, so texture v grows downward and
        // the flow sprite runs from top to bottom.
        if ((faces & FACE_POS_Z) != 0)
            face(pose, vc, paint, paint.flow(), FLOW_PER_BLOCK, x0, y1, z1, x1 - x0, 0, 0, 0, y0 - y1, 0, 0, 0, 1);
        if ((faces & FACE_NEG_Z) != 0)
            face(pose, vc, paint, paint.flow(), FLOW_PER_BLOCK, x1, y1, z0, x0 - x1, 0, 0, 0, y0 - y1, 0, 0, 0, -1);
        if ((faces & FACE_POS_X) != 0)
            face(pose, vc, paint, paint.flow(), FLOW_PER_BLOCK, x1, y1, z1, 0, 0, z0 - z1, 0, y0 - y1, 0, 1, 0, 0);
        if ((faces & FACE_NEG_X) != 0)
            face(pose, vc, paint, paint.flow(), FLOW_PER_BLOCK, x0, y1, z0, 0, 0, z1 - z0, 0, y0 - y1, 0, -1, 0, 0);
    }

    public static void boxCentered(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float cx,
            float cy,
            float cz,
            float hx,
            float hy,
            float hz) {
        // cz + -hz is the same as cz - hz; this spans the centre plus or minus each half size.
        box(pose, vc, paint, cx - hx, cy - hy, cz + -hz, cx + hx, cy + hy, cz + hz);
    }

    /**
     * A curve over t in [0, 1]. tubeArc samples it at even steps and stores every returned centre,
     * so center must return a fresh vector each call.
     */
    public interface Spine {

        Vector3f center(float t);

        float radius(float t);

        static Spine line(Vector3f from, Vector3f to, Radius radius) {
            return new Spine() {

                @Override
                public Vector3f center(float t) {
                    // Copies from before lerp, so neither endpoint is modified.
                    return new Vector3f(from).lerp(to, t);
                }

                @Override
                public float radius(float t) {
                    return radius.at(t);
                }
            };
        }

        static Spine arc(Vector3f from, Vector3f to, Vector3f bow, Radius radius) {
            return new Spine() {

                @Override
                public Vector3f center(float t) {
                    // s = 4t(1 - t) is 0 at both ends and 1 at t = 0.5, so the arc passes through
                    // from and to and is pushed out by exactly bow at its middle; at t = 0.25, s =
                    // 0.75.
                    float s = 4f * t * (1f - t);
                    return new Vector3f(from).lerp(to, t).add(bow.x * s, bow.y * s, bow.z * s);
                }

                @Override
                public float radius(float t) {
                    return radius.at(t);
                }
            };
        }

        @FunctionalInterface
        interface Radius {

            float at(float t);
        }
    }

    public static void tube(
            PoseStack.Pose pose, VertexConsumer vc, Paint paint, Spine spine, int stations, int sides) {
        tube(pose, vc, paint, spine, stations, sides, 0f);
    }

    public static void tube(
            PoseStack.Pose pose, VertexConsumer vc, Paint paint, Spine spine, int stations, int sides,
            float vScroll) {
        tubeArc(pose, vc, paint, spine, stations, sides, 0f, 1f, vScroll);
    }

    public static void tubeArc(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            Spine spine,
            int stations,
            int sides,
            float from,
            float to) {
        tubeArc(pose, vc, paint, spine, stations, sides, from, to, 0f);
    }

    public static void tubeArc(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            Spine spine,
            int stations,
            int sides,
            float from,
            float to,
            float vScroll) {
        // Stations include both ends, because t = i / (n - 1) reaches 0 and 1; stations = 5
        // samples t at 0, 0.25, 0.5, 0.75 and 1.
        int n = Math.max(2, stations);
        int m = Math.max(3, sides);
        Vector3f[] centres = new Vector3f[n];
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            centres[i] = spine.center(t);
            // Negative radii are treated as zero, collapsing that ring to its centre.
            radii[i] = Math.max(0f, spine.radius(t));
        }
        // Parallel-transport frames along the spine to avoid twisting.
        Vector3f[] normals = new Vector3f[n];
        Vector3f[] binormals = new Vector3f[n];
        Vector3f prevNormal = null;
        for (int i = 0; i < n; i++) {
            // Central difference of neighbouring centres, one-sided at the ends. A zero-length
            // tangent, for example from coincident centres, falls back to +Z so normalize gets a
            // non-zero vector.
            Vector3f tan = new Vector3f(centres[Math.min(n - 1, i + 1)]).sub(centres[Math.max(0, i - 1)]);
            if (tan.lengthSquared() < 1.0e-10f) tan.set(0, 0, 1);
            tan.normalize();
            Vector3f nr;
            if (prevNormal == null) {
                // The first frame crosses world up with the tangent unless the tangent is nearly
                // vertical (|y| at least 0.9); then X is used, so the cross product is not near
                // zero.
                Vector3f ref =
                        Math.abs(tan.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
                nr = new Vector3f(ref).cross(tan).normalize();
            } else {
                // Removes the tangent component from the previous normal, keeping it perpendicular
                // while turning as little as possible. If that leaves almost nothing, the previous
                // normal is reused.
                nr = new Vector3f(prevNormal).sub(new Vector3f(tan).mul(prevNormal.dot(tan)));
                if (nr.lengthSquared() < 1.0e-10f) nr = new Vector3f(prevNormal);
                nr.normalize();
            }
            normals[i] = nr;
            // tangent × normal completes the frame, and ringPoint places points with normal and
            // binormal.
            binormals[i] = new Vector3f(tan).cross(nr).normalize();
            prevNormal = nr;
        }
        float[] along = new float[n];
        // Only the fractional part of vScroll matters because span reduces coordinates into one
        // tile; vScroll 2.3 starts at 0.3. Each later station adds the straight distance between
        // centres.
        along[0] = vScroll - (float) Math.floor(vScroll);
        for (int i = 1; i < n; i++)
            along[i] = along[i - 1] + centres[i].distance(centres[i - 1]);

        TextureAtlasSprite sprite = paint.flow();
        Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f(), d = new Vector3f();
        Vector3f na = new Vector3f(), nb = new Vector3f(), nc = new Vector3f(), nd = new Vector3f();
        float[] uu = new float[2];
        float[] vv = new float[2];
        for (int i = 0; i < n - 1; i++) {
            // A segment whose two rings both have zero radius has no area, so no quads are emitted
            // for it.
            if (radii[i] <= 0f && radii[i + 1] <= 0f) continue;
            // π(r_i + r_{i+1}) is 2π times the mean of the two radii, so u advances with the
            // ring's real length.
            float circ = (float) (Math.PI * (radii[i] + radii[i + 1]));
            span(along[i] * FLOW_PER_BLOCK, along[i + 1] * FLOW_PER_BLOCK, vv);
            for (int j = 0; j < m; j++) {
                float f0 = j / (float) m;
                float f1 = (j + 1) / (float) m;
                // The m sides cover only t between from and to, letting tubeArc draw a partial
                // sleeve; u counts from from, so every partial arc starts at u = 0.
                float t0 = Mth.lerp(f0, from, to);
                float t1 = Mth.lerp(f1, from, to);
                span((t0 - from) * circ * FLOW_PER_BLOCK, (t1 - from) * circ * FLOW_PER_BLOCK, uu);
                // a and b lie on ring i and c and d on ring i+1, emitted in the order a, b, c, d
                // so each quad walks around its edge.
                ringPoint(centres[i], normals[i], binormals[i], radii[i], t0, a, na);
                ringPoint(centres[i], normals[i], binormals[i], radii[i], t1, b, nb);
                ringPoint(centres[i + 1], normals[i + 1], binormals[i + 1], radii[i + 1], t1, c, nc);
                ringPoint(centres[i + 1], normals[i + 1], binormals[i + 1], radii[i + 1], t0, d, nd);
                // Each vertex takes its own ring normal, so neighbouring quads shade smoothly
                // rather than flat.
                vertex(pose, vc, paint, a, sprite, uu[0], vv[0], na);
                vertex(pose, vc, paint, b, sprite, uu[1], vv[0], nb);
                vertex(pose, vc, paint, c, sprite, uu[1], vv[1], nc);
                vertex(pose, vc, paint, d, sprite, uu[0], vv[1], nd);
            }
        }
    }

    public static void prism(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            Vector3f from,
            Vector3f to,
            float r0,
            float r1,
            int sides) {
        // One station per unit of length plus one, at least two: a length of 2.5 gives ceil 3, so
        // 4 stations.
        int stations = Math.max(2, 1 + (int) Math.ceil(from.distance(to)));
        tube(pose, vc, paint, Spine.line(from, to, t -> Mth.lerp(t, r0, r1)), stations, sides);
    }

    public static void column(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float y0,
            float y1,
            float r0,
            float r1,
            int sides) {
        prism(pose, vc, paint, new Vector3f(0, y0, 0), new Vector3f(0, y1, 0), r0, r1, sides);
    }

    public static void torus(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float ringR,
            float tubeR,
            int segs,
            int sides) {
        // m + 1 stations put the last station at t = 1, back on the first point, closing the ring
        // in the XZ plane; segs below 3 still gives a triangle-based loop.
        int m = Math.max(3, segs);
        tube(
                pose,
                vc,
                paint,
                new Spine() {

                    @Override
                    public Vector3f center(float t) {
                        float a = t * Mth.TWO_PI;
                        return new Vector3f(Mth.cos(a) * ringR, 0, Mth.sin(a) * ringR);
                    }

                    @Override
                    public float radius(float t) {
                        return tubeR;
                    }
                },
                m + 1,
                sides);
    }

    public static void blob(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float cx,
            float cy,
            float cz,
            float r,
            float stretchY) {
        // Fixed resolution of 4 latitude bands by 6 longitude segments, 24 quads whatever r is.
        int rings = 4, segs = 6;
        TextureAtlasSprite sprite = paint.still();
        Vector3f pa = new Vector3f(), pb = new Vector3f(), pc = new Vector3f(), pd = new Vector3f();
        Vector3f na = new Vector3f(), nb = new Vector3f(), nc = new Vector3f(), nd = new Vector3f();
        // The whole blob maps to at most one tile, scaled down for small radii: r = 0.1 gives 0.4
        // of a tile.
        float uvSpan = Math.min(1f, r * 4f);
        for (int i = 0; i < rings; i++) {
            float th0 = Mth.PI * i / rings;
            float th1 = Mth.PI * (i + 1) / rings;
            for (int j = 0; j < segs; j++) {
                float ph0 = Mth.TWO_PI * j / segs;
                float ph1 = Mth.TWO_PI * (j + 1) / segs;
                spherePoint(th0, ph0, na);
                spherePoint(th1, ph0, nb);
                spherePoint(th1, ph1, nc);
                spherePoint(th0, ph1, nd);
                // stretchY scales only the y of each position; normals stay those of the unit
                // sphere.
                pa.set(cx + na.x * r, cy + na.y * r * stretchY, cz + na.z * r);
                pb.set(cx + nb.x * r, cy + nb.y * r * stretchY, cz + nb.z * r);
                pc.set(cx + nc.x * r, cy + nc.y * r * stretchY, cz + nc.z * r);
                pd.set(cx + nd.x * r, cy + nd.y * r * stretchY, cz + nd.z * r);
                float u0 = uvSpan * j / segs, u1 = uvSpan * (j + 1) / segs;
                float v0 = uvSpan * i / rings, v1 = uvSpan * (i + 1) / rings;
                vertex(pose, vc, paint, pa, sprite, u0, v0, na);
                vertex(pose, vc, paint, pb, sprite, u0, v1, nb);
                vertex(pose, vc, paint, pc, sprite, u1, v1, nc);
                vertex(pose, vc, paint, pd, sprite, u1, v0, nd);
            }
        }
    }

    public static void blobAlong(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            Vector3f c,
            Vector3f dir,
            float r,
            float stretch) {
        // Works on a copy so the caller's pose is unchanged. rotationTo turns +Y onto dir, so
        // blob's stretched y axis follows dir; a near-zero dir leaves it unrotated.
        PoseStack.Pose turned = pose.copy();
        Quaternionf rot = dir.lengthSquared() < 1.0e-10f
                ? new Quaternionf()
                : new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z);
        turned.pose().translate(c.x, c.y, c.z).rotate(rot);
        // The normal matrix receives the same rotation but not the translation, since translation
        // does not change directions.
        turned.normal().rotate(rot);
        blob(turned, vc, paint, 0, 0, 0, r, stretch);
    }

    public static void sheet(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float x0,
            float z0,
            float x1,
            float z1,
            int nx,
            int nz,
            Height height) {
        // At least one cell per axis; dx and dz are negative when x1 < x0 or z1 < z0.
        int cx = Math.max(1, nx);
        int cz = Math.max(1, nz);
        TextureAtlasSprite sprite = paint.still();
        float dx = (x1 - x0) / cx;
        float dz = (z1 - z0) / cz;
        Vector3f[] p = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        Vector3f[] nr = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        float[] uu = new float[2];
        float[] vv = new float[2];
        for (int i = 0; i < cx; i++) {
            float xa = x0 + i * dx;
            float xb = xa + dx;
            // u counts from x0 and goes through span, so each cell stays in one tile; a cell wider
            // than one unit is clamped to a single tile.
            span(xa - x0, xb - x0, uu);
            for (int k = 0; k < cz; k++) {
                float za = z0 + k * dz;
                float zb = za + dz;
                span(za - z0, zb - z0, vv);
                // Corners are taken in the order (xa, za), (xa, zb), (xb, zb), (xb, za), matching
                // the u and v pairs below.
                sheetPoint(height, xa, za, dx, dz, p[0], nr[0]);
                sheetPoint(height, xa, zb, dx, dz, p[1], nr[1]);
                sheetPoint(height, xb, zb, dx, dz, p[2], nr[2]);
                sheetPoint(height, xb, za, dx, dz, p[3], nr[3]);
                vertex(pose, vc, paint, p[0], sprite, uu[0], vv[0], nr[0]);
                vertex(pose, vc, paint, p[1], sprite, uu[0], vv[1], nr[1]);
                vertex(pose, vc, paint, p[2], sprite, uu[1], vv[1], nr[2]);
                vertex(pose, vc, paint, p[3], sprite, uu[1], vv[0], nr[3]);
            }
        }
    }

    public static void disc(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float r,
            int rings,
            int segs,
            Height height) {
        // With inner radius 0 the innermost ring collapses to the centre point, giving
        // wedge-shaped quads there.
        annulus(pose, vc, paint, 0f, r, rings, segs, height);
    }

    public static void annulus(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            float rIn,
            float r,
            int rings,
            int segs,
            Height height) {
        int nr = Math.max(1, rings);
        int ns = Math.max(3, segs);
        TextureAtlasSprite sprite = paint.still();
        // Inner radius is clamped to [0, r]; r = 2, inner 0.5 and 3 rings give a step of 0.5.
        float inner = Mth.clamp(rIn, 0f, r);
        float step = (r - inner) / nr;
        Vector3f[] p = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        Vector3f[] nrm = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        float[] xs = new float[4];
        float[] zs = new float[4];
        for (int i = 0; i < nr; i++) {
            float ra = inner + i * step;
            float rb = inner + (i + 1) * step;
            for (int j = 0; j < ns; j++) {
                float a0 = Mth.TWO_PI * j / ns;
                float a1 = Mth.TWO_PI * (j + 1) / ns;
                xs[0] = Mth.cos(a0) * ra;
                zs[0] = Mth.sin(a0) * ra;
                xs[1] = Mth.cos(a0) * rb;
                zs[1] = Mth.sin(a0) * rb;
                xs[2] = Mth.cos(a1) * rb;
                zs[2] = Mth.sin(a1) * rb;
                xs[3] = Mth.cos(a1) * ra;
                zs[3] = Mth.sin(a1) * ra;
                // Offset UVs so each quad stays within a single texture tile.
                float minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
                float minZ = Math.min(Math.min(zs[0], zs[1]), Math.min(zs[2], zs[3]));
                // Shifting by r moves coordinates into [0, 2r]; subtracting the floor of the
                // quad's minimum puts its u and v near 0. Example with r = 1: corners at x 0.3 to
                // 0.9 shift to 1.3 to 1.9, ou = 1, u runs 0.3 to 0.9. Larger quads are clamped to
                // [0, 1].
                float ou = (float) Math.floor(minX + r);
                float ov = (float) Math.floor(minZ + r);
                for (int k = 0; k < 4; k++)
                    sheetPoint(height, xs[k], zs[k], step, step, p[k], nrm[k]);
                for (int k = 0; k < 4; k++) {
                    float u = Mth.clamp(xs[k] + r - ou, 0f, 1f);
                    float v = Mth.clamp(zs[k] + r - ov, 0f, 1f);
                    vertex(pose, vc, paint, p[k], sprite, u, v, nrm[k]);
                }
            }
        }
    }

    /** Maps the texture range [a, b] into a single tile, clamping spans longer than one tile. */
    static void span(float a, float b, float[] out) {
        // Example: a = 2.25, b = 2.75 gives base 2 and [0.25, 0.75]. For a = 0.5, b = 1.8 the end
        // 1.8 exceeds one tile, so the range becomes [0, min(1, 1.3)] = [0, 1]. The 1.0001
        // tolerance keeps a range ending exactly on a tile edge despite float error.
        float base = (float) Math.floor(a);
        float s = a - base;
        float e = b - base;
        if (e > 1.0001f) {
            s = 0f;
            e = Math.min(1f, b - a);
        }
        out[0] = s;
        out[1] = e;
    }

    /**
     * Same rule as span, split into start and end so face can convert each to an atlas coordinate
     * separately.
     */
    private static float spanStart(float a, float b) {
        float base = (float) Math.floor(a);
        return (b - base) > 1.0001f ? 0f : (a - base);
    }

    private static float spanEnd(float a, float b) {
        float base = (float) Math.floor(a);
        float e = b - base;
        return e > 1.0001f ? Math.min(1f, b - a) : e;
    }

    private static void face(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Paint paint,
            TextureAtlasSprite sprite,
            float perBlock,
            float ox,
            float oy,
            float oz,
            float eux,
            float euy,
            float euz,
            float evx,
            float evy,
            float evz,
            float nx,
            float ny,
            float nz) {
        float lu = (float) Math.sqrt(eux * eux + euy * euy + euz * euz);
        float lv = (float) Math.sqrt(evx * evx + evy * evy + evz * evz);
        // A zero-length edge makes a face with no area, so nothing is drawn.
        if (lu < 1.0e-5f || lv < 1.0e-5f) return;
        // Number of subdivisions along each edge, one per world unit; the 0.001 slack keeps a
        // length of 2.0004 at 2 instead of 3, and a length of 0.3 still gets 1.
        int tu = Math.max(1, (int) Math.ceil(lu - 0.001f));
        int tv = Math.max(1, (int) Math.ceil(lv - 0.001f));
        int argb = paint.argb();
        int light = paint.light();
        for (int i = 0; i < tu; i++) {
            float fa = (float) i / tu, fb = (float) (i + 1) / tu;
            // Texture position in tiles is fraction × edge length × perBlock; with perBlock 0.5 a
            // 2-unit edge splits into two quads, each covering half a tile.
            float ua = fa * lu * perBlock;
            float ub = fb * lu * perBlock;
            float u0 = sprite.getU(spanStart(ua, ub));
            float u1 = sprite.getU(spanEnd(ua, ub));
            float ax = ox + eux * fa, ay = oy + euy * fa, az = oz + euz * fa;
            float bx = ox + eux * fb, by = oy + euy * fb, bz = oz + euz * fb;
            for (int k = 0; k < tv; k++) {
                float ga = (float) k / tv, gb = (float) (k + 1) / tv;
                float va = ga * lv * perBlock;
                float vb = gb * lv * perBlock;
                float v0 = sprite.getV(spanStart(va, vb));
                float v1 = sprite.getV(spanEnd(va, vb));
                // These values are already atlas coordinates and the face normal is shared, so
                // this uses the raw overload rather than the Paint overload.
                vertex(pose, vc, argb, light, ax + evx * ga, ay + evy * ga, az + evz * ga, u0, v0, nx, ny, nz);
                vertex(pose, vc, argb, light, ax + evx * gb, ay + evy * gb, az + evz * gb, u0, v1, nx, ny, nz);
                vertex(pose, vc, argb, light, bx + evx * gb, by + evy * gb, bz + evz * gb, u1, v1, nx, ny, nz);
                vertex(pose, vc, argb, light, bx + evx * ga, by + evy * ga, bz + evz * ga, u1, v0, nx, ny, nz);
            }
        }
    }

    private static void ringPoint(Vector3f c, Vector3f n, Vector3f b, float r, float t, Vector3f out, Vector3f outNormal) {
        float a = t * Mth.TWO_PI;
        float cos = Mth.cos(a), sin = Mth.sin(a);
        // Direction n cos + b sin has unit length when n and b are orthonormal, which tubeArc's
        // frames ensure; the point is the centre plus r times that direction.
        outNormal.set(n.x * cos + b.x * sin, n.y * cos + b.y * sin, n.z * cos + b.z * sin);
        out.set(c.x + outNormal.x * r, c.y + outNormal.y * r, c.z + outNormal.z * r);
    }

    private static void spherePoint(float theta, float phi, Vector3f out) {
        float st = Mth.sin(theta);
        // y = cos theta, so theta 0 is the top pole and π the bottom.
        out.set(st * Mth.cos(phi), Mth.cos(theta), st * Mth.sin(phi));
    }

    /** Samples the height field and estimates its normal by central differences. */
    private static void sheetPoint(Height h, float x, float z, float dx, float dz, Vector3f out, Vector3f n) {
        float y = h.at(x, z);
        out.set(x, y, z);
        // Half the cell spacing, at least 0.001, so zero spacing cannot cause division by zero.
        // For y = h(x, z) the normal is (-gx, 1, -gz) normalised; a flat field gives (0, 1, 0).
        float ex = Math.max(0.001f, Math.abs(dx) * 0.5f);
        float ez = Math.max(0.001f, Math.abs(dz) * 0.5f);
        float gx = (h.at(x + ex, z) - h.at(x - ex, z)) / (2f * ex);
        float gz = (h.at(x, z + ez) - h.at(x, z - ez)) / (2f * ez);
        n.set(-gx, 1f, -gz).normalize();
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, Paint paint, Vector3f p, TextureAtlasSprite sprite, float u, float v, Vector3f n) {
        // u and v arrive in tile units, 0 to 1, and are converted to atlas coordinates here.
        vertex(pose, vc, paint.argb(), paint.light(), p.x, p.y, p.z, sprite.getU(u), sprite.getV(v), n.x, n.y, n.z);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int argb, int light, float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Position and normal are both given the pose so they are transformed by it; overlay is
        // always NO_OVERLAY.
        vc.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
