package com.fensaro.awakened.client;

import com.fensaro.awakened.content.pyrokinetic.FlameStyle;
import com.fensaro.awakened.content.pyrokinetic.PyroHeatState;

import net.minecraft.world.entity.Entity;

/// Client-side reads of an entity's visual heat and the flame style and
/// blue fraction it maps to.
public final class PyroClientHeat {
    
    private PyroClientHeat() {
    }

    /**
     * Each call reads the visual heat again, so style and blueFraction always derive from the same
     * source as heat.
     */
    public static float heat(Entity player) {
        return PyroHeatState.visualHeat(player);
    }

    public static FlameStyle style(Entity player) {
        return FlameStyle.forHeat(heat(player));
    }

    public static float blueFraction(Entity player) {
        return FlameStyle.blueFraction(heat(player));
    }
}
