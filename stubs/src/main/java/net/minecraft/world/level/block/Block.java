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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

/** Stand-in for net.minecraft.world.level.block.Block, the host's class of that name: settings plus a default state. */
public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> IDS = new ArrayList<>();
    private BlockState defaultState = new BlockState(this, Map.of());

    public Block(BlockBehaviour.Properties properties) { super(properties); }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    @Override public Item asItem() { return Item.BY_BLOCK.get(this); }

    /**
     * Ids are handed out here in order of first query. A state not seen before is appended, where
     * the game's fixed registry gives 0 for an unknown state.
     */
    public static synchronized int getId(BlockState state) {
        int i = IDS.indexOf(state);
        if (i < 0) { IDS.add(state); i = IDS.size() - 1; }
        return i;
    }

    public static synchronized BlockState stateById(int id) { return id >= 0 && id < IDS.size() ? IDS.get(id) : Blocks.AIR.defaultBlockState(); }

    /** The block's loot: what its loot table (data/<namespace>/loot_table/blocks/<path>.json) gives pops out at the block's centre; without one, nothing. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null || level.isClientSide()) return;
        for (ItemStack stack : LootTable.getRandomItems(Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()), new LootContext(level.random)))
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }
}
