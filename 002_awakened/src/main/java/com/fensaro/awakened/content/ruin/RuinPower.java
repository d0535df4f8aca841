/*
 * Builds the Ruin power from its five abilities, gives its theme colour and signature slot, and
 * hands the awaken, suppression and state-clear hooks to Ruin helpers.
 */
package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ruin: the power holding the five Ruin abilities.
 */
public final class RuinPower extends Power {
    public static final String ID = "ruin";

    public RuinPower() {
        // The list keeps a fixed order, with grip first.
        super(ID, List.of(
                new RuinGripAbility(), new RuinSpreadAbility(), new RuinRushAbility(),
                new RuinBreachAbility(), new RuinCollapseAbility()));
    }

    @Override
    public int themeColor() {
        // The leading FF byte is the alpha, so the colour is fully opaque.
        return 0xFF9A958F;
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        RuinCues.awaken(player);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        // Drop every rot stack this player has placed.
        RuinStacks.clearAllBy(player.getUUID());
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        // Runs after this power's ability state is cleared.
        RuinArm.off(player);
    }
}
