package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.InteractionResult, the host's type of that name: success (with an optional new held item), fail or pass. */
public class InteractionResult {
    public static final Success SUCCESS = new Success(null), CONSUME = new Success(null);
    public static final InteractionResult FAIL = new InteractionResult(), PASS = new InteractionResult();
    /** A block's useItemOn that did nothing with the stack: the block's empty-hand use runs next (main hand). */
    public static final InteractionResult TRY_WITH_EMPTY_HAND = new InteractionResult();

    /** A result that acted; may carry the stack the hand holds afterwards. */
    public static final class Success extends InteractionResult {
        private final ItemStack heldItem;

        private Success(ItemStack heldItem) { this.heldItem = heldItem; }

        public Success heldItemTransformedTo(ItemStack stack) { return new Success(stack); }
        public ItemStack heldItemTransformedTo() { return heldItem; }
    }
}
