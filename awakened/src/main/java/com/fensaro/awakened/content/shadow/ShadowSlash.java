package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Shadow Slash — the Shadow Blade's projectile: a dark crescent fired toward the aimed point.
 *  Its tier follows the darkness around you, capped by your mastery, so the blade only
 *  reaches its full power over levels. */
public final class ShadowSlash {

    /** Mastery level each max tier unlocks at (index = tier). T1 always, T2+ gated. */
    private static final int[] TIER_UNLOCK = {0, 0, 4, 8, 12};

    /** Per-tier slash damage. */
    private static final float[] TIER_DAMAGE = {0, 4.0F, 6.5F, 9.0F, 13.0F};
    /** Per-tier slash width. */
    private static final double[] TIER_RADIUS = {0, 0.5, 0.8, 1.2, 1.8};
    /** Per-tier pierce: the bigger tiers carve through several enemies in a line. */
    private static final int[] TIER_PIERCE = {0, 1, 2, 3, 5};

    private static final float VELOCITY = 2.3F;

    private ShadowSlash() {}

    /** The highest tier this power's mastery has reached. */
    public static int masteryCap(PowerData data) {
        // Takes the highest tier whose unlock is reached. Mastery 9 gives 3; anything below 4
        // gives 1.
        int level = data.masteryLevel();
        int cap = 1;
        for (int tier = 2; tier <= 4; tier++)
            if (level >= TIER_UNLOCK[tier]) cap = tier;
        return cap;
    }

    /** Current release tier: darkness-driven, capped by mastery. In full light the blade is
     *  Tier 1 regardless of level; in the dark it climbs to whatever you've unlocked. */
    public static int tier(ServerPlayer player) {
        // With darkness in 0..1 this gives 1..4, the index range of the tier arrays. For example,
        // 0.4 gives 1 + round(1.2) = 2, and 0.5 gives 1 + round(1.5) = 3.
        int fromDark = 1 + Math.round(ShadowDark.darkness(player) * 3F);
        return Math.min(fromDark, masteryCap(PowerService.data(player)));
    }

    public static void shoot(ServerPlayer player) {
        ServerLevel level = player.level();
        int tier = tier(player);
        Vec3 hand = AimUtil.handPosition(player);
        // Aims from the hand to the picked point up to 64 blocks away, so the slash converges on
        // the crosshair.
        Vec3 dir = player.pick(64.0, 1.0F, false).getLocation().subtract(hand);

        ShadowBolt slash = new ShadowBolt(AwakenedEntities.SHADOW_BOLT.get(), player, level);
        slash.setPos(hand.x, hand.y, hand.z);
        slash.configure(
                MasteryScaling.scaledDamage(TIER_DAMAGE[tier], player, "ShadowBladeAbility"),
                0, 0, TIER_RADIUS[tier]);
        slash.setPierce(TIER_PIERCE[tier]);
        slash.setCrescent(true);
        // The slash expires after 40 ticks.
        slash.setMaxLife(40);
        slash.shoot(dir.x, dir.y, dir.z, VELOCITY, 0.5F);
        level.addFreshEntity(slash);

        ShadowFx.slashLaunch(level, hand);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "shadow_slash");
    }
}
