package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.content.graviton.GravitySupport;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Passive drop magnet: loose items and XP orbs within reach drift to the player, found
 * through {@code GravitySupport}.
 *
 * <p>Ownership is respected with a grace window: an item owned by another player is
 * off-limits until it has existed for {@link #OWNER_GRACE_TICKS} ticks. The owner can
 * always pull their own back early.
 */
public final class MagnetPull {

    /** Player-facing toggle for the passive. */
    public static final PassiveToggle TOGGLE = new PassiveToggle("kinetic_magnet",
            "awakened.screen.setting_kinetic_magnet",
            "awakened.screen.setting_kinetic_magnet_desc", true);

    /** Pickup reach. */
    private static final double RADIUS = 5.0;
    /** Pull speed - a modest drift. */
    private static final double PULL_STRENGTH = 0.35;
    /** Inside this, an item is granted pickup immediately. */
    private static final double GRAB_DISTANCE = 2.0;
    /** Item age before an item owned by another player becomes fair game. */
    private static final int OWNER_GRACE_TICKS = 100;

    private MagnetPull() {}

    static void tick(ServerPlayer player, PowerData data) {
        // A disabled toggle or a spectator pulls nothing.
        if (!TOGGLE.enabled(data) || player.isSpectator()) return;

        // mid-body, not feet
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // The search is centred on mid-body with a radius of 5 blocks.
        for (Entity loose : GravitySupport.looseAround(player.level(), center, RADIUS)) {
            if (loose instanceof ItemEntity item) {
                // The ownership check applies to items only; XP orbs are always pulled.
                if (!free(player, item)) continue;
                // Measured from the player's position rather than the search centre: within 2
                // blocks (squared 4.0), the pickup delay is cleared so the item can be collected
                // at once.
                if (item.distanceToSqr(player) <= GRAB_DISTANCE * GRAB_DISTANCE) item.setNoPickUpDelay();
            } else if (!(loose instanceof ExperienceOrb)) {
                // Any loose entity other than an item or an XP orb is left alone.
                continue;
            }
            GravitySupport.pullEntity(loose, center, PULL_STRENGTH, 0); // no lift
            KineticFx.magnetTick(player.level(), loose);
        }
    }

    /** Only objects the player may take: no player owner, their own, or anyone's once old enough. */
    private static boolean free(ServerPlayer player, ItemEntity item) {
        Entity owner = item.getOwner();
        // An item with no owner or a non-player owner is always free. Another player's item
        // becomes free at age 100, which is 5 seconds at 20 ticks per second.
        return !(owner instanceof Player) || owner == player || item.getAge() >= OWNER_GRACE_TICKS;
    }
}
