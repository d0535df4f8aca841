package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.SpiderVisual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side writer for the player's {@link AwakenedAttachments#SPIDER_VISUAL} record. The
 * spider systems call these when a flag/anchor changes — gliding, diving, hanging, swinging,
 * zipping, gauntlets. The attachment is only written when the value actually changes, so callers
 * can assert state freely.
 */
public final class SpiderVisualState {

    private SpiderVisualState() {}

    /** The player's current spider visual. */
    public static SpiderVisual get(Player player) {
        return player.getData(AwakenedAttachments.SPIDER_VISUAL);
    }

    private static void apply(ServerPlayer player, SpiderVisual next) {
        if (!get(player).equals(next)) {
            player.setData(AwakenedAttachments.SPIDER_VISUAL, next);
        }
    }

    public static void setGauntlets(ServerPlayer player, boolean gauntlets) {
        apply(player, get(player).withGauntlets(gauntlets));
    }

    public static void setGliding(ServerPlayer player, boolean gliding) {
        apply(player, get(player).withGliding(gliding));
    }

    public static void setDiving(ServerPlayer player, boolean diving) {
        apply(player, get(player).withDiving(diving));
    }

    /** A swing/hang tether (mode 1) — the player dangles/swings on a line to {@code anchor}. */
    public static void setSwing(ServerPlayer player, boolean hanging, boolean leftArm, Vec3 anchor) {
        apply(player, get(player).withTether(1, hanging, leftArm,
                anchor.x, anchor.y, anchor.z));
    }

    public static void setHanging(ServerPlayer player, boolean hanging) {
        apply(player, get(player).withHanging(hanging));
    }

    /** A zip tether (mode 2) — riding a line attached to {@code anchor}. */
    public static void setZip(ServerPlayer player, boolean leftArm, Vec3 anchor) {
        apply(player, get(player).withTether(2, false, leftArm,
                anchor.x, anchor.y, anchor.z));
    }

    /** End a tether (mode 0). */
    public static void clearTether(ServerPlayer player) {
        apply(player, get(player).withTether(0, false, false, 0, 0, 0));
    }

    /** Reset to neutral (all flags clear). */
    public static void clearAll(ServerPlayer player) {
        apply(player, SpiderVisual.NONE);
    }
}
