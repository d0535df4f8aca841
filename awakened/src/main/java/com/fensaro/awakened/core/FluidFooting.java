/*
 * Lets living entities stand on the surface of still water or lava. The collision hook returns a
 * slab 15/16 of a block tall for the top source block when a registered Source allows it. Holding
 * up is a flag in a data attachment, and a weak map keeps the tick it was last set. When letGo
 * comes in the same tick as holdUp, the drop waits for the tick sweep, so a hold renewed by then
 * keeps the flag. Non-players must already be held up before any Source is asked.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "awakened")
public final class FluidFooting {
    public static final double SURFACE_TOP = 15.0 / 16.0;
    public static final VoxelShape SHAPE = Shapes.box(0, 0, 0, 1, SURFACE_TOP, 1);
    /**
     * Fluid height at or above this, in blocks, counts as wading, and wading stops the built-in
     * source from holding a body up.
     */
    public static final double WADE_DEPTH = 0.4;

    /**
     * Copy-on-write, so a source registered while canStand iterates does not disturb the loop; the
     * built-in heldUp source comes first.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>(List.of(FluidFooting::heldUp));
    /**
     * Weak keys let removed entities be collected without explicit cleanup.
     */
    private static final Map<LivingEntity, Long> LAST_HELD = new WeakHashMap<>();
    private static final Set<LivingEntity> SETTLING =
            Collections.newSetFromMap(new WeakHashMap<>());

    private FluidFooting() {
    }

    public static void register(Source source) {
        SOURCES.add(source);
    }

    public static boolean canStand(LivingEntity body, FluidState fluid) {
        if (fluid.isEmpty()) return false;
        // Players reach the sources even when not held up, so another Source can give them
        // footing.
        if (!(body instanceof Player) && !isHeldUp(body)) return false;
        if (!fluid.is(FluidTags.WATER) && !fluid.is(FluidTags.LAVA)) return false;
        for (Source source : SOURCES) {
            if (source.canStand(body, fluid)) return true;
        }
        return false;
    }

    @Nullable
    public static VoxelShape floor(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof LivingEntity body)) {
            return null;
        }
        FluidState fluid = state.getFluidState();
        if (!fluid.isSource() || !canStand(body, fluid)) return null;
        // Only the top block of a column of the same fluid gives footing, not blocks deeper in a
        // pool.
        if (level.getFluidState(pos.above()).getType().isSame(fluid.getType())) return null;
        // The shape is returned only when the body is above it, so a body already below the
        // surface keeps passing through.
        return context.isAbove(SHAPE, pos, true) ? SHAPE : null;
    }

    public static boolean wading(LivingEntity body) {
        return body.getFluidHeight(FluidTags.WATER) >= WADE_DEPTH
                || body.getFluidHeight(FluidTags.LAVA) >= WADE_DEPTH;
    }

    public static boolean standingOnFluid(LivingEntity body) {
        if (!body.onGround()) return false;
        BlockPos pos = body.blockPosition();
        BlockState state = body.level().getBlockState(pos);
        return state.getBlock() instanceof LiquidBlock
                && state.getFluidState().isSource()
                && Math.abs(body.getY() - (pos.getY() + SURFACE_TOP)) < 1e-3;
    }

    public static boolean stillAtFeet(LivingEntity body) {
        FluidState fluid = body.level().getFluidState(body.blockPosition());
        return fluid.isSource() && (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA));
    }

    public static void holdUp(LivingEntity body) {
        LAST_HELD.put(body, body.level().getGameTime());
        if (!Boolean.TRUE.equals(body.getExistingDataOrNull(AwakenedAttachments.FLUID_FOOTING.get()))) {
            body.setData(AwakenedAttachments.FLUID_FOOTING.get(), Boolean.TRUE);
        }
    }

    public static void letGo(LivingEntity body) {
        Long last = LAST_HELD.get(body);
        // Released in the tick it was held: the sweep drops it only on a later tick, once the last
        // holdUp is older than the current game time.
        if (last != null && last == body.level().getGameTime()) {
            SETTLING.add(body);
            return;
        }
        drop(body);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SETTLING.isEmpty()) return;
        Iterator<LivingEntity> it = SETTLING.iterator();
        while (it.hasNext()) {
            LivingEntity body = it.next();
            Long last = LAST_HELD.get(body);
            // Removed entities and ones with no hold time are dropped at once.
            if (body.isRemoved() || last == null || last < body.level().getGameTime()) {
                it.remove();
                drop(body);
            }
        }
    }

    private static void drop(LivingEntity body) {
        LAST_HELD.remove(body);
        if (body.getExistingDataOrNull(AwakenedAttachments.FLUID_FOOTING.get()) != null) {
            body.removeData(AwakenedAttachments.FLUID_FOOTING.get());
        }
    }

    public static boolean isHeldUp(LivingEntity body) {
        return Boolean.TRUE.equals(body.getExistingDataOrNull(AwakenedAttachments.FLUID_FOOTING.get()));
    }

    private static boolean heldUp(LivingEntity body, FluidState fluid) {
        return isHeldUp(body)
                && !(body instanceof Player player && player.isShiftKeyDown())
                && !wading(body);
    }

    @FunctionalInterface
    public interface Source {
        /**
         * Each registered source is asked in turn; the first true answer gives footing.
         */
        boolean canStand(LivingEntity body, FluidState fluid);
    }
}
