package com.fensaro.awakened.content.ruin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The one place a hand gets lit. A pulse's fade only ever touches the glow it wrote itself, so a
 * newer glow is never undone by an older fade.
 */
public final class RuinArm {

    private RuinArm() {}

    public static RuinHand of(Entity entity) {
        return entity.getData(RuinAttachments.HAND);
    }

    /** Set the glow outright, to ride until something else replaces or clears it. */
    public static void set(ServerPlayer player, float alpha) {
        apply(player, RuinHand.of(alpha));
    }

    /** Clear it, unconditionally. */
    public static void off(ServerPlayer player) {
        apply(player, RuinHand.NONE);
    }

    /**
     * Light the arm and fade it out over {@code fadeTicks}, after {@code holdTicks} at full
     * brightness. If anything else has since changed the glow, this pulse yields to it
     * instead of undoing it.
     */
    public static void pulse(ServerPlayer player, float alpha, int holdTicks, int fadeTicks) {
        RuinHand peak = RuinHand.of(alpha);
        apply(player, peak);
        ServerLevel level = player.level();
        // At least one fade tick, so the division below never divides by zero.
        int fade = Math.max(1, fadeTicks);
        // Carried from tick to tick: the check has to compare against what this pulse last wrote.
        RuinHand[] mine = {peak};
        RuinFxClock.every(level, holdTicks + fade, t -> {
            // Any glow that differs from this pulse's last write means something else took over,
            // and this pulse stops touching it.
            if (t <= holdTicks || player.isRemoved() || !of(player).equals(mine[0])) {
                return;
            }
            // Fades linearly after the hold: alpha 1, hold 5, fade 10 gives 0.5 at t = 10 and 0 at
            // t = 15.
            RuinHand next = RuinHand.of(alpha * (1f - (float) (t - holdTicks) / fade));
            mine[0] = next;
            apply(player, next);
        });
    }

    private static void apply(ServerPlayer player, RuinHand hand) {
        // Writing only on change keeps an unchanged glow from being set again.
        if (!of(player).equals(hand)) {
            player.setData(RuinAttachments.HAND, hand);
        }
    }
}
