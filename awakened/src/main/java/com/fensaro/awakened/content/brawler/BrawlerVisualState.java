/*
 * Drives each player's rope visual, stored in the BRAWLER_VISUAL data attachment, through phases:
 * extend (1), hold (2), retract (3) and back to BrawlerVisual.IDLE. Each update builds a new
 * BrawlerVisual and writes it only when it differs. tickRetract must be called repeatedly to end
 * phase 3.
 */
package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.BrawlerVisual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class BrawlerVisualState {

    private BrawlerVisualState() {}

    public static BrawlerVisual get(Player player) {
        return player.getData(AwakenedAttachments.BRAWLER_VISUAL);
    }

    /**
     * The write happens only on change, as judged by BrawlerVisual.equals, so repeating the same
     * state leaves the attachment untouched.
     */
    private static void apply(ServerPlayer player, BrawlerVisual next) {
        if (!get(player).equals(next)) player.setData(AwakenedAttachments.BRAWLER_VISUAL, next);
    }

    /**
     * The cast wraps a large long into int. Differences such as now minus since still come out
     * right across that wrap, because the subtraction is also done in int.
     */
    private static int now(ServerPlayer player) {
        return (int) player.level().getGameTime();
    }

    /** The rope extends from the hand toward {@code target}. */
    public static void extend(ServerPlayer player, LivingEntity target) {
        BrawlerVisual prev = get(player);
        // Keeps the original start tick while already extending, so calling this every tick does
        // not restart the animation. Any other phase starts from now.
        int since = prev.phase() == 1 ? prev.since() : now(player);
        apply(player, new BrawlerVisual(1, target.getId(), 0, 0, 0, since));
    }

    public static void hold(ServerPlayer player, LivingEntity target) {
        BrawlerVisual prev = get(player);
        int since = prev.phase() == 2 ? prev.since() : now(player);
        apply(player, new BrawlerVisual(2, target.getId(), 0, 0, 0, since));
    }

    /** The rope snaps back from the target, or clears if the target is gone. */
    public static void retract(ServerPlayer player) {
        BrawlerVisual prev = get(player);
        // Does nothing when BrawlerVisual.attached() reports no target.
        if (!prev.attached()) return;
        Entity target = player.level().getEntity(prev.target());
        // A missing or dead target has no point to snap back from, so the visual goes idle
        // instead.
        if (target == null || !target.isAlive()) {
            clear(player);
            return;
        }
        // The end point is 55% of the bounding-box height above the feet, so a 1.8-block-tall
        // target gives 0.99.
        Vec3 end = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // Phase 3 stores -1 as the target plus a fixed end point. Its since is set to now, which
        // is where tickRetract measures from.
        apply(player, new BrawlerVisual(
                3, -1, end.x, end.y, end.z, now(player)));
    }

    /** Clears the visual once the retract has played out. */
    public static void tickRetract(ServerPlayer player) {
        BrawlerVisual cur = get(player);
        // With REEL_ARM_RETRACT_TICKS at 3, a retract started at tick 100 clears on the first call
        // at tick 103 or later. Other phases are left alone.
        if (cur.phase() == 3
                && now(player) - cur.since() >= BrawlerTuning.REEL_ARM_RETRACT_TICKS) {
            clear(player);
        }
    }

    public static void clear(ServerPlayer player) {
        apply(player, BrawlerVisual.IDLE);
    }
}
