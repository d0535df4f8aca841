package com.fensaro.awakened.content;

import com.fensaro.awakened.content.pyrokinetic.npc.PyroNpcKit;
import com.fensaro.awakened.core.npc.NpcKits;

/** The powered NPC kits the mod ships; each kit gets its own entity type through {@link NpcKits}. */
public final class AwakenedNpcs {

    private AwakenedNpcs() {
    }

    /** Must run during mod construction, before the kit types' register is attached to the bus. */
    public static void registerAll() {
        NpcKits.register(new PyroNpcKit());
    }
}
