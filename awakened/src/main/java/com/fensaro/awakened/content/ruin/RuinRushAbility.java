package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.MoveKeys;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ruin Rush: a held charge that the camera yaw steers every tick. Pitch
 * changes nothing – the run direction is the flat look direction.
 * <p>
 * Hostiles swept past gain a RUIN stack and are pushed aside. A grabbable
 * body in the path is caught and hauled ahead of the player; hauled into a
 * tall wall it is slammed after a short pause, taking damage and stacks.
 * <p>
 * Releasing ends the rush once it has run at least 8 ticks. A second press
 * ends it, and so does a newly pressed movement key after the first 5
 * ticks. The hold cost is drained in {@link #serverTick}.
 */
public final class RuinRushAbility extends RuinAbility {
    public static final String ID = "ruin_rush";
    public static final String CLIP_LOOP = "ruin_rush";
    /** Loop clip played while hauling a caught body. */
    public static final String CLIP_DRAG = "ruin_rush_drag";
    private static final String CLIP_SLAM = "ruin_rush_slam";
    private static final String CLIP_END = "ruin_rush_end";
    private static final Identifier STEP_ID = AwId.of("ruin_rush_step");

    /** {@code damage} is the base damage of the wall slam impact. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(6.0).build();
    }

    @Override
    public boolean requiresFootingWhenRealistic() {
        return true;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public String costLabel() {
        return holdCostLabel(10.0F, 0.5F);
    }

    private final Map<UUID, Dash> dashes = activeState();
    /** A slammed body held against the wall for a short while after the impact. */
    private final Map<UUID, Pin> pins = playerState();

    public RuinRushAbility() {
        super(ID, 10.0f, 5);
    }

    /** Per-dash state. */
    private static final class Dash {
        int ticks;
        Vec3 dir;
        /** Charge-model vertical speed. */
        double vy;
        /** Position as of the last tick: the segment the trail is drawn along. */
        Vec3 from;
        /** Movement keys as of the last tick, so only new presses count. */
        MoveKeys.Keys keys;
        boolean released;
        final Set<Integer> passed = new HashSet<>();
        /** The body being hauled along, null while nothing is caught. */
        RuinDrag drag;
        int dragTicks;
        /** Ticks into the wall slam pause, -1 while not slamming. */
        int slamTicks = -1;
        BlockHitResult wall;

        Dash(Vec3 dir, Vec3 from, MoveKeys.Keys keys) {
            this.dir = dir;
            this.from = from;
            this.keys = keys;
        }
    }

    /** A slammed body still held in place after the impact. */
    private static final class Pin {
        final RuinDrag drag;
        /** Ticks left before the body is let go. */
        int ticksLeft;

        Pin(RuinDrag drag, int ticksLeft) {
            this.drag = drag;
            this.ticksLeft = ticksLeft;
        }
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "ruin_rush_start";
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (busy(player)) return fail(player, "awakened.fail.busy");
        if (tooDeep(player)) return fail(player, "awakened.ruin.rush_deep_water");
        // The key snapshot taken at press time means keys already held when the rush starts never
        // count as new presses.
        Dash dash = new Dash(AimUtil.lookFlat(player), player.position(), MoveKeys.of(player));
        dashes.put(player.getUUID(), dash);
        // Every exit removes this bonus again: end, slam and clearPlayer each turn it off.
        stepBonus(player, true);
        steer(player, dash);
        RuinRushFx.start(player.level(), player, dash.dir);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Runs before the dash lookup, so a pin left by an earlier slam keeps ticking after its
        // dash is gone.
        tickPin(player);
        Dash dash = dashes.get(player.getUUID());
        if (dash == null) return;
        // During the slam pause there is no drain, no steering and no key or release check.
        if (dash.slamTicks >= 0) {
            slamTick(player, dash);
            return;
        }
        // Pay the hold cost for every running tick.
        if (!drainTick(player, 0.5F, dash.ticks)) {
            end(player, dash, false);
            ranDry(player);
            return;
        }
        // Water deep enough ends the charge.
        if (tooDeep(player)) {
            end(player, dash, false);
            return;
        }
        // A newly pressed movement key stops the rush dead.
        if (movementKeyPressed(dash, MoveKeys.of(player)) && dash.ticks >= 5) {
            end(player, dash, true);
            return;
        }
        ServerLevel level = player.level();
        steer(player, dash);
        dash.ticks++;
        // A body caught before tick 4 keeps its drag clip, because the loop clip only starts when
        // nothing is hauled.
        if (dash.ticks == 4 && dash.drag == null) PowerService.playAnimation(player, CLIP_LOOP, true);
        if (dash.drag == null) {
            // Catch the first grabbable body in the path.
            LivingEntity hit = bodyInPath(player, dash);
            // A false result means the rush has already ended or the slam has begun, so sweep,
            // trail and wall checks are skipped.
            if (hit != null && !catchBody(player, dash, hit)) return;
        } else if (!drag(player, dash)) {
            return;
        }
        sweep(player, level, dash);
        Vec3 now = player.position();
        RuinRushFx.trail(level, player, dash.from, now, dash.dir, dash.ticks);
        dash.from = now;
        // Hitting a wall: a hauled body is slammed only into a tall wall,
        // an empty-handed rush bumps and ends.
        if (dash.ticks > 1 && player.horizontalCollision
                && (dash.drag == null || dash.drag.tallWallAhead(dash.dir))) {
            if (dash.drag != null) {
                slam(player, dash);
            } else {
                RuinRushFx.bump(level, player, RuinDrag.wallAhead(player, player.position(), dash.dir));
                end(player, dash, false);
            }
            return;
        }
        // Released early: end once the minimum run is done.
        if (dash.released && dash.ticks >= 8) end(player, dash, false);
    }

    /** Releasing ends the rush once it has run at least 8 ticks; an earlier release ends it when it gets there. */
    @Override
    public void onRelease(ServerPlayer player) {
        Dash dash = dashes.get(player.getUUID());
        // Release is ignored during the slam pause, since the impact always follows.
        if (dash == null || dash.slamTicks >= 0) return;
        if (dash.ticks >= 8) end(player, dash, false);
        else dash.released = true;
    }

    /**
     * A second press while charging ends the rush instead of recasting; a
     * hauled body is let go by {@link #end}. During the wall slam a press is
     * not consumed.
     */
    @Override
    protected boolean yieldToPress(ServerPlayer player) {
        Dash dash = dashes.get(player.getUUID());
        if (dash == null || dash.slamTicks >= 0) return false;
        end(player, dash, false);
        return true;
    }

    /** Damage taken during the rush is halved. */
    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        // This applies as long as the dash exists, including the slam pause, but not while a body
        // is pinned afterwards.
        return dashes.containsKey(player.getUUID()) ? amount * 0.5f : amount;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Dash dash = dashes.remove(player.getUUID());
        if (dash != null) {
            stepBonus(player, false);
            RuinRushFx.silence(player);
            if (dash.drag != null) {
                // The hauled body is dropped in place.
                dash.drag.letGo(null);
                RuinRushFx.dragSilence(dash.drag.body);
            }
            PowerService.stopAnimation(player);
            PowerService.playAnimation(player, CLIP_END);
        }
        releasePin(player);
        super.clearPlayer(player);
    }

    /** Steers along the flat look direction at 1.2 blocks per tick, with its own falling speed in the air. */
    private static void steer(ServerPlayer player, Dash dash) {
        dash.dir = AimUtil.lookFlat(player);
        if (player.onGround()) {
            // Keep pressing into the ground.
            dash.vy = -0.4;
        } else {
            // Upward speed is dropped, then 0.08 gravity and 0.98 drag are applied. From vy 0:
            // -0.0784, then -0.1552. Leaving the ground at -0.4 gives -0.4704.
            double prev = Math.min(dash.vy, 0.0);
            dash.vy = (prev - 0.08) * 0.98;
        }
        // Horizontal speed is fixed at 1.2 blocks per tick whatever the pitch, because dir is
        // flat.
        player.setDeltaMovement(dash.dir.x * 1.2, dash.vy,
                dash.dir.z * 1.2);
        // Flags the new motion to be sent to the client. Resetting fall distance means a rush
        // never builds up fall damage.
        player.hurtMarked = true;
        player.resetFallDistance();
    }

    /** One RUIN stack per hostile per dash, granted the tick it comes near; stacked bodies are pushed aside. */
    private static void sweep(ServerPlayer player, ServerLevel level, Dash dash) {
        Vec3 body = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // Dir turned a quarter in the horizontal plane: (0,0,1) gives side (-1,0,0).
        Vec3 side = new Vec3(-dash.dir.z, 0, dash.dir.x);
        for (LivingEntity near : Harm.hostilesOnly(player,
                AimUtil.livingAround(player, body, 1.6))) {
            // The id is marked even if the stack is refused, so a body is never retried in the
            // same dash.
            if (!dash.passed.add(near.getId())) continue;
            Vec3 hit = RuinStacks.touchPoint(player, near);
            if (RuinStacks.add(near, 1, player, hit)) {
                // Pushed off to whichever side of the line it stands on.
                double relRight = near.position().subtract(player.position()).dot(side);
                // A body exactly on the line goes to the positive side.
                double s = relRight >= 0 ? 1 : -1;
                Harm.push(player, near, side.x * s * 0.7, 0.25, side.z * s * 0.7);
                RuinRushFx.pass(level, near);
            }
        }
    }

    /**
     * A grabbable hostile whose box overlaps this tick's run slice, lies in
     * front of the player and is close enough to the player's middle.
     */
    private static LivingEntity bodyInPath(ServerPlayer player, Dash dash) {
        // Reaches 1.6 blocks along dir, a little beyond the 1.2-block step of a tick.
        AABB run = player.getBoundingBox().expandTowards(dash.dir.scale(1.6));
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // 3.5 squared.
        double reachSq = 12.25;
        return AimUtil.aimedLivingSoft(player,
                5.1,
                25.0, cand -> {
            if (!cand.getBoundingBox().intersects(run)) return false;
            if (!RuinGripAbility.grabbable(player, cand)) return false;
            if (cand.getBoundingBox().distanceToSqr(center) > reachSq) return false;
            Vec3 to = cand.position().subtract(player.position()).multiply(1, 0, 1);
            // A horizontal offset under 0.01 blocks is rejected before normalizing. Bodies exactly
            // abreast (dot 0) do not count as ahead.
            return to.lengthSqr() >= 0.0001 && to.normalize().dot(dash.dir) > 0;
        });
    }

    /**
     * Takes hold of a body in the path and places it ahead of the player.
     *
     * @return false if the very first placement already ended the rush
     */
    private boolean catchBody(ServerPlayer player, Dash dash, LivingEntity near) {
        Vec3 hit = RuinStacks.touchPoint(player, near);
        // The caught body gets its sweep stack once.
        if (dash.passed.add(near.getId())) RuinStacks.add(near, 1, player, hit);
        // Only one pin is kept per player, so an older pinned body is let go before a new one is
        // taken.
        releasePin(player);
        dash.drag = RuinDrag.take(near);
        dash.dragTicks = 0;
        RuinRushFx.catchBody(player.level(), player, near, hit);
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, CLIP_DRAG, true);
        // Place the caught body by the same rules as every later tick.
        Vec3 lead = dash.drag.placeAhead(player, dash.dir);
        if (lead == null) {
            // No room ahead: slam into a tall wall, otherwise end the rush.
            if (dash.drag.tallWallAhead(dash.dir)) slam(player, dash);
            else end(player, dash, false);
            return false;
        }
        dash.drag.moveTo(player, lead);
        return true;
    }

    /** One hauling tick: moves the body ahead of the player and adds a stack every 10 ticks. */
    private boolean drag(ServerPlayer player, Dash dash) {
        RuinDrag drag = dash.drag;
        if (drag.lost(player)) {
            end(player, dash, false);
            return false;
        }
        dash.dragTicks++;
        Vec3 lead = drag.placeAhead(player, dash.dir);
        if (lead == null) {
            if (drag.tallWallAhead(dash.dir)) slam(player, dash);
            else end(player, dash, false);
            return false;
        }
        // The spot before the move, so the drag effect spans this tick's segment.
        Vec3 from = drag.at;
        drag.moveTo(player, lead);
        ServerLevel level = player.level();
        LivingEntity body = drag.body;
        // Hauling tightens the grip: one stack per 0.5s.
        if (dash.dragTicks % 10 == 0) {
            Vec3 hit = RuinStacks.touchPoint(player, body);
            if (RuinStacks.add(body, 1, player, hit)) RuinFx.gripStack(level, body, hit, RuinStacks.stacks(body));
        }
        RuinRushFx.dragTick(level, player, body, from, lead, dash.dir, dash.dragTicks);
        return true;
    }

    /** Starts the wall slam: the player stops against the wall and the impact lands after a brief pause. */
    private void slam(ServerPlayer player, Dash dash) {
        // The slam never goes through end, so the step bonus is removed here.
        stepBonus(player, false);
        // Stop horizontally, keeping only downward speed.
        player.setDeltaMovement(0.0, Math.min(dash.vy, 0.0), 0.0);
        player.hurtMarked = true;
        player.resetFallDistance();
        dash.slamTicks = 0;
        // Kept for the impact effect five ticks later.
        dash.wall = dash.drag.wallAhead(dash.dir);
        RuinRushFx.wallHit(player.level(), player, dash.drag.body, dash.wall);
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, CLIP_SLAM);
        PowerService.sync(player);
    }

    /**
     * A body lost mid-pause ends the dash with no impact, end clip or speed handling. The step
     * bonus was already removed in slam.
     */
    private void slamTick(ServerPlayer player, Dash dash) {
        RuinDrag drag = dash.drag;
        if (drag.lost(player)) {
            dashes.remove(player.getUUID());
            drag.letGo(null);
            RuinRushFx.silence(player);
            PowerService.sync(player);
            return;
        }
        drag.moveTo(player, drag.at); // held against the wall meanwhile
        // slamTicks is 0 when the slam starts, so the impact lands on the fifth slamTick call.
        if (++dash.slamTicks >= 5) impact(player, dash);
    }

    /**
     * The wall slam lands: the body is driven into the wall, gains stacks,
     * takes the scaled damage and the stack payout, and is then held in
     * place for a short while.
     */
    private void impact(ServerPlayer player, Dash dash) {
        // Removed first: from here on damage halving, release and press handling no longer see a
        // dash.
        dashes.remove(player.getUUID());
        RuinDrag drag = dash.drag;
        LivingEntity body = drag.body;
        ServerLevel level = player.level();
        drag.driveInto(player, dash.dir);
        // The 10 stacks go on before the damage and the payout.
        RuinStacks.add(body, 10, player, body.position());
        float impact = MasteryScaling.scaledDamage(6.0f, player, balanceKey());
        Dmg.hurt(body, level, player.damageSources().playerAttack(player), impact);
        RuinStacks.payout(body, MasteryScaling.scaledDamage(0.5f, player, balanceKey()));
        MasterySystem.award(player, MasteryReason.HIT, body);
        RuinFeats.slammed(player, body);
        RuinRushFx.wallSlam(level, player, body, dash.wall);
        // A body lost by the impact is let go at once instead of pinned.
        if (drag.lost(player)) drag.letGo(null);
        else pins.put(player.getUUID(), new Pin(drag, 20));
        PowerService.sync(player);
    }

    /** Keeps the slammed body pinned until the pin runs out or the body is lost. */
    private void tickPin(ServerPlayer player) {
        Pin pin = pins.get(player.getUUID());
        if (pin == null) return;
        // Pre-decrement: a 20-tick pin gets 19 pinTick calls and is released on the 20th.
        if (pin.drag.lost(player) || --pin.ticksLeft <= 0) releasePin(player);
        else pin.drag.pinTick(player);
    }

    private void releasePin(ServerPlayer player) {
        Pin pin = pins.remove(player.getUUID());
        if (pin != null) pin.drag.letGo(Vec3.ZERO);
    }

    private void end(ServerPlayer player, Dash dash, boolean instant) {
        // Several paths can reach end within one tick, and only the first does anything.
        if (dashes.remove(player.getUUID()) == null) return; // already gone this tick
        stepBonus(player, false);
        // Keep some forward speed unless stopping dead; never keep upward speed.
        double decay = instant ? 0.0 : 0.3;
        player.setDeltaMovement(
                dash.dir.x * 1.2 * decay,
                Math.min(dash.vy, 0.0),
                dash.dir.z * 1.2 * decay);
        player.hurtMarked = true;
        player.resetFallDistance();
        if (dash.drag != null) {
            // The hauled body tumbles on along the charge line.
            double tumble = 0.72;
            // The body leaves at 0.72 blocks per tick along dir and 0.2 upward.
            dash.drag.letGo(new Vec3(dash.dir.x * tumble, 0.2, dash.dir.z * tumble));
            RuinRushFx.dragRelease(player.level(), dash.drag.body);
        }
        RuinRushFx.end(player.level(), player, instant);
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, CLIP_END);
        PowerService.sync(player);
    }

    /** Whether any movement key was newly pressed since the last tick. */
    private static boolean movementKeyPressed(Dash dash, MoveKeys.Keys now) {
        MoveKeys.Keys was = dash.keys;
        // Updates the stored keys on every call, so it has to be called every running tick.
        dash.keys = now;
        return (now.forward() && !was.forward())
                || (now.backward() && !was.backward())
                || (now.left() && !was.left())
                || (now.right() && !was.right());
    }

    /** Water deeper than one block ends or prevents the charge. */
    private static boolean tooDeep(ServerPlayer player) {
        return player.getFluidHeight(FluidTags.WATER) > 1.0;
    }

    /** Extra step height during the rush, so low rims do not stop it. */
    private static void stepBonus(ServerPlayer player, boolean on) {
        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        // Entities without a step-height attribute get no bonus.
        if (step == null) return;
        // Removing first keeps at most one modifier under STEP_ID and makes turning it off
        // repeatable.
        step.removeModifier(STEP_ID);
        if (on) step.addTransientModifier(new AttributeModifier(
                STEP_ID, 0.5, AttributeModifier.Operation.ADD_VALUE));
    }

}
