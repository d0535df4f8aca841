package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * GEOKINETIC — tectonic sense: while toggled on, every living thing within range glows. The press
 * toggles a player var; the per-tick aura runs from GEOKINETIC's passive. Range grows with mastery.
 */
public final class GeoSeismic {
    private static final String ID = "geokinetic";
    private static final String VAR = "geo_sense";
    private static final double BASE_RANGE = 12, RANGE_PER_MASTERY = 1.5;

    private GeoSeismic() {
    }

    public static boolean active(PowerData data) {
        // Any stored value above 0.5 counts as on; the default of 0 leaves the sense off.
        return data.var(VAR, 0f) > 0.5f;
    }

    /** Toggle — flips the variable and says so. */
    public static void toggle(ServerPlayer player) {
        // Only a player whose current power is geokinetic can toggle the sense.
        if (player == null || !ID.equals(PowerService.data(player).powerId())) return;
        PowerData data = PowerService.data(player);
        boolean now = !active(data);
        data.setVar(VAR, now ? 1f : 0f);
        player.displayClientMessage(Component.translatable(now ? "geokinetic.sense.on" : "geokinetic.sense.off"), true);
    }

    /** While active, keep a short glow on every nearby living thing. */
    public static void tick(ServerPlayer player, PowerData data) {
        if (!active(data)) return;
        ServerLevel level = player.level();
        // At mastery 4 the range is 12 + 4 × 1.5 = 18 blocks, and inflate makes the search a box,
        // not a sphere.
        double r = BASE_RANGE + data.masteryLevel() * RANGE_PER_MASTERY;
        // The 10-tick glow is renewed every tick, so it fades within half a second after toggling
        // off or leaving range.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(r), t -> t != player && t.isAlive()))
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 10, 0, false, false, false));
    }
}
