package com.fensaro.awakened.content.entity.boss;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Shared boss defenses: clearing the blocks a boss is boxed in by, and knocking a raised
 * shield out of a player's hands.
 */
public final class BossDefenses {

    private BossDefenses() {
    }

    /**
     * Per-boss defense tuning.
     *
     * @param range            how far (blocks) the boss keeps track of its target
     * @param damageCap        the most one hit may deal
     * @param breakHardness    the hardest block (destroy speed) a block-break pass clears
     * @param hiddenGraceTicks how long the target may stay hidden before the boss reacts
     */
    public record Profile(double range, float damageCap, double breakHardness, int hiddenGraceTicks) {
    }

    /**
     * One block-breaking pass: breaks every block inside the boss's box, grown by one block
     * sideways and above, that is no harder than its profile allows. Unbreakable and
     * boss-immune blocks stay, and so does everything when mob griefing is off.
     */
    public static void blockBreakTick(ServerLevel level, AwakenedBossEntity boss) {
        if (!EventHooks.canEntityGrief(level, boss)) {
            return;
        }
        double hardness = boss.defenseProfile().breakHardness();
        // The floor stays: the box starts at the boss's feet.
        AABB box = boss.getBoundingBox().inflate(1.0, 0, 1.0).expandTowards(0, 1.0, 0);
        boolean broke = false;
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, boss.onGround() ? Math.ceil(box.minY) : box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            float speed = state.getDestroySpeed(level, pos);
            if (speed < 0 || speed > hardness || state.is(BlockTags.WITHER_IMMUNE)) {
                continue;
            }
            broke |= level.destroyBlock(pos, true, boss);
        }
        if (broke) {
            Fx.shake(level, boss.position(), 12.0, 0.2f, 0, 8);
        }
    }

    /** Drops the player's raised shield and puts shields on cooldown for {@code ticks}. */
    public static void disableShield(ServerLevel level, Player player, int ticks) {
        if (!player.isBlocking()) {
            return;
        }
        ItemStack shield = player.getUseItem();
        player.getCooldowns().addCooldown(shield, ticks);
        player.stopUsingItem();
        Fx.sound(level, player.position(), SoundEvents.SHIELD_BREAK.value(), SoundSource.PLAYERS, 1.0f, 0.8f);
    }
}
