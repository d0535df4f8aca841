/*
 * Handles right-clicks on the tank. An adamantium ingot adds one charge on the server. Any other
 * click sends the player a payload that opens the deck screen with the tank's fill fraction, the
 * player's coating and whether an infusion could start. A server-only ticker drives the block
 * entity. begin is the server side of the deck's button: it re-runs ready against the live tank
 * and player data, since the screen's flag may be out of date, then hands the player to the tank's
 * start.
 */
package com.fensaro.awakened.content.block;

import com.fensaro.awakened.content.AwakenedBlockEntities;
import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.regenerator.AdamantiumBonding;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.OpenInfusionScreenPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Infusion Tank. Adamantium ingots used on it charge it; any other right-click opens the
 * infusion deck. A regenerator with a full tank and an unfinished coating can begin an
 * infusion from the deck, which bonds one more layer of adamantium.
 */
public final class InfusionTankBlock extends Block implements EntityBlock {

    /**
     * Compared against PowerData.powerId, so ready only counts a player whose power id equals this
     * exact string.
     */
    private static final String REGENERATOR = "regenerator";

    public InfusionTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InfusionTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is given on the client or for any other block-entity type. serverTick
        // therefore only runs in a ServerLevel, which the cast relies on.
        return level.isClientSide() || type != AwakenedBlockEntities.INFUSION_TANK.get() ? null
                : (l, pos, s, tank) -> ((InfusionTankBlockEntity) tank).serverTick((ServerLevel) l);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Any other item returns TRY_WITH_EMPTY_HAND, so the click falls through to useWithoutItem
        // and still opens the deck.
        if (!stack.is(AwakenedItems.ADAMANTIUM_INGOT.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // On the client this returns SUCCESS at once; the charge, the ingot cost and the message
        // all happen only on the server.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof InfusionTankBlockEntity tank) {
            if (tank.addCharge()) {
                // The ingot is spent only when addCharge returned true, and never for a player in
                // creative build mode.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                Fx.sound(server, Vec3.atCenterOf(pos), SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 1.4f);
            }
            // Sent whether or not the charge rose, showing the current charge out of CAPACITY in
            // the action bar.
            player.displayClientMessage(Component.translatable("awakened.infusion.charged",
                    tank.charge(), InfusionTankBlockEntity.CAPACITY), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof InfusionTankBlockEntity tank) {
            // The charge goes out as a fraction of CAPACITY; for example, a charge of 4 against a
            // capacity of 8 is sent as 0.5.
            PacketDistributor.sendToPlayer(sp, new OpenInfusionScreenPayload(pos,
                    tank.charge() / (float) InfusionTankBlockEntity.CAPACITY,
                    AdamantiumBonding.coating(PowerService.data(sp)), ready(sp, tank)));
        }
        return InteractionResult.SUCCESS;
    }

    /** Full tank, free, and a regenerator with a layer still to gain. */
    private static boolean ready(ServerPlayer player, InfusionTankBlockEntity tank) {
        PowerData data = PowerService.data(player);
        return tank.charge() >= InfusionTankBlockEntity.CAPACITY && !tank.busy()
                && REGENERATOR.equals(data.powerId()) && !AdamantiumBonding.isMaxed(data);
    }

    /** The deck's Begin button; everything the screen showed is checked again here. */
    public static void begin(ServerPlayer player, BlockPos pos) {
        // A null player, or one more than 8 blocks from the block's centre (64 is 8 squared), is
        // ignored.
        if (player == null || player.position().distanceToSqr(Vec3.atCenterOf(pos)) > 64) return;
        // The block entity is looked up again, so a tank that is gone or replaced fails the
        // instanceof and nothing starts.
        if (player.level().getBlockEntity(pos) instanceof InfusionTankBlockEntity tank && ready(player, tank)) {
            tank.start(player);
        }
    }
}
