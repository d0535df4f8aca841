package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class AirRemovalAbility extends Ability {

    private static final float COST = 30F;
    private static final double RANGE = 20.0;
    private static final float BASE_TICK_DAMAGE_PER_SEC = 4.0F;

    /**
     * At most one live zone per player UUID. Each zone removes its own entry through onEnd.
     */
    private final Map<UUID, AirRemovalZone> activeDome = playerState();

    public AirRemovalAbility() {
        super("aero_air_removal", COST, 10);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                // Base damage/sec scales with mastery.
                .damage(BASE_TICK_DAMAGE_PER_SEC)
                .build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The zone is fetched before super.clearPlayer so it can still be ended afterwards. A
        // second removal of the map entry by onEnd is harmless.
        AirRemovalZone zone = activeDome.get(player.getUUID());
        super.clearPlayer(player);
        if (zone != null) {
            zone.end();
        }
    }

    /** Places a dome at the aimed position; each player owns at most one dome at a time. */
    @Override
    public boolean activate(ServerPlayer player) {
        java.util.UUID id = player.getUUID();
        if (activeDome.containsKey(id)) {
            // One zone at a time per player: a second cast never overwrites a live zone.
            return fail(player, "awakened.fail.busy");
        }
        ServerLevel level = player.level();
        Vec3 center = AimUtil.aimedPosition(player, RANGE);
        // Scaled base damage/sec, recomputed at every cast.
        float tickDamage = MasteryScaling.scaledDamage(BASE_TICK_DAMAGE_PER_SEC, player, balanceKey());
        PowerService.playAnimation(player, "aero_air_removal_cast");
        AeroVfx.airRemoval(level, center);
        // The zone's constructor already registers it with AirRules. onEnd frees the slot whether
        // the dome ends by cap or by clearPlayer.
        AirRemovalZone zone = new AirRemovalZone(level, center, player, tickDamage, () -> activeDome.remove(id));
        // The slot is taken before ticking starts, so a cast in the meantime fails as busy.
        activeDome.put(id, zone);
        AeroAmbience.add(zone);
        return true;
    }
}
