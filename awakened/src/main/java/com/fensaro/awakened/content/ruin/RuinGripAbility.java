/*
 * Runs a grab-and-hold ability. activate picks an aimed living target within 3.5 blocks and checks
 * the gates. start then stores a Hold keyed by the holder's UUID, freezes non-player targets and
 * roots the holder. serverTick drives the hold each tick: it lifts frozen mobs, refreshes slowing
 * effects on players and drains cost, and after a five-tick wind-up it adds Ruin Stacks every
 * STEP_TICKS ticks. Every ending goes through end, or through clearPlayer on teardown; both remove
 * the Hold, undo the freeze and root, and play the release clip, but only end records a lock-out
 * in spent.
 */
package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.progression.AbilityScaling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Ruin signature 0, "The Grip". Grabs the aimed target and holds it while Ruin Stacks land on it
 * every half second. Mobs are frozen and lifted clear of the ground; held players have their
 * movement locked through effects. A grip that closed bars the same target from this holder
 * for a while afterwards.
 */
public final class RuinGripAbility extends RuinAbility {

    public static final String ID = "ruin_grip";
    /** Override clip for the hold loop. */
    private static final String CLIP_HOLD = "ruin_grip_hold";
    /** One-shot clip for letting go. */
    private static final String CLIP_RELEASE = "ruin_grip_release";

    /** Root modifier so the wearer cannot stride out from under their own vice grip. */
    public static final Identifier ROOT_ID = AwId.of("ruin_grip_root");

    /** Active holds, keyed by the holder. */
    private final Map<UUID, Hold> holds = activeState();
    /** Grips that ran to their close, kept after release so the target is not re-grabbed at once. */
    private final Map<UUID, Map<Integer, Long>> spent = playerState();

    private static final double STACKS_PER_HIT = 2.0;
    private static final int STEP_TICKS = 10;
    private static final double STACK_GAIN = 0.1;

    /**
     * Stack count per step, built from the per-hit base, the cap of 4 and the per-point gain
     * above. poweredCount reads it once in start, so a running hold keeps the count it began with.
     */
    static final AbilityScaling.Entry STACKS = new AbilityScaling.Entry(
            "ruin_grip_stacks", AbilityScaling.Unit.COUNT, AbilityScaling.Kind.PER_POINT,
            STACKS_PER_HIT, 4, STACK_GAIN);

    private static final double LENGTH_SECONDS = 4.0;
    private static final int MAX_LENGTH_SECONDS = 6;
    private static final double LENGTH_GAIN = 0.2;

    /**
     * Hold length in seconds. start multiplies powered(LENGTH) by 20 and rounds it to ticks, so a
     * value of 4.0 gives an 80-tick hold and 6 gives 120.
     */
    static final AbilityScaling.Entry LENGTH = new AbilityScaling.Entry(
            "duration", AbilityScaling.Unit.SECONDS, AbilityScaling.Kind.PER_POINT,
            LENGTH_SECONDS, MAX_LENGTH_SECONDS, LENGTH_GAIN);

    /**
     * The active hold, if any. No entry means nothing is held; the entry is dropped the
     * instant the grip ends either way.
     */
    private static final class Hold {
        final LivingEntity target;
        /**
         * Where the target was standing when grabbed. Taken once, so the lift only ever
         * corrects the target's height relative to this point and never walks it anywhere.
         */
        final Vec3 base;
        /**
         * Whether the target was tick-frozen (mobs) and so gets lifted and later released.
         */
        final boolean frozen;
        /**
         * Stacks dealt per step, captured at cast time.
         */
        final int stacks;
        /**
         * Hard cap on the hold.
         */
        final int maxTicks;
        /**
         * Counts serverTick passes and is incremented midway through each pass, so checks made
         * before the increment see only completed passes. It drives the wind-up, the lift easing,
         * the stack steps, the end at maxTicks and the length of the lock-out.
         */
        int ticks;

        Hold(LivingEntity target, boolean frozen, int stacks, int maxTicks) {
            this.target = target;
            this.frozen = frozen;
            this.base = target.position();
            this.stacks = stacks;
            this.maxTicks = maxTicks;
        }
    }

    public RuinGripAbility() {
        // The 6.0 here matches billed(6.0F) in costLabel, and the 0.5 shown there matches the
        // drainTick call in serverTick; keep them in step when changing either.
        super(ID, 6.0F, 0);
    }

    @Override
    /** Shows the cast cost together with the per-tick hold cost. */
    public String costLabel() {
        return holdCostLabel(billed(6.0F), billed(0.5F));
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().add(STACKS).add(LENGTH).build();
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "ruin_grip";
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (busy(player)) return fail(player, "awakened.fail.busy");

        // Only entities passing takeable are considered. The 3.5 reach is shorter than the 5.0
        // break distance in serverTick, so a freshly gripped target has some slack before the grip
        // snaps.
        LivingEntity target = AimUtil.aimedLivingEntity(player, 3.5,
                e -> takeable(player, e));
        if (target == null) return fail(player, "awakened.ruin.grip_no_target");

        // Control gate: the holder must be allowed to control this target.
        if (!Harm.controls(player, target)) {
            return fail(player, "awakened.feedback.pvp_control_off");
        }

        // A target whose grip ran to its close stays off-limits to this holder for a while.
        if (stillSpent(player, target)) return fail(player, "awakened.ruin.grip_spent");

        start(player, target);
        return true;
    }

    /**
     * Whether the player could take this target with the grip, including the control gate.
     */
    static boolean grabbable(ServerPlayer player, LivingEntity e) {
        // Same test as the aim filter plus the control gate, but without the spent lock-out, so a
        // true result does not guarantee that activate succeeds.
        return takeable(player, e) && Harm.controls(player, e);
    }

    /**
     * Alive, accepted for Ruin Stacks by this player, not an ally, and in line of sight.
     */
    private static boolean takeable(ServerPlayer player, LivingEntity e) {
        return e.isAlive()
                && RuinStacks.accepts(e, player)
                && !Foes.fightsFor(player, e)
                && player.hasLineOfSight(e);
    }

    private void start(ServerPlayer player, LivingEntity target) {
        // Anything that is not a Player is tick-frozen and later lifted; players are instead
        // handled by hold on every tick.
        boolean freeze = !(target instanceof Player);
        if (freeze) {
            // Mobs are frozen outright so nothing can fight the lift. Players are held
            // through effects and motion clamping instead.
            TickFreeze.freeze(target);
        }
        // The Hold must be stored before hold runs. Its constructor records the target's position
        // at this moment as the lift base, before any lift has moved it.
        holds.put(player.getUUID(), new Hold(target, freeze, poweredCount(STACKS, player),
                (int) Math.round(powered(LENGTH, player) * 20)));
        root(player, true);
        hold(player, target); // and once right away
        RuinFx.gripReach(player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Hold h = holds.get(player.getUUID());
        if (h == null) return;

        LivingEntity target = h.target;
        // Death, despawn, a dimension change or the target no longer accepting stacks ends the grip.
        if (!target.isAlive() || target.isRemoved()
                || target.level() != player.level()
                || !RuinStacks.accepts(target, player)) {
            end(player, h);
            return;
        }

        // After the first few ticks, the grip breaks if the holder ends up too far away.
        if (h.ticks >= 4 && player.distanceTo(target) > 5.0) {
            end(player, h);
            fail(player, "awakened.ruin.grip_broken");
            return;
        }

        // drainTick is given the elapsed tick count. A false result ends the hold, and ranDry runs
        // after end, when the Hold is already gone.
        if (!drainTick(player, 0.5F, h.ticks)) {
            end(player, h);
            ranDry(player);
            return;
        }

        // hold acts only on players and lift only on frozen mobs, so each target gets exactly one
        // of the two. lift runs before the increment and eases with ticks+1: on the first pass t
        // is 0.2 and the mob rises about 0.05 blocks, reaching the full 0.5 when ticks is 4.
        hold(player, target);
        lift(target, h);
        ServerLevel level = player.level();
        // Five ticks of wind-up before the grip closes and the first stacks land.
        Vec3 grip = RuinStacks.touchPoint(player, target);
        h.ticks++;
        if (h.ticks == 6) {
            // Switch to the looping hold clip once the wind-up is over.
            PowerService.playAnimation(player, CLIP_HOLD, true);
        }
        // The grip closes on the pass where ticks reaches 5. In an 80-tick hold, stacks land when
        // ticks is 5, 15 and so on up to 75, eight steps in all. When RuinStacks.add returns
        // false, the stack effect is skipped for that step.
        int sinceFirst = h.ticks - 5;
        if (sinceFirst == 0) {
            RuinFx.gripClose(level, grip);
        }
        if (sinceFirst >= 0 && sinceFirst % STEP_TICKS == 0
                && RuinStacks.add(target, h.stacks, player, grip)) {
            RuinFx.gripStack(level, target, grip, RuinStacks.stacks(target));
        }
        // Every tick, not every step.
        RuinFx.gripTick(level, player, target, grip, h.ticks, h.maxTicks, closed(h));
        // Checked after the increment, so a maxTicks of 80 ends the hold on the 80th pass. No
        // stack lands on that pass, since 75 is not a multiple of 10.
        if (h.ticks >= h.maxTicks) {
            // The hold ran its full length.
            end(player, h);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Letting go ends the hold right away, not at the full length.
        Hold h = holds.get(player.getUUID());
        if (h != null) end(player, h);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Unlike end, this path records no lock-out and skips the gripEnd effect and the sync; it
        // still undoes the freeze and the root.
        Hold h = holds.remove(player.getUUID());
        if (h != null) {
            letGo(h);
            root(player, false);
            RuinFx.gripSilence(player, h.target);
            // Stop the hold loop and play the release clip without the usual end effects.
            PowerService.stopAnimation(player);
            PowerService.playAnimation(player, CLIP_RELEASE);
        }
        super.clearPlayer(player);
    }

    // --- Release ---

    private void end(ServerPlayer player, Hold h) {
        // Several paths can reach here, such as onRelease after serverTick has already ended the
        // hold. Removing the entry first makes the remaining steps run once per hold.
        if (holds.remove(player.getUUID()) == null) return; // already closing, or never held
        letGo(h);
        root(player, false);
        // Reads the Hold's final tick count, so it runs here while the ended Hold is still at
        // hand.
        lockOut(player, h);
        RuinFx.gripEnd(player.level(), player, h.target, RuinStacks.touchPoint(player, h.target),
                closed(h));
        // Stop the hold loop on the player too, then play the release clip.
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, CLIP_RELEASE);
        PowerService.sync(player);
    }

    /**
     * Once a grip has closed, bars its target from this holder for as many ticks as the hold lasted.
     */
    private void lockOut(ServerPlayer player, Hold h) {
        // A hold let go during the wind-up, before ticks reaches 5, leaves no lock-out.
        if (!closed(h)) return;
        // The bar lasts as many game ticks as the hold ran: an 80-tick hold bars its target until
        // 80 ticks after it ends.
        long until = player.level().getGameTime() + Math.round(h.ticks * 1.0);
        // Keyed by entity id under the holder's UUID, so each holder keeps separate bars, and a
        // later grip on the same target overwrites the earlier time.
        spent.computeIfAbsent(player.getUUID(), k -> new HashMap<>()).put(h.target.getId(), until);
    }

    /**
     * Is this one still barred? Entity ids do not survive a reload and neither do these.
     */
    private boolean stillSpent(ServerPlayer player, LivingEntity target) {
        Map<Integer, Long> mine = spent.get(player.getUUID());
        if (mine == null) return false;
        long now = player.level().getGameTime();
        // Expired entries are pruned only here, on a lookup, and a holder map that becomes empty
        // is dropped entirely.
        mine.values().removeIf(until -> until <= now);
        if (mine.isEmpty()) spent.remove(player.getUUID());
        return mine.containsKey(target.getId());
    }

    private static boolean closed(Hold h) {
        // True once the pass that brings ticks to 5 has run, the same pass on which the first
        // stacks land.
        return h.ticks >= 5;
    }

    private static void root(ServerPlayer player, boolean on) {
        // With ADD_MULTIPLIED_TOTAL, -1.0 multiplies the final value by zero, cutting movement
        // speed and jump strength to nothing; 0.0 multiplies by one and leaves them unchanged.
        double amount = on ? -1.0 : 0.0;
        Attrs.set(player, Attributes.MOVEMENT_SPEED, ROOT_ID, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Attrs.set(player, Attributes.JUMP_STRENGTH, ROOT_ID, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void letGo(Hold h) {
        if (h.frozen) TickFreeze.release(h.target);
    }

    /**
     * Raise the held mob above its base position and keep it there.
     *
     * <p>Only the height changes; the horizontal position stays at the base taken when the
     * grip started.</p>
     */
    private static void lift(LivingEntity target, Hold h) {
        // Only frozen mobs are lifted.
        if (!h.frozen) return;
        // Ease up to LIFT blocks above the base over five ticks.
        double t = Math.min(1.0, (h.ticks + 1) / 5.0);
        double smooth = t * t * (3.0 - 2.0 * t);
        double y = h.base.y + LIFT * smooth;
        double dy = y - target.getY();
        // Skips tiny corrections, so a mob already at its height is not placed again every tick.
        if (Math.abs(dy) < 1.0E-3) return;
        // Never move the target into anything solid.
        if (!target.level().noCollision(target, target.getBoundingBox().move(0.0, dy, 0.0))) return;
        // x and z are reset to the base as well, so any horizontal drift is undone along with the
        // height.
        target.setPos(h.base.x, y, h.base.z);
    }

    /**
     * How far above its base a held mob is raised.
     */
    private static final double LIFT = 0.5;

    /**
     * Slows a held player's movement and digging for a few ticks; refreshed every tick of the hold.
     */
    static void lockPlayer(ServerPlayer holder, LivingEntity target) {
        // Six-tick effects refreshed on every pass never lapse during the hold and wear off within
        // six ticks after it; the two false flags make them non-ambient and hidden. Amplifier 6
        // gives Slowness at level seven, and amplifier 2 gives Mining Fatigue at level three.
        Harm.effect(holder, target, new MobEffectInstance(MobEffects.SLOWNESS, 6, 6, false, false));
        Harm.effect(holder, target, new MobEffectInstance(MobEffects.MINING_FATIGUE, 6, 2, false, false));
    }

    private static void hold(ServerPlayer player, LivingEntity target) {
        // Mobs are held by the freeze and lift instead.
        if (!(target instanceof Player)) return;
        lockPlayer(player, target);
        // Cancel a held player's motion, but let a downward fall continue.
        Harm.setMotion(player, target,
                0.0,
                Math.min(0.0, target.getDeltaMovement().y),
                0.0);
    }
}
