/*
 * Simulates short-lived water cubes as a list of records that the owner must tick once per game
 * tick and draw each frame with the partial tick. add and addFalling launch cubes, evicting the
 * oldest launched when the pool is at its cap. tick saves each cube's previous position and tip
 * for draw to interpolate, applies gravity and horizontal drag, and pins a cube to its ground when
 * it lands. A landed cube then only sinks until its age reaches its life, when it is removed.
 * fallTicks uses the same gravity steps, so letLand and addFalling can size lives to cover the
 * fall.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A ballistic pool of falling water cubes: small cubes fly with gravity and drag, tip as they
 * spin, settle flat when they reach their floor and slowly sink into it until their life runs
 * out. {@link #letLand} can stretch their lives so they land before dying, and
 * {@link #onLanded} fires a callback once enough cubes have landed.
 *
 * <p>Owner-ticked and owner-drawn.</p>
 */
public final class WaterCubePool {

    /**
     * Used by the no-argument constructor.
     */
    public static final int DEFAULT_CAP = 120;
    /**
     * Shared by tick and fallTicks, so predicted and simulated falls match step for step.
     */
    public static final float GRAVITY = 0.045f;
    /**
     * Applied each tick to horizontal speed only; vertical speed is left to gravity.
     */
    private static final float DRAG = 0.94f;

    /** How far a settled cube sinks per tick. */
    private static final float DRAIN = 0.012f;
    /** Light is sampled at least this far above the floor. */
    private static final double LIGHT_LIFT = 0.6;
    /** Upper bound on simulated fall ticks. */
    private static final int MAX_FALL = 120;

    /**
     * The p fields and tipO hold the previous tick's values for interpolation; ground is the y of
     * this cube's floor.
     */
    private static final class Cube {
        double x, y, z, px, py, pz;
        float vx, vy, vz, yaw, tip, tipO, spin, size;
        int age, life, light;
        // starts airborne; settled once it reaches its ground
        boolean foam, settled;
        /**
         * A settled cube stops moving and only sinks.
         */
        double ground;
    }

    private final int cap;
    private final List<Cube> cubes = new ArrayList<>();

    // onLanded counting state
    private int landed;
    /**
     * The landing count at which the callback fires.
     */
    private int landAt;
    /**
     * Null whenever no callback is armed.
     */
    private Consumer<Vec3> onLand;

    public WaterCubePool() {
        this(DEFAULT_CAP);
    }

    public WaterCubePool(int cap) {
        // A cap below 1 is raised to 1.
        this.cap = Math.max(1, cap);
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public int size() {
        return cubes.size();
    }

    /** Drop every cube and any pending landing callback. */
    public void clear() {
        cubes.clear();
        // The landing counter is not reset here; onLanded resets it when it arms.
        onLand = null;
    }

    /**
     * Launch one cube, evicting the oldest when the pool is full. {@code foam} adds the foam
     * layer when drawn. {@code ground} is this cube's floor elevation; NaN places the floor 40
     * blocks below the start.
     */
    public void add(ClientLevel level, Vec3 pos, Vec3 vel, float yaw, float tip, float spin,
                    float size, int life, boolean foam, double ground) {
        // Eviction removes the first-added cube.
        if (cubes.size() >= cap) cubes.remove(0);
        Cube c = new Cube();
        c.x = c.px = pos.x;
        c.y = c.py = pos.y;
        c.z = c.pz = pos.z;
        c.vx = (float) vel.x;
        c.vy = (float) vel.y;
        c.vz = (float) vel.z;
        c.yaw = yaw;
        c.tipO = tip;
        c.tip = tip;
        c.spin = spin;
        c.size = size;
        c.life = Math.max(1, life);
        c.foam = foam;
        // A NaN ground places the floor 40 below the start.
        c.ground = Double.isNaN(ground) ? pos.y - 40.0 : ground;
        // Light is read at least LIGHT_LIFT above the floor and never below the start height.
        c.light = WaterBlocks.lightAt(level, pos.x, Math.max(pos.y, c.ground + LIGHT_LIFT), pos.z);
        cubes.add(c);
    }

    /**
     * Launch a cube whose life covers its fall to {@code ground} plus {@code settle} ticks on
     * the surface.
     */
    public void addFalling(ClientLevel level, Vec3 pos, Vec3 vel, float yaw, float tip, float spin,
                           float size, boolean foam, double ground, int settle) {
        // The floor is resolved here only to count fall ticks; add resolves the raw ground again.
        double floor = Double.isNaN(ground) ? pos.y - 40.0 : ground;
        // The fall is measured from the cube's bottom face, which is what tick tests against the
        // ground.
        add(level, pos, vel, yaw, tip, spin, size, fallTicks(pos.y - size * 0.5f, (float) vel.y, floor) + settle, foam, ground);
    }

    /**
     * Stretch every airborne cube's life so it covers its remaining fall plus {@code settle}
     * ticks on the surface, keeping its relative progress. Cubes whose life already suffices are
     * untouched.
     */
    public void letLand(int settle) {
        for (Cube c : cubes) {
            if (c.settled) continue;
            // Ticks still needed to land from the current height and speed, plus the settle time.
            int need = fallTicks(c.y - c.size * 0.5f, c.vy, c.ground) + settle;
            if (c.age + need > c.life) {
                float t = (float) c.age / c.life;
                // Example: age 10, life 20 and need 15 give t = 0.5, life = 30 and age = 15, so 15
                // ticks remain and progress stays at half; the max guards against t near 1.
                c.life = Math.round(need / Math.max(0.05f, 1f - t));
                c.age = c.life - need;
            }
        }
    }

    /** Arm the one-shot callback: the count-th landing supplies its floor point. */
    public void onLanded(int count, Consumer<Vec3> then) {
        // Re-arming resets the count and replaces any earlier callback.
        this.landed = 0;
        this.landAt = Math.max(1, count);
        this.onLand = then;
    }

    /** Ticks until a falling cube reaches {@code floor} — the gravity profile {@link #tick} walks. */
    public static int fallTicks(double y, float vy, double floor) {
        // Speed changes before position at every step, as in tick. Example from y 10 at rest to
        // floor 9: the cube is at 9.055 after 6 ticks and 8.74 after 7, so it returns 7.
        for (int t = 1; t < MAX_FALL; t++) {
            vy -= GRAVITY;
            y += vy;
            if (y <= floor) return t;
        }
        return MAX_FALL;
    }

    // ── simulation ──────────────────────────────────────────────────

    public void tick() {
        Iterator<Cube> it = cubes.iterator();
        while (it.hasNext()) {
            Cube c = it.next();
            // Saved before anything moves, so draw can blend between the two ticks.
            c.px = c.x;
            c.py = c.y;
            c.pz = c.z;
            c.tipO = c.tip;
            // Age counts up on every tick, so settled cubes are removed on time too.
            if (++c.age >= c.life) {
                it.remove();
                continue;
            }
            if (c.settled) {
                // a settled cube slowly sinks into its floor
                c.y -= DRAIN;
                continue;
            }
            c.vy -= GRAVITY;
            c.vx *= DRAG;
            c.vz *= DRAG;
            c.x += c.vx;
            c.y += c.vy;
            c.z += c.vz;
            c.tip += c.spin;

            // land on this cube's floor and settle
            float rest = c.size * 0.5f + 0.01f;
            if (c.y - rest <= c.ground) {
                // Pins the cube to the floor, removing any overshoot from the last step.
                c.y = c.ground + rest;
                c.settled = true;
                // snap the tip to the nearest multiple of 90 degrees so it lands flat
                c.tip = Math.round(c.tip / 90f) * 90f;
                // Only landings made while a callback is armed add to the count.
                if (onLand != null && ++landed >= landAt) {
                    Consumer<Vec3> then = onLand;
                    // Cleared before the call, so the callback can arm a new one through onLanded.
                    onLand = null;
                    // The point uses the floor's y, not the cube's center.
                    then.accept(new Vec3(c.x, c.ground, c.z));
                }
            }
        }
    }

    // ── paint ─────────────────────────────────────────────────────────

    /**
     * Draw every cube, shrinking and fading it toward the end of its life; a foam cube also
     * gets the foam layer with lifted light.
     */
    public void draw(PoseStack ps, MultiBufferSource buffers, Vec3 cam, float pt,
                     WaterMesh.Paint water, WaterMesh.Paint foam) {
        for (Cube c : cubes) {
            float t = (c.age + pt) / (float) c.life;
            // Example: halfway through life the cube is drawn at 0.75 of its size.
            float shrink = 1f - t * t;
            // Never shrinks below 5% of the size.
            float size = c.size * Math.max(0.05f, shrink);
            float hs = size * 0.5f;
            // Cubes with a half size under 0.02 are not drawn.
            if (hs < 0.02f) continue;

            // Full opacity until t = 2/3, then a straight fall to 0; t = 0.9 gives 0.3.
            float fade = Math.min(1f, (1f - t) * 3f);

            ps.pushPose();
            // Positions are made camera-relative before drawing.
            ps.translate(
                    Mth.lerp(pt, c.px, c.x) - cam.x,
                    Mth.lerp(pt, c.py, c.y) - cam.y,
                    Mth.lerp(pt, c.pz, c.z) - cam.z);
            ps.mulPose(Axis.YP.rotationDegrees(-c.yaw));
            // A settled cube uses its snapped tip as is, skipping the blend from the tip before
            // the snap.
            ps.mulPose(Axis.XP.rotationDegrees(c.settled ? c.tip : Mth.lerp(pt, c.tipO, c.tip)));
            WaterMesh.Paint paint = water.light(c.light).alpha(water.opacity() * fade);
            WaterMesh.Paint white = c.foam
                    ? foam.light(WaterMesh.liftLight(c.light, 10485920)).alpha(foam.opacity() * fade) : null;
            // The cube is drawn at the local origin with the pushed pose's translation and
            // rotations.
            WaterMesh.submit(ps, buffers, (pose, vc) -> WaterBlocks.cube(pose, vc, paint, white, 0f, 0f, 0f, hs));
            ps.popPose();
        }
    }
}
