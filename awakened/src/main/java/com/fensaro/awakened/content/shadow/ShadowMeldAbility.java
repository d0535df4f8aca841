/*
 * A toggleable meld: activate either surfaces a melded player or, when the light is low enough and
 * stamina allows, pays COST and hides them. While melded, serverTick runs each tick. It ejects the
 * player in light, ends the meld when stamina cannot cover MELD_COST, and otherwise drains it and
 * calls submerge again. submerge keeps the phase flag, invulnerability and short invisibility
 * active and drops nearby aggro. surface undoes all of this, records the game time for
 * leftShadowRecently and tells tracking clients through MeldHidePayload.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.MeldHidePayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShadowMeldAbility extends Ability {

    /**
     * Paid once inside activate itself, while staminaCost reports 0.
     */
    private static final float COST = 8.0F;
    /**
     * Per-tick drain handed to StaminaSystem.drainSustained while melded.
     */
    private static final float MELD_COST = 0.5F;
    private static final int UNLOCK = 5;
    private static final double AGGRO_CLEAR_RADIUS = 24.0;
    private static final long AMBUSH_TICKS = 5 * 20L;

    /**
     * Only the presence of a key matters; the stored value is always TRUE.
     */
    private final Map<UUID, Boolean> melded = playerState();

    /**
     * Game time of each player's last surface, read by leftShadowRecently.
     */
    private final Map<UUID, Long> surfaced = playerState();

    public ShadowMeldAbility() {
        super("shadow_meld", COST, UNLOCK);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        return 0.0F;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation while melded is the way out, with no message.
        if (melded.containsKey(player.getUUID())) {
            surface(player, null);
            return true;
        }

        if (lit(player)) {
            return fail(player, "awakened.shadow.too_bright");
        }

        PowerData data = PowerService.data(player);
        // Players with infinite stamina skip both the check and the charge.
        if (!data.infiniteStamina() && data.stamina() < COST) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        if (!data.infiniteStamina()) {
            data.setStamina(data.stamina() - COST);
        }

        melded.put(player.getUUID(), Boolean.TRUE);

        PhaseState.setServer(player.getUUID(), true);
        player.setInvulnerable(true);
        // Tracking clients and the player are told to hide this player.
        broadcastHidden(player, true);

        phaseFx(player);

        submerge(player);

        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!melded.containsKey(player.getUUID())) {
            return;
        }

        ServerLevel level = player.level();

        // Light at level 8 or above forces the player out, with a scream and a message.
        if (lit(player)) {
            eject(player);
            return;
        }

        PowerData data = PowerService.data(player);
        long now = level.getGameTime();
        // Regen is suppressed even for infinite-stamina players. The balance is checked before
        // draining, so a player below 0.5 surfaces instead of going negative.
        StaminaSystem.suppressRegen(data, now);
        if (!data.infiniteStamina()) {
            if (data.stamina() < MELD_COST) {
                surface(player, "awakened.shadow.meld_drained");
                return;
            }
            StaminaSystem.drainSustained(data, now, MELD_COST);
        }

        // Calling it every tick keeps the 12-tick invisibility refreshed, so it runs out soon
        // after the meld ends by any path.
        submerge(player);

        // Stamina is sent to the client only every fourth tick to limit packets.
        if (player.tickCount % 4 == 0) {
            PowerService.sync(player);
        }
    }

    private void submerge(ServerPlayer player) {
        PhaseState.setServer(player.getUUID(), true);
        // Ambient and visible are both false, so the effect shows no particles or icon.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, false, false));
        player.setInvulnerable(true);
        // Fall distance is cleared each tick, so no fall damage builds up while melded.
        player.resetFallDistance();

        ServerLevel level = player.level();
        if (player.tickCount % 4 == 0) {
            Vec3 at = player.position().add(0.0, player.getBbHeight() * 0.45, 0.0);
            level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 1,
                    0.25, 0.35, 0.25, 0.0);
        }

        PhaseState.dropAggro(player, AGGRO_CLEAR_RADIUS);
    }

    private static void phaseFx(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 14,
                0.3, 0.5, 0.3, 0.01);
        Fx.sound(level, at, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7F, 1.0F);
    }

    private static void broadcastHidden(ServerPlayer player, boolean hidden) {
        // Sends to every player tracking this entity and to the player too, so their own client
        // gets the state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new MeldHidePayload(player.getId(), hidden));
    }

    private void eject(ServerPlayer player) {
        Fx.sound(player.level(), player.position(), SoundEvents.ENDERMAN_SCREAM, SoundSource.PLAYERS, 0.7F, 1.3F);
        surface(player, "awakened.shadow.meld_eject");
    }

    private void surface(ServerPlayer player, String message) {
        // The remove works as a guard, so a second surface call, or a call for an unmelded player,
        // does nothing.
        if (melded.remove(player.getUUID()) == null) {
            return;
        }
        surfaced.put(player.getUUID(), player.level().getGameTime());
        PhaseState.setServer(player.getUUID(), false);
        player.removeEffect(MobEffects.INVISIBILITY);
        player.setInvulnerable(false);
        broadcastHidden(player, false);

        // Runs after the phase flag is cleared, so a player who ends inside a wall is moved out.
        TeleportUtil.ejectFromWall(player);

        phaseFx(player);

        if (message != null) {
            player.displayClientMessage(Component.translatable(message), true);
        }
        PowerService.sync(player);
    }

    public boolean leftShadowRecently(ServerPlayer player) {
        Long at = surfaced.get(player.getUUID());
        // The window is inclusive: exactly 100 ticks after surfacing still counts.
        return at != null && player.level().getGameTime() - at <= AMBUSH_TICKS;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Unlike surface, this records no timestamp, does no wall eject, plays no effects and
        // sends no sync.
        if (melded.remove(player.getUUID()) != null) {
            PhaseState.setServer(player.getUUID(), false);
            player.removeEffect(MobEffects.INVISIBILITY);
            player.setInvulnerable(false);
            broadcastHidden(player, false);
        }

        super.clearPlayer(player);
    }

    private static boolean lit(ServerPlayer player) {
        // Light 7 or lower counts as dark enough; 8 and up blocks or breaks the meld.
        return ShadowDark.lightAt(player) >= 8;
    }
}
