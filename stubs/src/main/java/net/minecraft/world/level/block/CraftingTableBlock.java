package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Stand-in for net.minecraft.world.level.block.CraftingTableBlock, the host's class of that name: using it opens a crafting menu (on the server). */
public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) { super(properties); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Unlike the game, the menu is not bound to the table's position, and no stat is counted.
        if (!level.isClientSide()) player.openMenu(new SimpleMenuProvider((id, inv, p) -> new CraftingMenu(id, inv), Component.translatableWithFallback("container.crafting", "Crafting")));
        return InteractionResult.SUCCESS;
    }
}
