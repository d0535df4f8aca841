/*
 * Computes the Shadow Blade tier and fires the slash bolt. The tier starts from darkness and is
 * then capped by mastery level. shoot uses that tier to index the per-tier damage, radius and
 * pierce tables, then launches a crescent bolt with no gravity. ShadowPower uses the same tier for
 * the blade's melee bonus and its stored stage.
 */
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

/**
 * The tier-locked Shadow Blade swing — a darkness-charged crescent bolt fired
 * along your aim.
 *
 * Tier (1–4) comes from your darkness, CAPPED by mastery so dark conditions
 * charge it but never substitute for mastery.
 */
public final class ShadowSlash {

    /**
     * Indexed by tier, with index 0 unused. Tier 1 needs no mastery, and levels 4, 8 and 12 unlock
     * tiers 2, 3 and 4.
     */
    private static final int[] TIER_UNLOCK = {0, 0, 4, 8, 12};
    private static final float[] TIER_DAMAGE = {0f, 4.0f, 6.5f, 9.0f, 13.0f};
    /** Bolt radius by tier — the sweep thickens as it earns. */
    private static final double[] TIER_RADIUS = {0.0, 0.5, 0.8, 1.2, 1.8};
    /** Pierce value of the bolt at each tier. */
    private static final int[] TIER_PIERCE = {0, 1, 2, 3, 5};
    private static final float VELOCITY = 2.3f;
    /** Spawn just ahead of the cast origin so the crescent reads as a slash, not a shot from your face. */
    private static final double SPAWN_AHEAD = 0.3;

    private ShadowSlash() {
    }

    /** Highest slash tier this mastery level has earned (1–4). */
    public static int masteryCap(PowerData data) {
        int level = data.masteryLevel();
        int tier = 1;
        // Example: mastery level 9 passes the checks for tiers 2 and 3 but not 4, giving 3. Level
        // 3 passes none and stays at 1.
        for (int t = 2; t <= 4; t++) {
            if (level >= TIER_UNLOCK[t]) {
                tier = t;
            }
        }
        return tier;
    }

    /** Current darkness tier, capped by mastery. */
    public static int tier(ServerPlayer player) {
        // Example: a darkness of 0.5 gives 1 + round(1.5) = 3. The min with the mastery cap then
        // makes that 2 for a player at level 5.
        int fromDark = 1 + Math.round(ShadowDark.darkness(player) * 3f);
        return Math.min(fromDark, masteryCap(PowerService.data(player)));
    }

    /** Fire the slash along the player's aim, without gravity. */
    public static void shoot(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int tier = tier(player);

        Vec3 eye = AimUtil.castOrigin(player);
        Vec3 dir = AimUtil.throwDirection(player, eye, 64.0);
        ShadowBolt slash = new ShadowBolt(AwakenedEntities.SHADOW_BOLT.get(), player, level);
        Vec3 spawn = eye.add(dir.scale(SPAWN_AHEAD));
        slash.setPos(spawn.x, spawn.y, spawn.z);
        // At tier 3 this is 9.0 damage before mastery scaling, a radius of 1.2 and a pierce of 3.
        slash.configure(MasteryScaling.scaledDamage(TIER_DAMAGE[tier], player, "ShadowBladeAbility"), 0, 0,
                TIER_RADIUS[tier]);
        slash.setPierce(TIER_PIERCE[tier]);
        slash.setCrescent(true);
        slash.setMaxLife(40);
        slash.setNoGravity(true);
        slash.shoot(dir.x, dir.y, dir.z, VELOCITY, 0f);
        level.addFreshEntity(slash);
        ShadowFx.slashLaunch(level, eye);

        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "shadow_slash");
    }

}
