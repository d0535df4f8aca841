package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.Harm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Registry of active air-suppression zones. {@link #isSuppressed(Entity)} tells whether an entity
 * is inside any active zone whose responsible entity may affect it.
 */
public final class AirRules {

    /** An active suppression zone: a containment test plus the entity responsible for it. */
    public interface Zone {
        boolean containsEntity(Entity entity);

        /** The entity credited for the zone's effects. */
        @Nullable Entity responsible();
    }

    /**
     * Iteration works on a snapshot, so a zone registering or unregistering during isSuppressed
     * does not disturb the loop.
     */
    private static final List<Zone> ZONES = new CopyOnWriteArrayList<>();
    private static boolean registered;

    private AirRules() {
    }

    public static void register(Zone zone) {
        ensureRegistered();
        ZONES.add(zone);
    }

    /** Idempotent - called from {@code AirRemovalZone.end()}. */
    public static void unregister(Zone zone) {
        ZONES.remove(zone);
    }

    /** True iff any active zone contains the entity and its responsible entity is allowed to affect it. */
    public static boolean isSuppressed(@Nullable Entity entity) {
        // This fast path skips the loop when no zone is active.
        if (entity == null || ZONES.isEmpty()) {
            return false;
        }
        for (Zone zone : ZONES) {
            // A null responsible entity is passed to Harm.allowed as is.
            if (zone.containsEntity(entity) && Harm.allowed(zone.responsible(), entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cylinder footprint test: within the horizontal radius, up to {@code 0.5} above the given
     * height, and a default depth of {@code 0.5} below the centre.
     */
    public static boolean withinCylinder(Entity entity, net.minecraft.server.level.ServerLevel level,
                                         Vec3 center, double horizRadius, double heightAbove) {
        // Default depth of 0.5 below the centre.
        return withinCylinder(entity, level, center, horizRadius, heightAbove, 0.5);
    }

    /** {@link #withinCylinder} with an explicit depth below the centre. */
    public static boolean withinCylinder(Entity entity, net.minecraft.server.level.ServerLevel level,
                                         Vec3 center, double horizRadius, double heightAbove, double below) {
        // An entity in another level is never inside, so zones do not reach across dimensions.
        if (entity.level() != level) {
            return false;
        }
        Vec3 pos = entity.position();
        double dx = pos.x - center.x;
        double dz = pos.z - center.z;
        // Squared distances avoid a sqrt. A point exactly on the radius counts as inside.
        if (dx * dx + dz * dz > horizRadius * horizRadius) {
            return false;
        }
        double dy = pos.y - center.y;
        // Both ends are inclusive. The position is the feet, so with heightAbove 5 the feet may be
        // up to 5.5 above the centre.
        return dy >= -below && dy <= heightAbove + 0.5;
    }

    private static synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        // The flag is only read and set inside this synchronized method, so the listener is added
        // once.
        registered = true;
        // Drop all zones when the server stops so none carry into the next session.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ZONES.clear());
    }
}
