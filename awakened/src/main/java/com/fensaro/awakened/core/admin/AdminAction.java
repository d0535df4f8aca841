package com.fensaro.awakened.core.admin;

/**
 * The actions handled by {@link AdminService}. {@link #byId} maps an ordinal back to its action,
 * so the order of the constants matters.
 */
public enum AdminAction {
    SET_POWER,
    REROLL,
    CLEAR,
    REFILL_STAMINA,
    TOGGLE_INFINITE_STAMINA,
    SET_MASTERY,
    GRANT_XP,
    BLEED_SELF,
    SPAWN_SUPPRESSOR,
    SPAWN_STALKER,
    SPAWN_ENFORCER,
    SPAWN_OVERSEER,
    SPAWN_ARBITER,
    SPAWN_SENTINEL,
    GRANT_RELIC,
    GRANT_BELT,
    GRANT_SOULS,
    RESET_SOULS,
    HAUNT_SELF;

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final AdminAction[] VALUES = values();

    /**
     * Out-of-range ids give null, which handle ignores.
     */
    public static AdminAction byId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
}
