package com.fensaro.awakened.client.voidview;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The client's open void windows: black spheres (by owner id) that cut the world off. A point is inside a sphere
 * within its current radius; the world is hidden while the camera is inside one, and a sphere's wall separates
 * whatever is on its two sides.
 */
public final class VoidView {

    /** How far inside the wall a third-person camera stops, in blocks. */
    private static final float WALL_MARGIN = 0.3f;

    /** One window: its centre, current (animated) radius, and whether its inner wall shows stars. */
    public record Sphere(Vec3 centre, double radius, boolean stars) {
        public boolean contains(double x, double y, double z) {
            return centre.distanceToSqr(x, y, z) < radius * radius;
        }
    }

    private static final Int2ObjectOpenHashMap<Sphere> SPHERES = new Int2ObjectOpenHashMap<>();

    private VoidView() {}

    /** Opens or updates the window owned by {@code id}; its full radius is not kept. */
    public static void open(int id, Vec3 centre, float radius, boolean stars, float fullRadius) {
        SPHERES.put(id, new Sphere(centre, radius, stars));
    }

    public static void close(int id) {
        SPHERES.remove(id);
    }

    public static boolean any() {
        return !SPHERES.isEmpty();
    }

    public static Collection<Sphere> spheres() {
        return SPHERES.values();
    }

    /** The sphere holding {@code p} (the one with the nearest centre if several do), or null. */
    @Nullable
    public static Sphere at(Vec3 p) {
        Sphere best = null;
        double bestDist = Double.MAX_VALUE;
        for (Sphere s : SPHERES.values()) {
            double d = s.centre.distanceToSqr(p);
            if (d < s.radius * s.radius && d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    public static boolean contains(double x, double y, double z) {
        for (Sphere s : SPHERES.values()) {
            if (s.contains(x, y, z)) return true;
        }
        return false;
    }

    public static Vec3 cameraPos() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().position();
    }

    /** Whether the camera is inside a window, so nothing of the world outside can be seen. */
    public static boolean hidesWorld() {
        return any() && at(cameraPos()) != null;
    }

    /** Whether a sphere's wall lies between {@code cam} and the point: one is inside it and the other is not. */
    public static boolean separated(Vec3 cam, double x, double y, double z) {
        for (Sphere s : SPHERES.values()) {
            if (s.contains(cam.x, cam.y, cam.z) != s.contains(x, y, z)) return true;
        }
        return false;
    }

    /**
     * The third-person camera distance back from {@code position} (against {@code forwards}) that stays inside
     * {@code s}: up to {@code maxZoom}, stopping {@link #WALL_MARGIN} short of the wall.
     */
    public static float reachInside(Sphere s, Vec3 position, Vector3f forwards, float maxZoom) {
        // Solve |o - t·f|² = r² for the positive t, with o the position relative to the centre.
        double ox = position.x - s.centre.x, oy = position.y - s.centre.y, oz = position.z - s.centre.z;
        double fl = Math.sqrt(forwards.x * forwards.x + forwards.y * forwards.y + forwards.z * forwards.z);
        if (fl < 1.0e-6) return maxZoom;
        double fx = forwards.x / fl, fy = forwards.y / fl, fz = forwards.z / fl;
        double b = ox * fx + oy * fy + oz * fz;
        double c = ox * ox + oy * oy + oz * oz - s.radius * s.radius;
        double t = b + Math.sqrt(Math.max(0, b * b - c));
        return (float) Math.max(0, Math.min(maxZoom, t - WALL_MARGIN));
    }
}
