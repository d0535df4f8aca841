package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * The mover's slipstream: braided ribbons trailing behind a running player, built from a
 * per-player history of positions and body yaws. A translucent body fades with age and warms
 * to the ember colour at the tail; from gear 1 an additive hot core rides inside it, and from
 * gear 3 short lightning forks flick off the braids.
 *
 * <p><b>Sampling</b> — when the newest sample is from this tick, the head is pinned to the
 * interpolated player position, then the recorded samples follow newest→oldest. The tail length
 * comes from the player's speed and gear.
 *
 * <p>Not drawn for the local player in first person.
 */
public final class VelocitySlipstreamRenderer {

    /** Trail depth in ticks; older samples are dropped. */
    public static final int HISTORY_TICKS = 24;

    /** Braid count per gear (G0 = none). */
    private static final int[] RIBBONS_BY_GEAR = {0, 2, 3, 4, 5, 6};

    /** Ribbon width (blocks) at gear 1 and at gear 5. */
    private static final float WIDTH_GEAR1 = 0.100f;
    private static final float WIDTH_GEAR5 = 0.180f;

    /** Tail length in ticks per block-per-second of speed, and its minimum. */
    private static final float TAIL_TICKS_PER_BPS = 2.5f;
    private static final float TAIL_TICKS_MIN = 4.0f;

    /** Extra tail stretch at gear 5 relative to gear 1. */
    private static final float TAIL_GEAR_STRETCH = 0.30f;

    /** Tail width as a fraction of the head width. */
    private static final float TAIL_WIDTH_FRAC = 0.35f;

    /** Body-ribbon alpha (fraction of 255) by gear (G0 unused). */
    private static final float[] BODY_ALPHA_BY_GEAR = {0, 0.17f, 0.20f, 0.23f, 0.25f, 0.28f};
    /** Age fraction at which the body starts warming towards the ember colour. */
    private static final float EMBER_START = 0.66f;

    /** Additive core ribbon from this gear on; width as a fraction of the body width. */
    private static final int CORE_FROM_GEAR = 1;
    private static final float CORE_WIDTH_FRAC = 0.60f;
    /** Core-ribbon alpha (0-255) by gear (G0 unused). */
    private static final float[] CORE_ALPHA_BY_GEAR = {0, 95f, 110f, 125f, 140f, 155f};
    /** Age fraction by which the core has cooled from the hot colour to the body colour. */
    private static final float CORE_COOL_AT = 0.35f;

    /** Sideways braid wobble (blocks), waves along the path, speed, and per-braid phase step. */
    private static final float WOBBLE = 0.060f;
    private static final float WOBBLE_WAVES = 2.2f;
    private static final float WOBBLE_RATE = 0.55f;
    private static final float WOBBLE_PHASE_STEP = 2.1f;

    /** Per-braid offset from the player's position in the body frame (side, up, behind). */
    private static final float[][] ANCHORS = {
            {0.160f, 0.10f, 0.060f},
            {-0.160f, 0.10f, 0.060f},
            {0.000f, 0.88f, 0.100f},
            {0.240f, 0.95f, 0.020f},
            {-0.240f, 0.95f, 0.020f},
            {0.000f, 1.30f, 0.120f}
    };

    /** Gear ≥3 shoots forks off the braids… */
    private static final int FORK_GEAR = 3;
    /** …and from this gear one extra fork spawns per window. */
    private static final int CRACKLE_GEAR = 5;
    private static final int FORK_WINDOW_TICKS = 2;
    private static final int FORK_MIN = 1;
    private static final int FORK_MAX = 2;
    private static final int FORK_SEGS_MIN = 3;
    private static final int FORK_SEGS_MAX = 5;
    private static final float FORK_OFF_MIN = 0.6f;
    private static final float FORK_OFF_MAX = 1.2f;
    private static final float FORK_LIFE_TICKS = 3.0f;
    private static final float FORK_HALF = 0.015f;
    private static final float FORK_JITTER = 0.20f;
    private static final float FORK_ALPHA = 140f;
    private static final float FORK_TIP_LIGHTEN = 0.12f;
    private static final int FORK_ROOT_AGE_MIN = 1;
    private static final int FORK_ROOT_AGE_MAX = 12;

    /** One trail sample: the mover's position, its body yaw, gear, and the game tick it was taken. */
    public record Sample(Vec3 pos, float bodyYaw, int gear, long tick) {}

    private static final Map<Integer, Deque<Sample>> TRAILS = new HashMap<>();

    private static ClientLevel trailLevel;

    private VelocitySlipstreamRenderer() {
    }

    /** Registers the per-tick sampling and the after-translucent render pass. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocitySlipstreamRenderer::onClientTick);
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, VelocitySlipstreamRenderer::draw);
    }

    /** The oldest-first trail for {@code entityId} (empty if none). */
    public static Deque<Sample> trail(int entityId) {
        Deque<Sample> trail = TRAILS.get(entityId);
        // The fallback deque is not stored in TRAILS, so adding to it never creates a trail.
        return trail != null ? trail : new ArrayDeque<>();
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Entity ids are only meaningful inside one level, so any level change (including leaving
        // to null) drops every trail before the null check can return early.
        if (mc.level != trailLevel) {
            TRAILS.clear();
            trailLevel = mc.level;
        }
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        for (Player p : mc.level.players()) {
            VelocityVisual vis = VelocityVisualState.of(p);
            // Tunnel mode or a disabled trail removes the trail at once instead of letting it age
            // out.
            if (vis.tunnel() || !vis.trail()) {
                TRAILS.remove(p.getId());
                continue;
            }
            if (!vis.running()) {
                continue; // not running: keep the existing trail without adding samples
            }
            Deque<Sample> trail = TRAILS.computeIfAbsent(p.getId(), k -> new ArrayDeque<>());
            trail.addLast(new Sample(p.position(), p.yBodyRot, vis.gear(), now));
        }
        Iterator<Map.Entry<Integer, Deque<Sample>>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Deque<Sample> trail = it.next().getValue();
            // Pruning runs for every trail, including players who have stopped running, so a
            // frozen trail drains within HISTORY_TICKS + 1 ticks and its map entry is then
            // removed. With one sample per tick, a trail holds at most 25 samples.
            while (!trail.isEmpty() && now - trail.peekFirst().tick() > HISTORY_TICKS) {
                trail.pollFirst();
            }
            if (trail.isEmpty()) {
                it.remove();
            }
        }
    }

    /** One player's visible path, head→tail, with per-point age fractions {@code t}. */
    private record Path(Vec3[] pos, float[] yawDeg, float[] t, long[] tick, int count, int gear, VelocityPalette palette) {
    }

    /** A path plus its braid centre lines and side vectors — built once, drawn by both the body and the additive layers. */
    private record Ribbons(int playerId, Path path, Vector3f[][] centres, Vector3f[][] sides, float halfWidth) {
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || TRAILS.isEmpty()) {
            return;
        }
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        // Without a pose stack, nothing is drawn this frame.
        if (poseStack == null) {
            return;
        }
        long now = mc.level.getGameTime();
        float time = now + partialTick;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        Vector3f camPos = new Vector3f((float) cam.x, (float) cam.y, (float) cam.z);

        List<Ribbons> visible = new ArrayList<>();
        for (Map.Entry<Integer, Deque<Sample>> e : TRAILS.entrySet()) {
            Entity entity = mc.level.getEntity(e.getKey());
            // Missing or non-player entities are skipped, as is the local player in first person.
            if (!(entity instanceof Player p) || (p == mc.player && firstPerson)) {
                continue;
            }
            Path path = build(p, e.getValue(), now, partialTick, VelocityPalette.of(p));
            if (path != null) {
                visible.add(prepare(p.getId(), path, camPos, time));
            }
        }
        if (visible.isEmpty()) {
            return;
        }

        // Translucent body first, then the additive core and forks on top.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VfxDraw.Sink sink = new VfxDraw.Sink(buffers);
        poseStack.pushPose();
        // The centres are in world coordinates, so the pose is shifted by the camera position
        // rather than each vertex.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        VfxDraw.custom(poseStack, sink, FxLayer.PAINT, (pose, vc) -> {
            for (Ribbons r : visible) {
                strip(pose, vc, r, 1.0f, false, colours(r, false));
            }
        });
        // Flushing here draws the translucent body before the additive core and forks are added
        // over it.
        buffers.endBatch();
        VfxDraw.additive(poseStack, sink, (pose, vc) -> {
            for (Ribbons r : visible) {
                if (r.path().gear() >= CORE_FROM_GEAR) {
                    strip(pose, vc, r, CORE_WIDTH_FRAC, true, colours(r, true));
                }
                if (r.path().gear() >= FORK_GEAR) {
                    drawForks(pose, vc, r.playerId(), r.path(), r.centres(), now, partialTick);
                }
            }
        });
        buffers.endBatch();
        poseStack.popPose();
    }

    /**
     * Builds the visible path, head→tail: the interpolated player position as head when the newest
     * sample is from this tick, then the recorded samples, cut off at the first one older than the
     * speed- and gear-dependent tail length. Returns null if the gear draws no ribbons or fewer
     * than two points remain.
     */
    private static Path build(Player p, Deque<Sample> trail, long now, float partialTick, VelocityPalette palette) {
        Sample newest = trail.peekLast();
        if (newest == null) {
            return null;
        }
        // The gear is clamped into the array range, so an out-of-range gear value cannot index
        // past RIBBONS_BY_GEAR.
        int gear = Math.max(0, Math.min(RIBBONS_BY_GEAR.length - 1, newest.gear()));
        if (RIBBONS_BY_GEAR[gear] == 0) {
            return null; // Gear 0 draws no ribbons
        }
        // Glue the head to the interpolated position only when the newest sample is from this
        // tick; otherwise the newest recorded sample is the head.
        boolean glued = newest.tick() >= now;
        // The +1 leaves room for the glued head on top of every recorded sample.
        int cap = trail.size() + 1;
        Vec3[] pos = new Vec3[cap];
        float[] yaw = new float[cap];
        float[] age = new float[cap];
        long[] tick = new long[cap];
        int n = 0;
        float time = now + partialTick;
        // Speed in blocks per tick: measured at the head when glued, otherwise from the two
        // newest samples below.
        double speedPerTick = -1;
        if (glued) {
            // Head at the interpolated position so the ribbon ends on the player, not behind it.
            pos[n] = p.getPosition(partialTick);
            yaw[n] = Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
            age[n] = 0;
            tick[n] = now;
            n++;
            // This is the movement since the previous tick, in blocks per tick.
            speedPerTick = p.position().distanceTo(new Vec3(p.xo, p.yo, p.zo));
        }
        Iterator<Sample> it = trail.descendingIterator();
        while (it.hasNext()) {
            Sample s = it.next();
            if (glued && s.tick() >= now) {
                continue; // already covered by the glued head
            }
            pos[n] = s.pos();
            yaw[n] = s.bodyYaw();
            // age-1: a fresh head keeps full alpha instead of being pre-faded as a tick old
            age[n] = Math.max(0, time - s.tick() - 1.0f);
            tick[n] = s.tick();
            n++;
        }
        if (n < 2) {
            return null;
        }
        if (speedPerTick < 0) {
            // Not glued: speed from the two newest samples
            speedPerTick = pos[0].distanceTo(pos[1]) / Math.max(1L, tick[0] - tick[1]);
        }
        // The tail grows with speed and gear, clamped to the recorded history.
        float gearStretch = 1.0f + TAIL_GEAR_STRETCH * (gear - 1) / (RIBBONS_BY_GEAR.length - 2.0f);
        // The factor of 20 turns blocks per tick into blocks per second. For example, 0.28
        // blocks/tick is 5.6 bps, times 2.5 gives 14 ticks, and the gear 3 stretch gives 16.1
        // ticks. The result is clamped to 4..24.
        float visibleTicks = Mth.clamp((float) (TAIL_TICKS_PER_BPS * speedPerTick * 20.0) * gearStretch,
                TAIL_TICKS_MIN, HISTORY_TICKS);
        // Keep points up to and including the first one past the tail length.
        int count = 0;
        float[] t = new float[n];
        // Each t lies in 0..1. Because the loop keeps the first point at or past the tail length,
        // the strip ends at t = 1, where both layers reach zero alpha. Only the first count
        // entries of the arrays are used from here on.
        for (int i = 0; i < n; i++) {
            t[i] = Math.min(1.0f, age[i] / visibleTicks);
            count++;
            if (age[i] >= visibleTicks) {
                break;
            }
        }
        if (count < 2) {
            return null;
        }
        return new Path(pos, yaw, t, tick, count, gear, palette);
    }

    /**
     * Places each braid along the path: its ANCHOR is a local offset in the body frame (side, up,
     * behind), rotated by the body yaw at each point, plus a sideways wobble travelling along
     * the path. Also computes camera-facing side vectors for the strips.
     */
    private static Ribbons prepare(int playerId, Path path, Vector3f cam, float time) {
        int gear = path.gear();
        int ribbons = RIBBONS_BY_GEAR[gear];
        int n = path.count();
        // The half width goes from 0.05 at gear 1 to 0.09 at gear 5, lerped by (gear - 1) / 4.
        float halfWidth = 0.5f * Mth.lerp((gear - 1) / (float) (RIBBONS_BY_GEAR.length - 2),
                WIDTH_GEAR1, WIDTH_GEAR5);

        // The largest braid count (6) equals the number of ANCHORS rows, so each braid has an
        // anchor.
        Vector3f[][] centres = new Vector3f[ribbons][n];
        Vector3f[][] sides = new Vector3f[ribbons][n];
        for (int r = 0; r < ribbons; r++) {
            float[] anchor = ANCHORS[r];
            float phase = r * WOBBLE_PHASE_STEP;
            Vector3f[] centre = centres[r];
            for (int i = 0; i < n; i++) {
                // Body-frame right for the body yaw.
                double yawRad = Math.toRadians(path.yawDeg()[i]);
                // Yaw 0 faces +z, where forward is (0, 1) and right is (-1, 0) in x/z.
                float rx = (float) -Math.cos(yawRad);
                float rz = (float) -Math.sin(yawRad);
                // Body-frame forward, ground-parallel.
                float fx = (float) -Math.sin(yawRad);
                float fz = (float) Math.cos(yawRad);
                float wob = WOBBLE * (float) Math.sin(Math.PI * 2 * WOBBLE_WAVES * path.t()[i]
                        + phase + time * WOBBLE_RATE);
                float side = anchor[0] + wob;
                Vec3 p = path.pos()[i];
                // Subtracting forward * anchor[2] moves the braid behind the body, while anchor[1]
                // lifts it.
                centre[i] = new Vector3f(
                        (float) p.x + rx * side - fx * anchor[2],
                        (float) p.y + anchor[1],
                        (float) p.z + rz * side - fz * anchor[2]);
            }
            Vector3f prevSide = null;
            for (int i = 0; i < n; i++) {
                // The direction is a central difference, falling back to one-sided differences at
                // the two ends.
                Vector3f dir = new Vector3f(centre[Math.min(i + 1, n - 1)])
                        .sub(centre[Math.max(i - 1, 0)]);
                Vector3f toCam = new Vector3f(cam).sub(centre[i]);
                // The side vector is perpendicular to both the path and the view ray, so each quad
                // faces the camera.
                Vector3f side = dir.cross(toCam);
                // This case is degenerate when the path points straight at the camera or
                // neighbouring centres coincide. The previous side is reused so the strip does not
                // flip, with +x as the fallback for the first point.
                if (side.lengthSquared() < 1.0e-8f) {
                    side = prevSide != null ? new Vector3f(prevSide) : new Vector3f(1, 0, 0);
                } else {
                    side.normalize();
                }
                sides[r][i] = side;
                prevSide = side;
            }
        }
        return new Ribbons(playerId, path, centres, sides, halfWidth);
    }

    /**
     * One camera-facing quad strip per braid, tapering towards the tail; {@code widthFrac}
     * scales the whole strip.
     */
    private static void strip(PoseStack.Pose pose, VertexConsumer vc, Ribbons r, float widthFrac,
                              boolean twoSided, int[] colours) {
        float[] t = r.path().t();
        int n = r.path().count();
        for (int b = 0; b < r.centres().length; b++) {
            Vector3f[] centre = r.centres()[b];
            Vector3f[] side = r.sides()[b];
            for (int i = 0; i + 1 < n; i++) {
                // The width falls linearly from 1 at the head to 0.35 at t = 1.
                float w0 = r.halfWidth() * widthFrac * (1.0f - 0.65f * t[i]);
                float w1 = r.halfWidth() * widthFrac * (1.0f - 0.65f * t[i + 1]);
                Vector3f a0 = new Vector3f(side[i]).mul(w0).add(centre[i]);
                Vector3f a1 = new Vector3f(side[i]).mul(-w0).add(centre[i]);
                Vector3f b0 = new Vector3f(side[i + 1]).mul(w1).add(centre[i + 1]);
                Vector3f b1 = new Vector3f(side[i + 1]).mul(-w1).add(centre[i + 1]);
                VelocityStreaks.quad(pose, vc, a0, colours[i], b0, colours[i + 1],
                        b1, colours[i + 1], a1, colours[i], twoSided);
            }
        }
    }

    /**
     * Per-point colours along the path for either the body or the core, in path order
     * (head → tail).
     */
    private static int[] colours(Ribbons r, boolean core) {
        int gear = r.path().gear();
        VelocityPalette palette = r.path().palette();
        int[] colours = new int[r.path().count()];
        for (int i = 0; i < colours.length; i++) {
            float t = r.path().t()[i];
            colours[i] = core
                    ? coreColour(palette, gear, t)
                    : bodyColour(palette, gear, t);
        }
        return colours;
    }

    private static int bodyColour(VelocityPalette palette, int gear, float t) {
        // The colour is pure body up to t = 0.66 and blends fully to ember by t = 1. Body alpha at
        // gear 3 starts at (int)(255 * 0.23) = 58 and is zero at the tail.
        int rgb = t < EMBER_START ? palette.body()
                : VelocityStreaks.lerpRgb(palette.body(), palette.ember(),
                        (t - EMBER_START) / (1.0f - EMBER_START));
        // Alpha falls off quadratically with age.
        return VfxColor.argb((int) (255 * BODY_ALPHA_BY_GEAR[gear] * (1.0f - t * t)), rgb);
    }

    private static int coreColour(VelocityPalette palette, int gear, float t) {
        // The core reaches the body colour at t = 0.35.
        int rgb = VelocityStreaks.lerpRgb(palette.hot(), palette.body(), t / CORE_COOL_AT);
        float fall = 1.0f - t;
        // At gear 1 the alpha is 95 at the head and (int)(95 * 0.25) = 23 at t = 0.5.
        return VfxColor.argb((int) (CORE_ALPHA_BY_GEAR[gear] * fall * fall), rgb);
    }

    /**
     * Gear 3+: short jagged traces flicking off the braids. Spawns are hashed per window of
     * {@code FORK_WINDOW_TICKS} game ticks and per player; each fork roots on a recorded sample
     * a few ticks older than its window, reaches out to a hashed point on a ring around the
     * braid, and fades over {@code FORK_LIFE_TICKS}.
     */
    private static void drawForks(PoseStack.Pose pose, VertexConsumer vc, int playerId, Path path,
                                  Vector3f[][] centres, long now, float partialTick) {
        float time = now + partialTick;
        int ribbons = centres.length;
        int n = path.count();

        // Windows from the current one back to the oldest whose forks can still be alive.
        long newestWindow = Math.floorDiv(now, FORK_WINDOW_TICKS);
        // For example, with now = 100 and a life of 3, the windows run from 50 down to 48, born at
        // 100, 98 and 96. At time 100.4 the window born at 96 is 4.4 ticks old and is skipped.
        long oldestWindow = Math.floorDiv(now - (long) Math.ceil(FORK_LIFE_TICKS), FORK_WINDOW_TICKS);
        int extra = (path.gear() >= CRACKLE_GEAR) ? 1 : 0;
        for (long w = newestWindow; w >= oldestWindow; w--) {
            float born = w * (float) FORK_WINDOW_TICKS;
            float forkAge = time - born;
            if (forkAge < 0 || forkAge >= FORK_LIFE_TICKS) {
                continue;
            }
            // Quadratic fade over the fork's life.
            float fade = 1.0f - forkAge / FORK_LIFE_TICKS;
            int alpha = (int) (FORK_ALPHA * fade * fade);
            // Forks faded to an alpha of 2 or less are not drawn.
            if (alpha <= 2) {
                continue;
            }

            // The seed depends only on the window and the player, so a fork keeps the same shape,
            // braid and root on every frame of its life.
            int wSeed = (int) w * 31 + playerId;
            // This gives 1 or 2 forks per window, plus 1 from CRACKLE_GEAR on.
            int forks = FORK_MIN + ((VelocityStreaks.noise(0, 0, wSeed) < 0.5f) ? 0 : (FORK_MAX - FORK_MIN)) + extra;
            for (int k = 0; k < forks; k++) {
                // The min keeps the index in range if the noise returns 1.
                int r = Math.min(ribbons - 1, (int) (VelocityStreaks.noise(k, 1, wSeed) * ribbons));
                // Root on the recorded sample a hashed number of ticks before the window start.
                long rootTick = (long) born - FORK_ROOT_AGE_MIN
                        - (int) (VelocityStreaks.noise(k, 2, wSeed) * (FORK_ROOT_AGE_MAX - FORK_ROOT_AGE_MIN));
                int index = -1;
                for (int i = 1; i < n; i++) { // i >= 1: never root on the head
                    if (path.tick()[i] == rootTick) {
                        index = i;
                        break;
                    }
                }
                // There is no fork when the root tick is not among the visible points, for example
                // when it lies beyond the tail, was pruned, or falls in a gap where running
                // paused.
                if (index < 0) {
                    continue;
                }
                Vector3f root = centres[r][index];
                // Trail tangent at the root.
                Vector3f along = new Vector3f(centres[r][Math.max(index - 1, 0)])
                        .sub(centres[r][Math.min(index + 1, n - 1)]);
                if (along.lengthSquared() < 1.0e-8f) {
                    along.set(0, 0, 1);
                }
                along.normalize();
                // Two perpendiculars; place the tip on a hashed ring so the fork flicks out.
                Vector3f p1 = VelocityStreaks.perpendicular(along);
                Vector3f p2 = new Vector3f(along).cross(p1).normalize();
                double phi = VelocityStreaks.noise(k, 3, wSeed) * Math.PI * 2;
                float off = FORK_OFF_MIN + (FORK_OFF_MAX - FORK_OFF_MIN) * VelocityStreaks.noise(k, 4, wSeed);
                Vector3f tip = new Vector3f(p1).mul((float) Math.cos(phi))
                        .add(new Vector3f(p2).mul((float) Math.sin(phi)))
                        .mul(off).add(root);

                // Truncating noise * 3 gives 3 to 5 segments.
                int segs = FORK_SEGS_MIN
                        + (int) (VelocityStreaks.noise(k, 5, wSeed) * (FORK_SEGS_MAX - FORK_SEGS_MIN + 1));
                // Hot colour at the root, lightened body colour at the tip.
                int rootCol = VfxColor.argb(alpha, path.palette().hot());
                int tipCol = VfxColor.argb(alpha, VfxColor.lighten(path.palette().body(), FORK_TIP_LIGHTEN));
                VelocityStreaks.lightning(pose, vc, root, tip, FORK_HALF, Math.min(5, segs), FORK_JITTER,
                        wSeed * 7919 + k, rootCol, tipCol);
            }
        }
    }

}
