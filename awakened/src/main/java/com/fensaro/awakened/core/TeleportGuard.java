package com.fensaro.awakened.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of boundaries a teleport must not cross. Each registered boundary
 * answers whether a move from one point to another crosses it, and a teleport
 * is refused when any of them says yes.
 */
public final class TeleportGuard {

    /**
     * True when moving {@code player} from {@code from} to {@code to} crosses
     * this boundary.
     */
    @FunctionalInterface
    public interface Boundary {
        boolean crosses(ServerPlayer player, Vec3 from, Vec3 to);
    }

    /**
     * Copy-on-write, so registering a boundary while a check is running cannot disturb that
     * check's iteration.
     */
    private static final List<Boundary> BOUNDARIES = new CopyOnWriteArrayList<>();

    private TeleportGuard() {
    }

    public static void register(Boundary boundary) {
        BOUNDARIES.add(boundary);
    }

    /** Does moving from {@code from} to {@code to} cross any registered boundary? */
    public static boolean crosses(ServerPlayer player, Vec3 from, Vec3 to) {
        // With nothing registered, every move is allowed.
        if (BOUNDARIES.isEmpty()) {
            return false;
        }
        // Boundaries are asked in registration order, and the first yes ends the check.
        for (Boundary boundary : BOUNDARIES) {
            if (boundary.crosses(player, from, to)) {
                return true;
            }
        }
        return false;
    }
}
