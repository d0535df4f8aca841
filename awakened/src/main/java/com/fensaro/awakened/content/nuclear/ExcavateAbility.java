package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Excavate (Nuclear). A plasma charge that melts a cavity in the ground at the spot being looked at
 * within reach: a controlled crater big enough to drop into.
 */
public final class ExcavateAbility extends Ability {

    private static final int UNLOCK = 8;
    private static final float COST = 5f;
    private static final double SPHERE_RADIUS = 2.4;
    private static final double REACH = 5.0;
    // While held it's a channelled beam that drills steadily into the terrain under the crosshair
    // until stamina runs out or you let go.
    private static final int DRILL_INTERVAL = 5;         // ticks between drill pulses
    private static final double DRILL_ADVANCE = 1.6;      // blocks further along the look each pulse
    private static final float DRILL_PULSE_COST = 6f;     // stamina per pulse

    // Extra blocks demolition pulverises beyond the base overworld stone: soft ground and loose or
    // disturbed material.
    private static final Set<Block> EXTRA_DIGGABLE = Set.of(
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.COBBLED_DEEPSLATE,
            Blocks.DRIPSTONE_BLOCK, Blocks.BLACKSTONE, Blocks.NETHERRACK,
            Blocks.DIRT, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.MUD,
            Blocks.GRAVEL, Blocks.SAND, Blocks.RED_SAND, Blocks.CLAY,
            Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.MAGMA_BLOCK);

    private final Map<UUID, Boolean> drilling = activeState();   // TRUE while the drill is held

    public ExcavateAbility() { super("excavate", COST, UNLOCK); }

    @Override
    public boolean activate(ServerPlayer player) {
        // A tap carves once at the aimed spot straight away. Marking the drill afterwards lets
        // holding continue it.
        carve(player, digFace(player));     // tap: one charge down whatever the crosshair rests on
        drilling.put(player.getUUID(), Boolean.TRUE);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!Boolean.TRUE.equals(drilling.get(player.getUUID()))) {
            return;
        }
        PowerData data = PowerService.data(player);
        long time = player.level().getGameTime();
        // Regen is held off on every held tick, not only on pulse ticks.
        StaminaSystem.suppressRegen(data, time);           // drilling holds stamina regen off
        // Pulses follow the player's own tick count, so the first one comes 1 to 5 ticks after
        // activation.
        if (player.tickCount % DRILL_INTERVAL != 0) {
            return;
        }
        if (!data.infiniteStamina()) {
            // The check comes before the drain, so a pulse never takes stamina below zero.
            // Infinite stamina skips both.
            if (data.stamina() < DRILL_PULSE_COST) {
                stopDrill(player);                          // tank dry, stop before the next pulse
                return;
            }
            StaminaSystem.drainSustained(data, time, DRILL_PULSE_COST);
            PowerService.sync(player);
        }
        // Advance the carve point a little along the look each pulse.
        carve(player, digFace(player).add(player.getLookAngle().scale(DRILL_ADVANCE)));
    }

    @Override
    public void onRelease(ServerPlayer player) {
        stopDrill(player);
    }

    /** Ends the drill and plays the closing animation if it was running. */
    private void stopDrill(ServerPlayer player) {
        // Remove returns null when no drill was running, so the end animation plays at most once,
        // even if a dry tank and a release both stop it.
        if (drilling.remove(player.getUUID()) != null) {
            PowerService.playAnimation(player, "excavate_end");
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Clearing skips the end animation.
        drilling.remove(player.getUUID());
        super.clearPlayer(player);
    }

    /** Where the demolition is detonated: the spot the crosshair rests on within reach. */
    private Vec3 digFace(ServerPlayer player) {
        return AimUtil.aimedPosition(player, REACH);
    }

    /** Melt a spherical cavity at the given spot and mark the face with a burst of dust. */
    private void carve(ServerPlayer player, Vec3 center) {
        ServerLevel level = player.level();
        BlockPos origin = BlockPos.containing(center);
        // The radius rounds up to 3 and the squared limit is 5.76. The offset (2,1,0) gives 5 and
        // is dug, while (2,1,1) gives 6 and is not.
        int r = (int) Math.ceil(SPHERE_RADIUS);
        double r2 = SPHERE_RADIUS * SPHERE_RADIUS;
        boolean broke = false;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) continue;
                    BlockPos p = origin.offset(dx, dy, dz);
                    if (isDiggable(level.getBlockState(p))) {
                        // Blocks drop as items and are broken on the player's behalf.
                        level.destroyBlock(p, true, player);
                        broke = true;
                    }
                }
            }
        }
        NuclearFx.boom(level, center, SPHERE_RADIUS, NuclearFx.Kind.DUST);
        // The thud plays only when not one block in the sphere was diggable.
        if (!broke) {
            // Nothing diggable here - give a soft thud so the charge still reads as landing.
            Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f, 1.7f);
        }
    }

    /**
     * Whether a block is ground demolition can melt away: base overworld stone plus the extra soft
     * and loose blocks. Ores and finished builds are left alone.
     */
    private static boolean isDiggable(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || EXTRA_DIGGABLE.contains(state.getBlock());
    }

}
