package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Lab;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Ruin's death moment: a body that dies with Ruin stacks crumbles into falling concrete-powder pieces,
 * top first, followed by the crumble sounds.
 */
public final class RuinDeathFx {
    /** Pieces per unit of body width times height. */
    private static final Lab.Value PIECES = Lab.SERVER.def("ruin.death.pieces", 7.0, 1.0, 20.0, 0.5);

    /** Bounds on the piece count. */
    private static final int MIN_PIECES = 4;

    private static final int MAX_PIECES = 16;

    /** Piece size per block of body width (the width floored at 0.5). */
    private static final Lab.Value SIZE = Lab.SERVER.def("ruin.death.size", 0.32, 0.1, 0.8, 0.02);

    /** Base piece lifetime in ticks. */
    private static final Lab.Value LIFE = Lab.SERVER.def("ruin.death.life", 50.0, 10.0, 160.0, 5.0);

    /** Spread of the spawn delays: the top pieces start at once, the lowest up to this many ticks later. */
    private static final int CRUMBLE_TICKS = 15;

    /** How many blocks below the feet to look for the floor. */
    private static final int GROUND_SEARCH = 8;

    private RuinDeathFx() {
    }

    public static void register(IEventBus gameBus) {
        // Lowest priority, so cancellations by other listeners are already in.
        gameBus.addListener(EventPriority.LOWEST, RuinDeathFx::onDeath);
    }

    private static void onDeath(LivingDeathEvent event) {
        // Deaths cancelled by other listeners show nothing.
        if (event.isCanceled()) {
            return;
        }
        LivingEntity body = event.getEntity();
        // Only on the server, and only for bodies that still carry stacks.
        if (!(body.level() instanceof ServerLevel level) || RuinStacks.stacks(body) <= 0) {
            return;
        }
        Vec3 feet = body.position();
        double floorY = groundY(level, feet);
        double width = body.getBbWidth();
        double height = body.getBbHeight();
        // For example, a 0.6 x 1.8 body at the default 7 gives round(7.56) = 8 pieces, clamped to
        // 4 to 16.
        int count = Mth.clamp((int) Math.round(PIECES.get() * width * height), MIN_PIECES, MAX_PIECES);
        // For example, width 0.6 at the default 0.32 gives size 0.192.
        double size = SIZE.get() * Math.max(0.5, width);
        int life = LIFE.getI();
        RandomSource r = level.random;
        for (int i = 0; i < count; i++) {
            // Piece i lands in the slice [i/count, (i+1)/count), so the pieces spread evenly up
            // the body.
            double f = (i + r.nextDouble()) / count;
            // The top (f near 1) starts at once and the bottom up to 15 ticks later.
            int delay = (int) Math.round((1.0 - f) * CRUMBLE_TICKS);
            // spawned inside the body's box, at height fraction f
            Vec3 at = feet.add((r.nextDouble() - 0.5) * width, f * height, (r.nextDouble() - 0.5) * width);
            double s = size * (0.6 + r.nextDouble() * 0.7);
            Vec3 drift = new Vec3((r.nextDouble() - 0.5) * 0.12, 0.02 + r.nextDouble() * 0.05,
                    (r.nextDouble() - 0.5) * 0.12);
            BlockState ash = r.nextInt(3) == 0
                    ? Blocks.GRAY_CONCRETE_POWDER.defaultBlockState()
                    : Blocks.LIGHT_GRAY_CONCRETE_POWDER.defaultBlockState();
            // For example, life 50 gives 50 to 66. The max keeps nextInt's bound positive.
            int pieceLife = life + r.nextInt(Math.max(1, life / 3));
            RuinFxClock.after(level, delay, () -> Vfx.blockThrown(level, at, ash, s,
                    s * (0.5 + r.nextDouble() * 0.4), s, pieceLife, r.nextFloat() * 360f,
                    drift, floorY + s * 0.2, 6.0f + r.nextFloat() * 14.0f));
        }
        RuinCues.crumble(level, feet);
    }

    /** The top of the first block with collision at or below the feet, within GROUND_SEARCH blocks; else the feet. */
    private static double groundY(ServerLevel level, Vec3 feet) {
        // Starts just under the feet, so a body standing exactly on a block top finds that block.
        BlockPos.MutableBlockPos pos = BlockPos.containing(feet.x, feet.y - 0.01, feet.z).mutable();
        for (int i = 0; i < GROUND_SEARCH; i++) {
            net.minecraft.world.phys.shapes.VoxelShape shape =
                    level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Uses the shape's top, so partial blocks give their real height.
                return pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
            }
            pos.move(0, -1, 0);
        }
        return feet.y;
    }
}
