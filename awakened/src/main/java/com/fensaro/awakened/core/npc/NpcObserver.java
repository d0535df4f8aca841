package com.fensaro.awakened.core.npc;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Receives an NPC's decisions, events and timings while it is being watched.
 */
public interface NpcObserver {
    /** The brain's choice, and every move it could have made instead. */
    void think(PoweredNpc npc, NpcContext ctx, NpcBrain.State state, List<Option> ranked,
            @Nullable NpcMove chosen);

    /** Something that happened between two thoughts. */
    void event(PoweredNpc npc, String kind, String detail);

    /** How long one stage of the loop took. */
    void section(PoweredNpc npc, String section, long nanos);

    /** The cost of the whole tick. */
    void tickCost(PoweredNpc npc, long nanos);

    /** One rule's bid. */
    record Option(String move, float score, String note) {}
}
