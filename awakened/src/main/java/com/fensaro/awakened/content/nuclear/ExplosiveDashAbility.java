package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Explosive Dash (Nuclear). A quick propelling burst launching you in the gaze direction, with a
 * small explosion behind you. Flat aims get extra lift. Holding re-fires the dash and drains
 * stamina at a fixed rate; each tap fires one dash.
 */
public final class ExplosiveDashAbility extends Ability {

    private static final int UNLOCK = 3;
    private static final float COST = 6f;
    private static final float REPEAT_COST = 3.5f;       // per re-fired dash while held
    private static final int REPEAT_INTERVAL = 3;        // ticks between held re-fires
    private static final double DASH_SPEED = 1.05;
    private static final double FLAT_LIFT = 0.22;        // added Y to fight gravity on flat aims
    private static final double LOOK_FLAT = 0.3;          // |look.y| below this counts as a flat aim
    private static final double MAX_SPEED = 2.2;

    private final Map<UUID, Boolean> nextLeft = playerState();   // alternates spew hand per dash
    private final Map<UUID, Boolean> holding = activeState();

    public ExplosiveDashAbility() { super("explosive_dash", COST, UNLOCK); }

    @Override
    public boolean activate(ServerPlayer player) {
        // Holding is marked before the first dash, so the tick handler can re-fire while the key
        // is held.
        holding.put(player.getUUID(), Boolean.TRUE);   // one tap = one dash; hold to re-fire
        dash(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!Boolean.TRUE.equals(holding.get(player.getUUID()))) {
            return;
        }
        // Held re-fires come on player ticks divisible by 3, not 3 ticks after the tap.
        if (player.tickCount % REPEAT_INTERVAL != 0) {
            return;
        }
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            // The check comes before the drain. A dry tank ends the hold without dashing and
            // without draining.
            if (data.stamina() < REPEAT_COST) {
                holding.remove(player.getUUID());    // tank dry: stop before the next dash
                return;
            }
            StaminaSystem.drainSustained(data, player.level().getGameTime(), REPEAT_COST);
            PowerService.sync(player);               // keep the HUD readout in step with the held drain
        }
        dash(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        holding.remove(player.getUUID());
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        holding.remove(player.getUUID());
        super.clearPlayer(player);
        nextLeft.remove(player.getUUID());
    }

    /** The dash plays its own per-hand poses instead of an activation animation. */
    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    private void dash(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        // The dash adds to the current motion, so held re-fires build speed until the cap.
        Vec3 vel = player.getDeltaMovement().add(look.scale(DASH_SPEED));
        // Extra rise on a flat aim; looking up or down needs no lift.
        if (Math.abs(look.y) < LOOK_FLAT) {
            vel = vel.add(0, FLAT_LIFT, 0);
        }
        // The cap keeps direction and trims only length. For example, 2.55 blocks per tick is
        // scaled down to 2.2.
        if (vel.length() > MAX_SPEED) {
            vel = vel.normalize().scale(MAX_SPEED);
        }
        player.setDeltaMovement(vel);
        // Marking the player makes the server send the new motion to the client.
        player.hurtMarked = true;
        // Fall distance built up before the dash does not carry into the landing.
        player.resetFallDistance();

        // Alternate the spewing hand every dash, spraying plasma from behind you.
        boolean left = nextLeft.getOrDefault(player.getUUID(), Boolean.FALSE);
        nextLeft.put(player.getUUID(), !left);
        Vec3 behind = AimUtil.handPosition(player, left).subtract(look.scale(0.4));
        NuclearFx.boom(level, behind, 1.3, NuclearFx.Kind.DASH);
        // The clip matches the hand used for this dash.
        PowerService.playAnimation(player, left ? "explosive_dash_left" : "explosive_dash_right");
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7f, 1.5f);
    }
}
