package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.core.Headroom;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.server.level.ServerPlayer;

/**
 * Size Change — shift your physical size one stage along the ladder.
 *
 * <p>Activating grows one stage; the sneak secondary action shrinks one stage and
 * pays {@link #BURST_COST} stamina up front. A shift fails with a message when it
 * would pass the end of the ladder, reach beyond the mastery-unlocked range, or
 * grow without enough {@link Headroom}.
 */
public final class SizeChangeAbility extends Ability {

    public static final float BURST_COST = 3F;

    /** Game-time of the last shift. */
    public static final String K_LAST_SHIFT = "scaler_last_shift";
    /** 1.0 when the last shift was made off the ground. */
    public static final String K_SHIFT_AIR = "scaler_shift_air";
    /** Direction ({@code -1} or {@code +1}) of the last shift. */
    public static final String K_SHIFT_DIR = "scaler_shift_dir";

    public SizeChangeAbility() {
        super("size_change", BURST_COST, 0);
    }

    /** One step up. */
    @Override
    public boolean activate(ServerPlayer player) {
        return shift(player, 1, false);
    }

    @Override
    public boolean usesSneakActivate() {
        return true;
    }

    /** Sneak-use — one step back down, paid from stamina. */
    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        // Only secondary action 3 shrinks; every other action code is ignored.
        if (action != AbilityActionPayload.SNEAK_ACTIVATE) return;
        shift(player, -1, true);
    }

    /** The shift plays no activation animation of its own. */
    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    /**
     * Shift one step in {@code dir}. Blocked shifts (at a bound, locked range, or —
     * when growing — not enough headroom) fail with a message. With
     * {@code selfCharge} the shift pays {@link #BURST_COST} stamina itself.
     */
    private boolean shift(ServerPlayer player, int dir, boolean selfCharge) {
        PowerData data = PowerService.data(player);
        SizeStage from = Scaling.stage(data);
        SizeStage to = from.shifted(dir);
        // shifted clamps at the ends of the ladder, so getting the same stage back means there is
        // no further step in this direction.
        if (to == from) {
            return fail(player, dir > 0 ? "awakened.scaler.at_top" : "awakened.scaler.at_bottom");
        }
        // Checks run in order: end of ladder, unlock range, headroom (growing only), stamina.
        // Stamina is taken only after every other check passes, so a blocked shift costs nothing.
        if (to.unlockDistance() > Scaling.maxUnlockedDistance(data)) {
            return fail(player, "awakened.scaler.locked");
        }
        if (dir > 0 && !Headroom.fits(player, to.scale())) {
            return fail(player, "awakened.scaler.no_room");
        }
        if (selfCharge) {
            if (!StaminaSystem.canAfford(data, BURST_COST)) {
                return fail(player, "awakened.scaler.tired");
            }
            // With infinite stamina the cost is not deducted and no spend time is recorded.
            if (!data.infiniteStamina()) {
                data.setStamina(data.stamina() - BURST_COST);
                data.setLastSpendTime(player.level().getGameTime());
            }
        }
        // This changes only the target stage; Scaling.update eases the actual scale toward it over
        // later updates.
        Scaling.setStage(data, to);
        data.setVar(K_LAST_SHIFT, player.level().getGameTime());
        data.setVar(K_SHIFT_AIR, player.onGround() ? 0F : 1F);
        data.setVar(K_SHIFT_DIR, dir);
        ScalerFx.shift(player, dir > 0, Math.max(from.scale(), to.scale()));
        PowerService.sync(player);
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Scaling.clear(player);
        super.clearPlayer(player);
    }
}
