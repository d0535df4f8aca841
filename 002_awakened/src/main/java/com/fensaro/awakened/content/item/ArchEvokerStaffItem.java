package com.fensaro.awakened.content.item;

import com.fensaro.awakened.content.entity.archevoker.ArchEvokerMoves;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>The Arch-Evoker's Staff</h2>
 * A right-click conjures a line of evoker fangs from the player toward the aimed point, using
 * {@link ArchEvokerMoves#fangLineToward}. Has a cooldown on the held stack.
 */
public final class ArchEvokerStaffItem extends Item {

    private static final int FANG_COOLDOWN = 55;
    private static final double FANG_RANGE = 22.0;
    private static final int FANG_COUNT = 11;

    public ArchEvokerStaffItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client does nothing and reports SUCCESS. The cooldown check, fangs, cooldown and
        // swing all run on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // A hammer on cooldown reports FAIL, and no fangs are cast.
        if (sp.getCooldowns().isOnCooldown(sp.getItemInHand(hand))) return InteractionResult.FAIL;
        castFangLine(sp);
        // The cooldown is applied after the cast, on the held stack.
        sp.getCooldowns().addCooldown(sp.getItemInHand(hand), FANG_COOLDOWN);
        sp.swing(hand);
        return InteractionResult.SUCCESS;
    }

    /** Fang line from the player toward the aimed position, plus the cast sound. */
    private void castFangLine(ServerPlayer sp) {
        ServerLevel level = Dmg.serverLevel(sp);
        // The aim point is limited to FANG_RANGE, 22 blocks.
        Vec3 aim = AimUtil.aimedPosition(sp, FANG_RANGE);
        ArchEvokerMoves.fangLineToward(level, sp, sp.position(), aim, FANG_COUNT, 1.6, 1.5, 1);
        Fx.sound(level, sp.position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.0f);
    }
}
