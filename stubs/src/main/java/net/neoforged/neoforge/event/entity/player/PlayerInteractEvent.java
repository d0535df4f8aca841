/*
 * Keeps only what each constructor is given; NeoForge's events also report a face and a logical
 * side.
 */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's PlayerInteractEvent: a player clicks a block, an item or an entity with a hand. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final Level level;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, Level level, InteractionHand hand, ItemStack itemStack, BlockPos pos) {
        super(player);
        this.level = level;
        this.hand = hand;
        this.itemStack = itemStack;
        this.pos = pos;
    }

    public Level getLevel() { return level; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return itemStack; }
    public BlockPos getPos() { return pos; }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, Level level, InteractionHand hand, ItemStack stack, Entity target) {
            // The position is null here, where NeoForge gives the target's block position.
            super(player, level, hand, stack, null);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, Level level, InteractionHand hand, ItemStack stack, Entity target, Vec3 localPos) {
            // localPos is ignored, where NeoForge keeps it for getLocalPos.
            super(player, level, hand, stack, null);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public LeftClickBlock(Player player, Level level, InteractionHand hand, ItemStack stack, BlockPos pos, Direction face) {
            super(player, level, hand, stack, pos);
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, Level level, InteractionHand hand, ItemStack stack, BlockPos pos, Direction face) {
            super(player, level, hand, stack, pos);
        }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, Level level, InteractionHand hand, ItemStack stack) {
            // The position is null here, where NeoForge gives the player's block position.
            super(player, level, hand, stack, null);
        }
    }
}
