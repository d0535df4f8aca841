/*
 * On server-side use, the tracker goes on cooldown, scans a cube around the player for living
 * monsters that implement AwakenedThreat, and picks the one closest by straight-line distance. It
 * shows that monster's name, rounded distance and eight-way direction in the action bar, with a
 * ping whose pitch rises as the target gets nearer. With no target it shows a gray "none" message
 * and a low deactivate sound. On the client, use does nothing and just returns success.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Fx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Points to the nearest monster that is an {@link AwakenedThreat}, not vanilla monsters. */
public final class TrackerItem extends Item {
    /**
     * The scan box is grown by this much along every axis, so a monster in a corner of the cube
     * can be up to about 443 blocks away; pitch stops changing past 256.
     */
    private static final double SCAN_RADIUS = 256.0;
    /**
     * 30 ticks is 1.5 seconds at the normal 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 30;
    /**
     * Indexed by 45-degree steps of atan2(dz, dx): 0 is +x (east) and 2 is +z (south), so the
     * order runs clockwise as seen from above.
     */
    private static final String[] CARDINALS = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};

    public TrackerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server scans and replies; the client call just reports success.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // The cooldown is set before the scan, so a search that finds nothing still costs the full
        // cooldown.
        sp.getCooldowns().addCooldown(player.getItemInHand(hand), COOLDOWN_TICKS);

        LivingEntity nearest = findNearestThreat(server, sp);
        if (nearest == null) {
            sp.displayClientMessage(Component.translatable("awakened.tracker.none")
                    .withStyle(ChatFormatting.GRAY), true);
            Fx.sound(server, sp.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7f, 0.7f);
            return InteractionResult.SUCCESS;
        }

        // The distance is rounded to whole blocks for the message.
        double dist = Math.sqrt(sp.distanceToSqr(nearest));
        Component dir = Component.translatable(
                "awakened.tracker.dir." + cardinal(nearest.getX() - sp.getX(), nearest.getZ() - sp.getZ()));

        sp.displayClientMessage(Component.translatable("awakened.tracker.found",
                        nearest.getDisplayName(), (int) Math.round(dist), dir)
                .withStyle(ChatFormatting.RED), true);

        // The ping gets chirpier as the target gets closer.
        float pitch = (float) (0.7 + (1.0 - Math.min(1.0, dist / SCAN_RADIUS)) * 0.9);
        // For example, a target 64 blocks away gives a pitch of 0.7 + 0.75 × 0.9 = 1.375. A target
        // at 0 gives 1.6, and one at 256 or more gives 0.7.
        Fx.sound(server, sp.position(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.9f, pitch);
        return InteractionResult.SUCCESS;
    }

    private static LivingEntity findNearestThreat(ServerLevel level, Player player) {
        AABB box = player.getBoundingBox().inflate(SCAN_RADIUS);
        List<Monster> found = level.getEntitiesOfClass(Monster.class, box,
                e -> e instanceof AwakenedThreat && e.isAlive());
        LivingEntity best = null;
        // Starting at MAX_VALUE means the first candidate always wins. On equal distances the one
        // listed earlier is kept.
        double bestSq = Double.MAX_VALUE;
        for (Monster m : found) {
            double sq = player.distanceToSqr(m);
            if (sq < bestSq) {
                bestSq = sq;
                best = m;
            }
        }
        return best;
    }

    /** Eight-way compass bearing from a horizontal offset, as a lang-key suffix. */
    private static String cardinal(double dx, double dz) {
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        // The extra +8 and %8 turn negative steps into valid indexes. For example, dx=1 and dz=-1
        // give -45°, so the step is -1, which maps to 7 ("ne").
        int step = ((int) Math.round(angle / 45.0) % 8 + 8) % 8;
        return CARDINALS[step];
    }
}
