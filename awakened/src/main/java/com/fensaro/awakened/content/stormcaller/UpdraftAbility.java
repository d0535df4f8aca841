package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TempFlight;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Toggled flight. Pays an upfront stamina cost, then drains stamina every tick
 * while flying (press again or empty the stamina to come down). Built on the
 * shared {@link TempFlight} grant.
 */
public final class UpdraftAbility extends Ability {
    private static final float UPFRONT_COST = 20;
    private static final int UNLOCK = 5;
    private static final float DRAIN_PER_TICK = 0.32f;
    private static final double LIFT_VELOCITY = 0.5;
    private static final int SYNC_INTERVAL = 5;

    /**
     * Only key presence matters here; the stored value is always TRUE.
     */
    private final Map<UUID, Boolean> flights = playerState();

    public UpdraftAbility() {
        super("updraft", UPFRONT_COST, UNLOCK);
    }

    /** Stamina is handled in activate and serverTick. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Pressing again while flying lands the player. The upfront cost is not refunded.
        if (flights.containsKey(player.getUUID())) {
            end(player);
            return true;
        }
        PowerData data = PowerService.data(player);
        // Infinite stamina skips both this check and the deduction. Having exactly UPFRONT_COST is
        // enough.
        if (!data.infiniteStamina() && data.stamina() < UPFRONT_COST) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        if (!data.infiniteStamina()) {
            data.setStamina(data.stamina() - UPFRONT_COST);
        }
        TempFlight.grant(player);
        // Only vertical velocity is replaced, so horizontal momentum carries into the take-off.
        player.setDeltaMovement(player.getDeltaMovement().x, LIFT_VELOCITY,
                player.getDeltaMovement().z);
        player.hurtMarked = true;
        flights.put(player.getUUID(), Boolean.TRUE);
        ServerLevel level = player.level();
        updraftClouds(level, player, 40, 0.6, 0.05);
        Fx.sound(level, player.position(), SoundEvents.WIND_CHARGE_THROW,
                SoundSource.PLAYERS, 0.8f, 0.8f);
        PowerService.playAnimation(player, "updraft");
        // Taking off at low health earns survival mastery.
        if (player.getHealth() <= 6f) MasterySystem.award(player, MasteryReason.SURVIVAL);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!flights.containsKey(player.getUUID())) {
            return;
        }
        ServerLevel level = player.level();
        updraftClouds(level, player, 6, 0.5, 0.01);
        // No fall damage builds up while flying.
        player.resetFallDistance();
        // No flight drain unless stamina is finite.
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            float remaining = StaminaSystem.drainSustained(data, level.getGameTime(), DRAIN_PER_TICK);
            // Empty stamina ends the flight through the same path as a manual toggle.
            if (remaining <= 0f) {
                end(player);
                return;
            }
            // Syncs every 5 ticks instead of every tick while stamina drains.
            if (player.tickCount % SYNC_INTERVAL == 0) {
                PowerService.sync(player);
            }
        }
    }

    private void end(ServerPlayer player) {
        // A null from remove means the player is not flying, so flight is never revoked twice.
        if (flights.remove(player.getUUID()) == null) {
            return;
        }
        TempFlight.revoke(player);
        ServerLevel level = player.level();
        updraftClouds(level, player, 20, 0.5, 0.03);
        Fx.sound(level, player.position(), SoundEvents.WIND_CHARGE_THROW,
                SoundSource.PLAYERS, 0.5f, 1.2f);
        PowerService.sync(player);
    }

    /**
     * Cloud particles around the flier. The caster gets a cloud at their feet;
     * every other player within range gets a separate packet with the cloud
     * slightly below the feet and a flat vertical spread.
     */
    private static void updraftClouds(ServerLevel level, ServerPlayer caster, int count,
                                      double spread, double speed) {
        Vec3 feet = caster.position();
        sendCloud(level, caster, feet.x, feet.y, feet.z, count, spread, spread, speed);
        // Limit to viewers within 48 blocks.
        final double rangeSqr = 48.0 * 48.0;
        for (ServerPlayer viewer : level.players()) {
            // Distance is measured from the caster's feet; 48 squared is 2304.
            if (viewer == caster || viewer.distanceToSqr(feet) > rangeSqr) {
                continue;
            }
            // Spawn the cloud just under the flier's feet so it rides up past them.
            sendCloud(level, viewer, feet.x, feet.y - 0.4, feet.z, count, spread, 0.1, speed);
        }
    }

    private static void sendCloud(ServerLevel level, ServerPlayer to, double x, double y,
                                  double z, int count, double xzSpread, double yDist,
                                  double speed) {
        // xzSpread is used for both the x and z offsets, and yDist for the y offset.
        level.sendParticles(to, ParticleTypes.CLOUD, false, false,
                x, y, z, count, xzSpread, yDist, xzSpread, speed);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Flight is revoked only if it was granted here, and this runs before super.clearPlayer.
        if (flights.containsKey(player.getUUID())) {
            TempFlight.revoke(player);
        }
        super.clearPlayer(player);
    }
}
