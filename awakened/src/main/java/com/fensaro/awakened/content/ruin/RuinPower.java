/*
 * Defines the Ruin power by listing its five abilities in slot order, with the grip first so that
 * signatureSlot 0 points at it. The remaining overrides hook lifecycle events: awakening plays
 * RuinCues, suppression clears only this caster's Ruin Stacks, and clearing ability state calls
 * RuinArm.off.
 */
package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ruin: a control-and-decay power built around Ruin Stacks.
 *
 * <p>Signature slot 0: the grip, which holds its target while the ruin builds in it.</p>
 */
public final class RuinPower extends Power {

    public static final String ID = "ruin";

    public RuinPower() {
        // List order sets each ability's slot; moving RuinGripAbility away from the front would
        // leave signatureSlot pointing at a different ability.
        super(ID, List.of(
                new RuinGripAbility(),
                new RuinSpreadAbility(),
                new RuinRushAbility(),
                new RuinBreachAbility(),
                new RuinCollapseAbility()));
    }

    @Override
    public int themeColor() {
        return 0xFF9A958F;
    }

    @Override
    public List<String> extraBalanceKeys() {
        return List.of("RuinDecay");
    }

    @Override
    public int signatureSlot() {
        return 0; // the grip
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        RuinCues.awaken(player);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        // Only this caster's Ruin Stacks, not everyone's.
        RuinStacks.clearAllBy(player.getUUID());
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        RuinArm.off(player);
    }
}
