package com.fensaro.awakened.core.npc;

/**
 * How an NPC moves while a cast plays.
 */
public enum NpcFooting {
    /**
     * MoveTactic casts with this footing.
     */
    BAND,
    JUKE,
    PRESS,
    KITE,
    HOLD
}
