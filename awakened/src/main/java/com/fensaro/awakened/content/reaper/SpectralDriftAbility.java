package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.ReaperDriftPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reaper — Spectral Drift: on press, the wielder drifts in a straight line along the view vector
 * for {@link #DRIFT_TICKS} ticks, phased and invulnerable, then reforms.
 *
 * <ul>
 *   <li><b>Phasing</b> is tracked in {@link PhaseState} on the server and announced to the
 *       wielder's client with a {@link ReaperDriftPayload}.</li>
 *   <li><b>The drift is server-driven.</b> {@link Drift} carries the captured aim and the ticks
 *       left; each tick the server sets the wielder's motion along the aim and marks it for
 *       sync.</li>
 *   <li><b>Low-health escape.</b> Activating at or below {@link #LOW_HEALTH} credits survival
 *       mastery.</li>
 * </ul>
 */
public final class SpectralDriftAbility extends Ability {
    private static final float COST = 16f;
    private static final int UNLOCK = 3;

    /** Drift length in ticks. */
    private static final int DRIFT_TICKS = 5; // 0.25s
    /** Total drift distance in blocks. */
    private static final double DISTANCE = 8.0;

    /** At or below this the activation earns survival mastery — fleeing, not repositioning. */
    private static final float LOW_HEALTH = 6f;

    /** Blocks moved per tick of drift. */
    private static final double SPEED = DISTANCE / (double) DRIFT_TICKS;

    /**
     * An entry here means the wielder is currently drifting.
     */
    private final Map<UUID, Drift> drifting = activeState();

    public SpectralDriftAbility() {
        super("spectral_drift", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The aim is captured once; turning during the drift does not steer it.
        Vec3 aim = player.getLookAngle().normalize();
        // No busy check: a new press replaces any running drift and restarts the count.
        drifting.put(player.getUUID(), new Drift(aim));
        PhaseState.setServer(player.getUUID(), true);
        // Stays invulnerable until endPhase(), which every exit path calls.
        player.setInvulnerable(true);
        sendDrift(player, true);

        ServerLevel level = player.level();
        ReaperFx.driftDissolve(level, player.position().add(0, player.getBbHeight() * 0.5, 0));
        // Worked example: this push plus 4 more from serverTick makes 5 steps of 1.6 blocks, 8
        // blocks in all, before collisions.
        step(player, aim); // the first push happens right away

        // Drifting away while nearly dead counts as a survival.
        if (player.getHealth() <= LOW_HEALTH) MasterySystem.award(player, MasteryReason.SURVIVAL);
        return true;
    }

    /**
     * Counts the drift down and keeps pushing the wielder along the captured aim until it ends.
     */
    @Override
    public void serverTick(ServerPlayer player) {
        Drift drift = drifting.get(player.getUUID());
        if (drift == null) return;
        // On the fifth tick after activation the count reaches 0 and the wielder reforms without a
        // push.
        if (--drift.ticks <= 0) {
            reform(player);
            return;
        }
        step(player, drift.aim);
        ReaperFx.driftTrail(player.level(), player.position());
    }

    /** Carry the wielder one slice along the aim vector. */
    private void step(ServerPlayer player, Vec3 aim) {
        // Replaces the velocity instead of adding to it, so earlier momentum and gravity do not
        // build up during the drift.
        player.setDeltaMovement(aim.scale(SPEED));
        player.hurtMarked = true; // synced → your own client renders the server's drift
        // Cleared on every step, so the drift itself adds no fall damage.
        player.resetFallDistance();
    }

    /** Drift spent: end the phase and reform where the wielder stopped. */
    private void reform(ServerPlayer player) {
        // A drift that was already ended elsewhere does nothing here.
        if (drifting.remove(player.getUUID()) == null) return;
        endPhase(player);
        ServerLevel level = player.level();
        ReaperFx.driftReform(level, player.position().add(0, player.getBbHeight() * 0.5, 0));
        PowerService.stopAnimation(player);
        PowerService.sync(player);
    }

    private void endPhase(ServerPlayer player) {
        PhaseState.setServer(player.getUUID(), false);
        player.setInvulnerable(false);
        sendDrift(player, false);
    }

    private static void sendDrift(ServerPlayer player, boolean on) {
        // The payload is skipped when the player has no connection.
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, new ReaperDriftPayload(on));
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        if (drifting.remove(player.getUUID()) != null) {
            endPhase(player);
            PowerService.stopAnimation(player);
        }
        super.clearPlayer(player);
    }

    @Override
    public void onDimensionChange(ServerPlayer player, ServerLevel from) {
        // Ends the phase without the reform effects or a sync.
        if (drifting.remove(player.getUUID()) != null) {
            endPhase(player);
            PowerService.stopAnimation(player);
        }
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "spectral_drift";
    }

    private static final class Drift {
        private final Vec3 aim;
        private int ticks = DRIFT_TICKS;

        private Drift(Vec3 aim) {
            this.aim = aim;
        }
    }
}
