package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * GEOKINETIC — earth power: thrown rock, upheaval, fault lines, the great maul and the stone mech,
 * plus a toggled tectonic sense.
 */
public final class EarthPower extends Power {
    public EarthPower() {
        // Ability order here matches the 1–5 numbering noted beside each entry.
        super("geokinetic", List.of(
                new RockThrowAbility(),    // 1 Rock Throw
                new UpheaveAbility(),      // 2 Upheave
                new FaultLineAbility(),    // 3 Fault Line
                new GreatMaulAbility(),    // 4 Great Maul
                new StoneMechAbility()     // 5 Stone Mech
        ));
    }

    @Override public int themeColor() { return 0xFF8A7B5C; }
    @Override public int signatureSlot() { return 0; }

    @Override public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        // GeoSeismic.tick returns at once unless the sense is toggled on, so this costs nothing
        // while it is off.
        GeoSeismic.tick(player, data);   // tectonic sense: glow nearby living things while toggled on
    }
}
