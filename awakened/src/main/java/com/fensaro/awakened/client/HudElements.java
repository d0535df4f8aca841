package com.fensaro.awakened.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The HUD elements the position editor knows about, in registration order.
 */
public final class HudElements {
    private HudElements() {
    }

    /** Every registered HUD, in registration order. */
    private static final List<MovableHud> ALL = new ArrayList<>();

    /** Register a HUD and hand it back, so an element is built and registered in a single
     * expression. */
    public static <T extends MovableHud> T register(T hud) {
        // There is no duplicate check; registering the same HUD twice lists it twice.
        ALL.add(hud);
        return hud;
    }

    /** The registered HUDs that are relevant right now (see {@link MovableHud#hudRelevant}), in
     * registration order. */
    public static List<MovableHud> relevant() {
        // A fresh list is built on each call, so callers may change it without touching ALL.
        List<MovableHud> out = new ArrayList<>();
        for (MovableHud hud : ALL) {
            if (hud.hudRelevant()) {
                out.add(hud);
            }
        }
        return out;
    }
}
