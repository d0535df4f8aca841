package com.fensaro.awakened.core.terrain;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Whether the acting player may take a block. A null actor allows every position. Answers are
 * cached per column, so one denied column does not stop its neighbors.
 */
final class TerrainProtection {
	@Nullable
	private final ServerPlayer actor;
	private final ServerLevel level;
	/**
	 * Column key mapped to a cached answer. Denials are cached too.
	 */
	private final Long2BooleanOpenHashMap columns = new Long2BooleanOpenHashMap();

	TerrainProtection(ServerLevel level, @Nullable ServerPlayer actor) {
		this.level = level;
		this.actor = actor;
	}

	boolean allows(BlockPos top, BlockState state) {
		if (actor == null) return true;
		long key = TerrainColumns.key(top);
		// A cached denial stops every later block in the column without posting another event.
		if (columns.containsKey(key)) return columns.get(key);
		boolean allowed;
		// Interaction rules are checked before the air shortcut, so a denied column is denied and
		// cached even when its top is air.
		if (!level.mayInteract(actor, top) || actor.blockActionRestricted(level, top, actor.gameMode.getGameModeForPlayer())) {
			// Denied by interaction rules without posting a break event.
			allowed = false;
		} else if (state.isAir()) {
			// Air is allowed without asking, and the column stays unanswered.
			return true;
		} else {
			// The position is made immutable because the event keeps it and top may be a mutable
			// position.
			Probe probe = new Probe(level, top.immutable(), state, actor);
			NeoForge.EVENT_BUS.post(probe);
			// Any listener that cancels the probe denies the whole column.
			allowed = !probe.isCanceled();
		}
		columns.put(key, allowed);
		return allowed;
	}

	/** A break event posted only to ask whether listeners would cancel the break. */
	static final class Probe extends BlockEvent.BreakEvent {
		Probe(Level level, BlockPos pos, BlockState state, Player breaker) {
			super(level, pos, state, breaker);
		}
	}
}
