/*
 * Block settings and states imitate the game's only as far as the mod needs, and several state
 * queries below give fixed answers instead of asking the block.
 */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for net.minecraft.world.level.block.state.BlockBehaviour, the host's class of that name: block settings and the state base. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** The block's use hooks, as the game declares them here; the mod's blocks override them. */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }

    /** Lets the level run a placement hook the mod overrides as protected. */
    public static void placed(BlockState state, Level level, BlockPos pos, BlockState old) { state.getBlock().onPlace(state, level, pos, old, false); }

    /** The settings a block is built from. */
    public static class Properties {
        float destroyTime, explosionResistance, friction = 0.6f;
        boolean requiresTool, hasCollision = true, canOcclude = true, air;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        FluidState fluid = FluidState.EMPTY;

        public static Properties of() { return new Properties(); }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties requiresCorrectToolForDrops() { requiresTool = true; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties air() { air = true; return noCollision(); }
        public Properties liquid(FluidState fluid) { this.fluid = fluid; return noCollision(); }
    }

    /** A block plus its property values; every query reads the block's settings. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Map.copyOf(values);
        }

        private Properties props() { return ((BlockBehaviour) owner).properties; }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        /**
         * Always false here, while the game checks the block against the tag's members.
         */
        public boolean is(TagKey<Block> tag) { return false; }
        public boolean isAir() { return props().air; }
        public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
        public Map<Property<?>, Comparable<?>> getValues() { return values; }

        public <T extends Comparable<T>> T getValue(Property<T> p) {
            Object v = values.get(p);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
            @SuppressWarnings("unchecked") T t = (T) v;
            return t;
        }

        /**
         * Builds a fresh state and even adds a property the block lacks, while the game returns a
         * shared, pre-built state and throws for an unknown property.
         */
        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
            Map<Property<?>, Comparable<?>> m = new HashMap<>(values);
            m.put(p, value);
            return new BlockState(owner, m);
        }

        public FluidState getFluidState() { return props().fluid; }
        public SoundType getSoundType() { return props().soundType; }
        public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) { return getSoundType(); }
        /**
         * Every non-air block maps as stone here, while the game takes the colour from the block's
         * settings.
         */
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return isAir() ? MapColor.NONE : MapColor.STONE; }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().destroyTime; }
        public float getExplosionResistance() { return props().explosionResistance; }
        public boolean canOcclude() { return props().canOcclude; }
        public int getLightEmission() { return props().lightEmission.applyAsInt((BlockState) this); }
        /** The block's slipperiness (Block.getFriction): 0.6, ice more. */
        public float getFriction() { return props().friction; }
        public RenderShape getRenderShape() { return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
        public boolean hasBlockEntity() { return false; }
        public boolean isSignalSource() { return false; }
        public boolean hasAnalogOutputSignal() { return false; }
        /**
         * Gives only a full cube or nothing, while the game asks the block for its own collision
         * shape.
         */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return props().hasCollision ? Shapes.block() : Shapes.empty(); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(level, pos); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return props().hasCollision; }
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return props().hasCollision && props().canOcclude; }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return props().hasCollision; }
        public boolean canSurvive(BlockGetter level, BlockPos pos) { return true; }
        public boolean addRunningEffects(Level level, BlockPos pos, Entity entity) { return false; }

        /** A player uses the held stack on this block (the block's useItemOn), or the empty hand (useWithoutItem). */
        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return ((BlockBehaviour) owner).useItemOn(stack, (BlockState) this, level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return ((BlockBehaviour) owner).useWithoutItem((BlockState) this, level, hit.getBlockPos(), player, hit);
        }

        /**
         * States compare by owner and values because setValue makes new objects, while the game's
         * states are shared, so identity is enough there.
         */
        @Override public boolean equals(Object o) { return o instanceof BlockStateBase s && s.owner == owner && s.values.equals(values); }
        @Override public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }
        @Override public String toString() { return "Block{" + owner + "}" + (values.isEmpty() ? "" : values); }
    }
}
