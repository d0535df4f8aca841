package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SpongeBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.WetSpongeBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * What an excavation job may touch, and helpers for two-block halves.
 */
final class TerrainSafety {
	private TerrainSafety() {}

	/**
	 * Blocks an excavation job may take at all: no air, block entities or fluids, nothing outside
	 * the build height or world border, nothing unbreakable or boss-immune, no portals, POI blocks,
	 * game-master blocks or blocks with redstone or other side effects.
	 */
	static boolean canTake(ServerLevel level, BlockPos pos, BlockState state) {
		// Fluid states include waterlogged blocks, which are refused just like plain fluids.
		if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty() || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
			return false;
		}
		// A negative destroy speed means no tool can break the block.
		if (state.getDestroySpeed(level, pos) < 0) return false; // bedrock family
		if (state.is(BlockTags.PORTALS) || state.is(BlockTags.WITHER_IMMUNE) || state.is(BlockTags.DRAGON_IMMUNE)) {
			return false;
		}
		if (PoiTypes.forState(state).isPresent()) return false; // villagers claim this block
		Block block = state.getBlock();
		return !(block instanceof GameMasterBlock) && !hasSideEffects(state, block);
	}

	private static boolean hasSideEffects(BlockState state, Block block) {
		// Signal sources, blocks a comparator can read, and blocks whose removal or placement acts
		// on their neighbors are refused, because a restore would place them again.
		return state.isSignalSource()
				|| state.hasAnalogOutputSignal()
				|| block instanceof BaseRailBlock
				|| block instanceof RedStoneWireBlock
				|| block instanceof DiodeBlock
				|| block instanceof ObserverBlock
				|| block instanceof PistonBaseBlock
				|| block instanceof PistonHeadBlock
				|| block instanceof TntBlock
				|| block instanceof CarvedPumpkinBlock
				|| block instanceof SpongeBlock
				|| block instanceof WetSpongeBlock
				|| block instanceof ScaffoldingBlock
				|| block instanceof TripWireBlock
				|| block instanceof BaseFireBlock;
	}

	/** Whether the state is one half of a two-block pair. */
	static boolean isDouble(BlockState state) {
		// Covers every state that has the lower/upper half property, such as doors and tall
		// plants.
		return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
	}

	/** Half directly above or below {@code pos}, decided by the state — never the surroundings. */
	static BlockPos partner(BlockPos pos, BlockState state) {
		// getValue throws if the property is missing, so call this only when isDouble(state)
		// holds.
		return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
	}

	/** Whether {@code other} is the opposite half of the same block as {@code half}. */
	static boolean isPartner(BlockState half, BlockState other) {
		// isDouble(other) is checked before other.getValue so that the read cannot throw. The half
		// argument must itself be double.
		return other.is(half.getBlock()) && isDouble(other) && other.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
				!= half.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
	}
}
