package com.fensaro.awakened.core.npc;

import net.minecraft.world.phys.Vec3;

/**
 * The seam between a tactic deciding where it must be and the body that
 * walks there in the world.
 */
public interface NpcTravel {
    /**
     * Plans travel toward {@code dest} for the given purpose. True if a plan
     * was made.
     */
    boolean plan(NpcContext ctx, Vec3 dest, Purpose purpose);

    /**
     * Every TRAVEL step carries one of these, and steps of other kinds carry none.
     */
    enum Purpose {
        /** Get within reach of the target. */
        ENGAGE,
        /** Open the gap. */
        FLEE,
        /** Get off hazardous ground. */
        LEAVE_HAZARD,
        /** Move to a better position. */
        REPOSITION,
        /** Step aside. */
        DODGE
    }
}
