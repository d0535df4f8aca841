package com.fensaro.awakened.core.npc;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One tick's instruction from a tactic to the body running it: cast a move,
 * travel to a destination, move with a given footing, or finish the run.
 *
 * <p>{@code footing} says how the body should place itself while carrying out
 * the step; travel steps always use {@link NpcFooting#JUKE}.</p>
 */
public record NpcStep(
        Kind kind,
        @Nullable String move,
        @Nullable Vec3 dest,
        @Nullable NpcTravel.Purpose purpose,
        NpcFooting footing
) {
    public enum Kind {
        CAST,
        TRAVEL,
        MOVE,
        DONE
    }

    /**
     * A shared instance carrying no move, destination or purpose, with BAND footing.
     */
    public static final NpcStep DONE = new NpcStep(Kind.DONE, null, null, null, NpcFooting.BAND);

    /**
     * Only CAST steps carry a move, and only TRAVEL steps carry a destination and purpose. The
     * other fields stay null.
     */
    public static NpcStep cast(String move, NpcFooting footing) {
        return new NpcStep(Kind.CAST, move, null, null, footing);
    }

    public static NpcStep travel(Vec3 dest, NpcTravel.Purpose purpose) {
        return new NpcStep(Kind.TRAVEL, null, dest, purpose, NpcFooting.JUKE);
    }

    public static NpcStep move(NpcFooting footing) {
        return new NpcStep(Kind.MOVE, null, null, null, footing);
    }
}
