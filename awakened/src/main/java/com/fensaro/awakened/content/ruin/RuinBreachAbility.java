package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.terrain.RemovedBlock;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ruin Breach. A tap rots an opening into the aimed surface, or a pit under an aimed body and
 * stacks Decay on it. Holding on after contact with a surface keeps boring while power lasts.
 */
public final class RuinBreachAbility extends RuinAbility {
    public static final String ID = "ruin_breach";

    /** Held animation while boring. */
    private static final String CLIP_HOLD = "ruin_breach_hold";
    /** Animation played when the bore ends. */
    private static final String CLIP_RELEASE = "ruin_grip_release";

    /** Ticks for the arm glow to fade after a bore ends. */
    private static final int ARM_HEAL_TICKS = 20;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Decay stacks applied to a target body on contact. */
    static final AbilityScaling.Entry PIT_STACKS = new AbilityScaling.Entry(
        "ruin_pit_stacks", AbilityScaling.Unit.COUNT, AbilityScaling.Kind.PER_POINT,
        2, 4, 0.1);
    /** Hole depth on a tap, in blocks. */
    static final AbilityScaling.Entry DEPTH = new AbilityScaling.Entry(
        "ruin_hole_depth", AbilityScaling.Unit.BLOCKS, AbilityScaling.Kind.PER_POINT,
        8, 16, 0.4);
    /** Held-bore length, in blocks. */
    static final AbilityScaling.Entry BORE_LENGTH = new AbilityScaling.Entry(
        "ruin_tunnel_length", AbilityScaling.Unit.BLOCKS, AbilityScaling.Kind.PER_POINT,
        40, 80, 2);

    private final Map<UUID, Press> presses = activeState();
    private final Map<UUID, List<RuinCarve.Run>> runs = playerState();

    public RuinBreachAbility() {
        super(ID, 18, 7);
    }

    @Override
    public String costLabel() {
        // The 0.5 matches the per-tick drain used in contact and tickBore.
        return holdCostLabel(18, 0.5F);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().add(PIT_STACKS).add(DEPTH).add(BORE_LENGTH).build();
    }

    private static final class Press {
        final Plan plan;
        final RuinCarve.Run tap;
        final long contactAt;
        int ticks;
        boolean released;
        @Nullable RuinBore bore;

        Press(Plan plan, RuinCarve.Run tap, long contactAt) {
            this.plan = plan;
            this.tap = tap;
            this.contactAt = contactAt;
        }
    }

    /** Plan resolved on the tap and used again at contact. */
    private record Plan(List<BlockPos> blocks, Vec3 face, Vec3 normal,
                        @Nullable LivingEntity target, Vec3 boreStart, int boreFloor,
                        @Nullable Vec3 through) {
        boolean canBore() {
            return target == null;
        }

        /** Null unless the plan was aimed at a body. */
        public @Nullable LivingEntity target() {
            return target;
        }

        /** Centre of the open space behind a wall, when the opening reached it. */
        public @Nullable Vec3 through() {
            return through;
        }
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (busy(player)) return fail(player, "awakened.fail.busy");
        ServerLevel level = player.level();
        Plan plan = plan(player, level);
        if (plan == null) return fail(player, "awakened.ruin.breach_no_surface");

        RuinCarve.Run tap = carve(level, player, 6, plan.blocks(), p -> false, null);
        // Fails before any press is stored when nothing in the plan can be removed.
        if (tap.planned() == 0) return fail(player, "awakened.ruin.nothing_to_rot");

        RuinBreachFx.crackAhead(level, plan.blocks(), 6);
        RuinCues.tense(level, plan.face());
        // Contact waits 6 ticks, the same 6 given to carve and crackAhead, so stacks and the bore
        // start when the first wave is due.
        presses.put(player.getUUID(), new Press(plan, tap, level.getGameTime() + 6));
        track(player, tap);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Press press = presses.get(player.getUUID());
        if (press == null) return;
        press.released = true;
        if (press.bore != null) endBore(player, press);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Press press = presses.get(player.getUUID());
        if (press != null) {
            if (press.bore != null) tickBore(player, press);
            else if (player.level().getGameTime() >= press.contactAt) contact(player, press);
        }
        tickRuns(player);
    }

    /** The strike lands: the stacks fall, and a held press goes in. */
    private void contact(ServerPlayer player, Press press) {
        ServerLevel level = player.level();
        Plan plan = press.plan;
        RuinBreachFx.press(level, player, plan.face(), plan.normal());
        LivingEntity target = plan.target();
        // The plan is 6 ticks old, so the target may have died or changed dimension since.
        if (target != null && target.isAlive() && target.level() == level) {
            if (RuinStacks.add(target, poweredCount(PIT_STACKS, player), player,
                RuinStacks.touchPoint(player, target))) {
                RuinCues.stackLanded(level, target, plan.face());
            }
        }
        if (plan.through() != null) {
            Vec3 breakThrough = plan.through(), into = plan.normal().scale(-1);
            // The wall's block state is read now; the breakthrough effect plays a tick later.
            BlockState last = level.getBlockState(BlockPos.containing(plan.face().add(into.scale(0.5))));
            RuinFxClock.after(level, 1, () ->
                RuinBreachFx.breakthrough(level, breakThrough, into, last));
        }
        // A bore starts only if the key is still held at contact, the plan was not aimed at a
        // body, and the first drain succeeds. Otherwise the press is dropped, while the tap's run
        // keeps ticking through tickRuns.
        if (!press.released && plan.canBore() && drainTick(player, 0.5F, 0)) {
            press.bore = new RuinBore(level, player, plan.boreStart(), plan.boreFloor(),
                plan.blocks(), powered(BORE_LENGTH, player), run -> track(player, run));
            RuinArm.set(player, 0.4F);
            PowerService.playAnimation(player, CLIP_HOLD, true);
        } else {
            presses.remove(player.getUUID());
        }
    }

    private void tickBore(ServerPlayer player, Press press) {
        RuinBore bore = press.bore;
        if (bore == null) return;
        // Ticks are counted before the drain, so the first bore tick drains with 1 and contact's
        // drain uses 0.
        if (!drainTick(player, 0.5F, ++press.ticks)) {
            endBore(player, press);
            ranDry(player);
            return;
        }
        // Arm intensity climbs over the first 60 ticks of boring.
        float climb = Math.min(1.0F, press.ticks / 60.0F);
        // At 30 ticks climb is 0.5, giving 0.65; from 60 ticks on it stays at 0.9.
        RuinArm.set(player, Mth.lerp(climb, 0.4F, 0.9F));
        if (!bore.tick()) endBore(player, press);
    }

    private void endBore(ServerPlayer player, Press press) {
        // The presses.remove check makes this run at most once per press, since both onRelease and
        // tickBore can reach it; before contact the bore is still null and release only sets the
        // flag.
        if (press.bore == null || presses.remove(player.getUUID()) == null) return;
        press.bore.finish();
        // The glow fades from its current amount to 0 over ARM_HEAL_TICKS.
        RuinArm.pulse(player, RuinArm.of(player).amount(), 0, ARM_HEAL_TICKS);
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, CLIP_RELEASE);
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Press press = presses.get(player.getUUID());
        // A running bore is stopped and its arm state cleared. Before contact, only the tap's run
        // is cancelled.
        if (press != null) {
            if (press.bore != null) {
                press.bore.stop();
                PowerService.stopAnimation(player);
                RuinArm.off(player);
            } else {
                press.tap.cancel();
            }
        }
        super.clearPlayer(player);
    }

    /**
     * The carve call used by breach taps and bores: drops, a 200-tick hold, then a rising
     * restore. {@code boreRim} is passed through to the effects; taps pass null.
     */
    static RuinCarve.Run carve(ServerLevel level, ServerPlayer player, int at,
                               List<BlockPos> blocks, Predicate<BlockPos> carving,
                               @Nullable LongSet boreRim) {
        return new RuinCarve()
            .wave(at, blocks).drops().hold(200).rise(6)
            .start(level, player, new RuinCarve.Listener() {
                @Override
                public void wave(List<RemovedBlock> removed) {
                    RuinBreachFx.opened(level, removed, 200, carving, boreRim);
                }

                @Override
                public void layer(int y, List<RemovedBlock> restored) {
                    RuinBreachFx.restored(level, restored);
                }
            });
    }

    // ---- one tick loop for every run a player owns ----

    private void track(ServerPlayer player, RuinCarve.Run run) {
        runs.computeIfAbsent(player.getUUID(), k -> new CopyOnWriteArrayList<>()).add(run);
    }

    private void tickRuns(ServerPlayer player) {
        List<RuinCarve.Run> list = runs.get(player.getUUID());
        if (list == null) return;
        ServerLevel level = player.level();
        // The CopyOnWriteArrayList lets finished runs be removed inside this loop without a
        // ConcurrentModificationException; the loop walks a snapshot taken when it started.
        for (RuinCarve.Run run : list) {
            run.tick(level);
            if (!run.carving()) list.remove(run);
        }
        // Empty lists are dropped so idle players keep no entry.
        if (list.isEmpty()) runs.remove(player.getUUID());
    }

    // ---- planning ----

    private static @Nullable Plan plan(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(6.0));
        BlockHitResult hit = AimUtil.clipBlocks(level, player, eye, end);
        boolean struck = hit.getType() == HitResult.Type.BLOCK;
        // With no wall hit, any body within the 6-block reach counts as nearer.
        double wallDistance = struck ? eye.distanceTo(hit.getLocation()) : 6.0;

        LivingEntity body = AimUtil.aimedLivingEntity(player, 6.0,
            e -> sinkable(player, e));
        // A body wins only if the ray meets its inflated box before any wall. A MAX_VALUE distance
        // never passes, even when aimedLivingEntity found the body.
        if (body != null && rayDistance(body, eye, end) <= wallDistance) {
            return pitUnder(body, body.position(), UP);
        }
        if (!struck) return null;
        Direction face = hit.getDirection();
        BlockPos pos = hit.getBlockPos();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // Nudged just inside the struck face.
        Vec3 start = hit.getLocation().subtract(normal.scale(0.05));
        int feet = player.blockPosition().getY();

        if (face == Direction.UP) {
            // This is only the layer directly under the feet, within one column of the player's
            // footprint.
            if (pos.getY() == feet - 1 && underFeet(player, pos)) {
                // The floor under the player's own feet: bore a shaft straight down, four deep.
                List<BlockPos> shaft = square(player.blockPosition().below(), 4);
                Vec3 bottom = start.add(0, -3, 0);
                return new Plan(shaft, hit.getLocation(), normal, null, bottom,
                    Mth.floor(bottom.y) - 1, null);
            }
            LivingEntity standing = standingOn(level, player, pos);
            if (standing != null) return pitUnder(standing, hit.getLocation(), normal);
        }
        return opening(level, hit, face, normal, start, feet, poweredCount(DEPTH, player));
    }

    /** Whether a block lies within one column of the player's footprint. */
    private static boolean underFeet(ServerPlayer player, BlockPos pos) {
        for (long col : footprint(player.getBoundingBox())) {
            if (Math.abs(BlockPos.getX(col) - pos.getX()) <= 1
                && Math.abs(BlockPos.getZ(col) - pos.getZ()) <= 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean sinkable(ServerPlayer player, LivingEntity e) {
        // Airborne bodies and the caster never get a pit.
        return e != player && e.onGround() && RuinGripAbility.grabbable(player, e);
    }

    /** Ray-to-box distance, or MAX_VALUE when the ray misses the inflated box. */
    private static double rayDistance(LivingEntity body, Vec3 eye, Vec3 end) {
        Optional<Vec3> at = body.getBoundingBox().inflate(0.3).clip(eye, end);
        return at.map(eye::distanceTo).orElse(Double.MAX_VALUE);
    }

    /** The nearest sinkable body standing on the given floor block. */
    private static @Nullable LivingEntity standingOn(ServerLevel level, ServerPlayer player, BlockPos floor) {
        AABB top = new AABB(floor.getX(), floor.getY() + 1, floor.getZ(),
            floor.getX() + 1, floor.getY() + 1.5, floor.getZ() + 1);
        // Among several bodies, the one closest to the floor block's centre is taken.
        return level.getEntitiesOfClass(LivingEntity.class, top, e -> sinkable(player, e)).stream()
            .min(Comparator.comparingDouble(e -> e.distanceToSqr(Vec3.atCenterOf(floor))))
            .orElse(null);
    }

    /** Pit under a body: a 3×3 square four deep plus every column of its footprint. */
    private static Plan pitUnder(LivingEntity body, Vec3 face, Vec3 normal) {
        int top = floorY(body);
        // The set drops columns that appear in both the square and the footprint, while keeping
        // the square's order first; wide bodies add columns outside the 3×3.
        Set<BlockPos> blocks = new LinkedHashSet<>(square(body.blockPosition().atY(top), 4));
        for (long col : footprint(body.getBoundingBox())) {
            BlockPos c = BlockPos.of(col).atY(top);
            for (int i = 0; i < 4; i++) blocks.add(c.below(i));
        }
        // Press height is the top surface of the floor layer.
        Vec3 press = new Vec3(face.x, top + 1.0, face.z);
        // A non-null target makes canBore false, so a pit never turns into a held bore.
        return new Plan(new ArrayList<>(blocks), press, normal, body, press, top, null);
    }

    private static final int HALF = 1;

    /** The 3×3 square around a column, from the centre downward, {@code depth} layers deep. */
    private static List<BlockPos> square(BlockPos centre, int depth) {
        List<BlockPos> out = new ArrayList<>();
        for (int d = 0; d < depth; d++) {
            for (int dx = -HALF; dx <= HALF; dx++) {
                for (int dz = -HALF; dz <= HALF; dz++) {
                    out.add(centre.offset(dx, -d, dz));
                }
            }
        }
        return out;
    }

    /**
     * A 3×3 opening walked into the face slice by slice until a slice past the first is open
     * or {@code maxDepth} is reached. A wall struck near foot level opens at corridor height.
     */
    private static Plan opening(ServerLevel level, BlockHitResult hit, Direction face, Vec3 normal,
                                Vec3 start, int feet, int maxDepth) {
        Direction into = face.getOpposite();
        BlockPos pos = hit.getBlockPos();
        boolean wall = face.getAxis().isHorizontal();
        // Within two blocks of the feet, a wall opening is centred one above the feet.
        boolean onFeet = wall && Math.abs(pos.getY() - feet) <= 2;
        // For feet 64 and a struck block at y 65, the centre is y 65 and the opening spans rows 64
        // to 66.
        BlockPos centre = onFeet ? pos.atY(feet + 1) : pos;
        // On a floor or ceiling the slice spans the horizontal plane, so EAST and SOUTH stand in
        // for across and up.
        Direction across = wall ? face.getClockWise() : Direction.EAST;
        Direction upward = wall ? Direction.UP : Direction.SOUTH;
        List<BlockPos> blocks = new ArrayList<>();
        Vec3 through = null;
        int depth = 0;
        for (int d = 0; d < maxDepth; d++) {
            List<BlockPos> slice = new ArrayList<>();
            boolean open = true;
            for (int w = -1; w <= 1; w++) {
                for (int h = -1; h <= 1; h++) {
                    BlockPos p = centre.relative(into, d).relative(across, w).relative(upward, h);
                    slice.add(p);
                    open &= level.getBlockState(p).getCollisionShape(level, p).isEmpty();
                }
            }
            // The first slice is carved even if it is already open. A later open slice stops the
            // walk, is not carved, and its centre becomes the breakthrough point.
            if (open && d > 0) {
                through = Vec3.atCenterOf(centre.relative(into, d));
                break;
            }
            blocks.addAll(slice);
            depth = d + 1;
        }
        // This lands on the struck face's plane: the centre of the block in front, moved half a
        // block back.
        Vec3 press = Vec3.atCenterOf(centre.relative(face)).subtract(normal.scale(0.5));
        // The bore starts depth - 1 blocks inside the nudged start; for depth 8 that is 7 blocks
        // in. Max guards depth 0 when maxDepth is 0.
        Vec3 farEnd = start.subtract(normal.scale(Math.max(0, depth - 1)));
        // For an off-feet opening, the -0.1 keeps a far end lying exactly on a block boundary from
        // counting the block above it; the floor is one below that block.
        int boreFloor = onFeet ? feet : Mth.floor(farEnd.y - 0.1) - 1;
        return new Plan(blocks, press, normal, null, farEnd, boreFloor, through);
    }

    /** The block layer a body stands on. */
    private static int floorY(LivingEntity body) {
        // A body standing exactly on y 64.0 gives 63, the layer beneath it.
        return Mth.floor(body.getY() - 0.01);
    }

    /** The columns a box covers, as block keys at y 0. */
    private static List<Long> footprint(AABB box) {
        List<Long> out = new ArrayList<>();
        // The 0.01 insets keep a box edge that lies exactly on a block boundary out of the
        // neighbouring column. A box from x 10.0 to 11.0 covers only column 10.
        int x0 = Mth.floor(box.minX + 0.01), x1 = Mth.floor(box.maxX - 0.01);
        int z0 = Mth.floor(box.minZ + 0.01), z1 = Mth.floor(box.maxZ - 0.01);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // The y is always 0; callers replace it with atY or read only X and Z.
                out.add(BlockPos.asLong(x, 0, z));
            }
        }
        return out;
    }
}
