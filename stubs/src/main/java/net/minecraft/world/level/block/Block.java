package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.world.level.block.Block, the host's class of that name: settings plus a default state. */
public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> IDS = new ArrayList<>();
    private BlockState defaultState = new BlockState(this, Map.of());

    public Block(BlockBehaviour.Properties properties) { super(properties); }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    @Override public Item asItem() { return Item.BY_BLOCK.get(this); }

    public static synchronized int getId(BlockState state) {
        int i = IDS.indexOf(state);
        if (i < 0) { IDS.add(state); i = IDS.size() - 1; }
        return i;
    }

    public static synchronized BlockState stateById(int id) { return id >= 0 && id < IDS.size() ? IDS.get(id) : Blocks.AIR.defaultBlockState(); }

    /** The block's loot, plainly: its own item (its block item, or the item of the same id) pops out at the block's centre. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        Item item = state.getBlock().asItem();
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (item == null && id != null) item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR || level.isClientSide()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item)));
    }
}
