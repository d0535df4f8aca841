package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Stand-in for net.minecraft.server.level.ServerPlayerGameMode, the host's per-player game mode and block breaking. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;
    private BlockPos destroyPos;
    private float destroyProgress;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }
    public boolean changeGameModeForPlayer(GameType type) { boolean changed = type != gameType; gameType = type; return changed; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    /**
     * A left click on a block: LeftClickBlock (cancelling stops it); in creative the block breaks at once, else its breaking
     * starts with this tick's progress. Returns whether breaking goes on.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        destroyPos = null;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, player.level(), InteractionHand.MAIN_HAND, player.getMainHandItem(), pos, face)).isCanceled()) return false;
        if (isCreative()) {
            destroyBlock(pos);
            return false;
        }
        destroyPos = pos;
        destroyProgress = 0;
        return continueDestroyBlock();
    }

    /**
     * One more tick of breaking while the key is held: the player's destroy speed (after BreakSpeed) over the block's hardness,
     * a thirtieth of it a tick; the block breaks once the progress reaches 1. Returns whether breaking goes on.
     */
    public boolean continueDestroyBlock() {
        if (destroyPos == null) return false;
        BlockState state = player.level().getBlockState(destroyPos);
        float hardness = state.getDestroySpeed(player.level(), destroyPos), speed = player.getDestroySpeed(state, destroyPos);
        if (state.isAir() || hardness < 0 || speed < 0) return abortDestroyBlock();
        destroyProgress += hardness == 0 ? 1 : speed / hardness / 30f;
        if (destroyProgress < 1) return true;
        destroyBlock(destroyPos);
        return abortDestroyBlock();
    }

    public boolean abortDestroyBlock() {
        destroyPos = null;
        return false;
    }

    /** Breaks the block as the player: BlockEvent.BreakEvent (cancelling keeps it), the block removed, its drops in survival. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.blockActionRestricted(level, pos, gameType)) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        if (!level.removeBlock(pos, false)) return false;
        if (!isCreative()) Block.dropResources(state, level, pos, level.getBlockEntity(pos), player, player.getMainHandItem());
        return true;
    }
}
