package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Stand-in for net.minecraft.world.level.block.FurnaceBlock, the host's class of that name: its furnace block entity ticks on the server; using it opens the furnace menu. */
public class FurnaceBlock extends Block implements EntityBlock {
    public FurnaceBlock(Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ignores the type argument and casts any block entity to a furnace; the game checks the
        // type first.
        return level.isClientSide() ? null : (l, pos, s, furnace) -> FurnaceBlockEntity.serverTick((ServerLevel) l, (FurnaceBlockEntity) furnace);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FurnaceBlockEntity furnace)
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new FurnaceMenu(id, inv, furnace.items), Component.translatableWithFallback("container.furnace", "Furnace")));
        return InteractionResult.SUCCESS;
    }
}
