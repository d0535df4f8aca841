package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for net.minecraft.world.level.block.entity.FurnaceBlockEntity, the host's class of that name: the furnace's
 * input (0), fuel (1) and result (2), the fuel's burn time left and the cooking progress.
 */
public class FurnaceBlockEntity extends BlockEntity {
    /** The game's burn times, in ticks. */
    private static final Map<Item, Integer> BURN_TIMES = Map.of(Items.COAL, 1600, Items.CHARCOAL, 1600, Items.OAK_LOG, 300, Items.OAK_PLANKS, 300);
    public final SimpleContainer items = new SimpleContainer(3);
    private int litTime, cookingProgress;

    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.FURNACE, pos, state); }

    public static boolean isFuel(ItemStack stack) { return BURN_TIMES.containsKey(stack.getItem()); }

    /**
     * One tick: the lit fuel burns down. While the input has a smelting recipe whose result fits the result slot, an unlit
     * furnace lights one fuel for its burn time and a lit one cooks: after the recipe's cooking time the input gives its
     * result. Else the progress is lost (lit) or cools two ticks a tick (unlit).
     */
    public static void serverTick(ServerLevel level, FurnaceBlockEntity f) {
        if (f.litTime > 0) f.litTime--;
        ItemStack input = f.items.getItem(0), fuel = f.items.getItem(1), out = f.items.getItem(2);
        SingleRecipeInput in = new SingleRecipeInput(input);
        SmeltingRecipe recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.SMELTING, in, level).map(RecipeHolder::value).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(in, level.registryAccess());
        boolean fits = !result.isEmpty() && (out.isEmpty() || ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize());
        if (fits && f.litTime == 0 && isFuel(fuel)) {
            f.litTime = BURN_TIMES.get(fuel.getItem());
            fuel.shrink(1);
        }
        if (!fits || f.litTime == 0) {
            f.cookingProgress = f.litTime > 0 ? 0 : Math.max(0, f.cookingProgress - 2);
        } else if (++f.cookingProgress >= recipe.cookingTime()) {
            f.cookingProgress = 0;
            input.shrink(1);
            if (out.isEmpty()) f.items.setItem(2, result);
            else out.grow(result.getCount());
        }
    }
}
