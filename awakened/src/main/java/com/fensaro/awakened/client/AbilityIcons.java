/*
 * Maps ability ids to their GUI icon texture locations, keeping each built location in a static
 * map, and resolves a power's signature ability icon for drawing as a square.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.power.Power;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class AbilityIcons {
    public static final int SIZE = 16;

    private static final Map<String, Identifier> CACHE = new HashMap<>();

    private AbilityIcons() {
    }

    public static Identifier of(String abilityId) {
        // The location is built once per id as textures/gui/ability/<id>.png under the mod
        // namespace and then reused from the cache.
        return CACHE.computeIfAbsent(abilityId, id -> AwId.of("textures/gui/ability/" + id + ".png"));
    }

    public static Identifier of(Power power) {
        // Clamping keeps an out-of-range signature slot on a real ability, e.g. signatureSlot 5
        // with 3 abilities resolves to slot 2.
        int slot = Mth.clamp(power.signatureSlot(), 0, power.abilityCount() - 1);
        return of(power.ability(slot).id());
    }

    /** Draws {@code power}'s signature icon as a {@code size}-pixel square at {@code x}, {@code y}. */
    public static void draw(GuiGraphics g, Power power, int x, int y, int size) {
        g.blit(of(power), x, y, x + size, y + size, 0f, 1f, 0f, 1f);
    }
}
