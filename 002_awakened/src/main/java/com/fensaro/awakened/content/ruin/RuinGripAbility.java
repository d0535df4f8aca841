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
 * Grip: the aimed foe is held — mobs frozen and lifted, players slowed in place — while rot
 * stacks are added every half-second. It ends when the hold runs its length, the caster lets
 * go, the rot runs dry or the foe gets out of reach.
 *
 * <p>After a hold that closed, re-grabbing that <em>same</em> foe is refused for as long as the
 * hold lasted. Other foes stay fair game immediately.
 *
 * <p>While the grip lasts the wielder's movement and jump are rooted.
 */
public final class RuinGripAbility extends RuinAbility {
    public static final String ID = "ruin_grip";
    /** Animation clips for the held loop and the release. */
    private static final String CLIP_HOLD = "ruin_grip_hold";
    private static final String CLIP_RELEASE = "ruin_grip_release";
    public static final Identifier ROOT_ID = AwId.of("ruin_grip_root");

    /**
     * Keyed by caster; at most one live hold per player.
     */
    private final Map<UUID, Hold> holds = activeState();

    /**
     * foe id → the game-time it may be caught again. Fed at the grip's end so a hold always buys
     * its own recovery.
     */
    private final Map<UUID, Map<Integer, Long>> spent = playerState();

    static final AbilityScaling.Entry STACKS = new AbilityScaling.Entry(
            "ruin_grip_stacks", AbilityScaling.Unit.COUNT,
            AbilityScaling.Kind.PER_POINT, 2.0, 4, 0.1);
    static final AbilityScaling.Entry LENGTH = new AbilityScaling.Entry(
            "duration", AbilityScaling.Unit.SECONDS,
            AbilityScaling.Kind.PER_POINT, 4.0, 6, 0.2);

    private static final class Hold {
        final LivingEntity target;
        final boolean frozen;
        final Vec3 base;
        final int stacks;
        final int maxTicks;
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
        // Keep the 6.0 here and the 0.5 drained per tick in serverTick in step with costLabel().
        super(ID, 6.0f, 0);
    }

    @Override
    public String costLabel() {
        return holdCostLabel(6.0f, 0.5f);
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
        // The grab reach is 3.5 blocks. The hold only breaks beyond 5.0, which leaves slack once
        // caught.
        LivingEntity target = AimUtil.aimedLivingEntity(player, 3.5, e -> grabbable(player, e));
        if (target == null) return fail(player, "awakened.ruin.grip_no_target");
        // This is checked after aiming, so only the foe actually in view is refused.
        if (stillSpent(player, target)) return fail(player, "awakened.ruin.grip_spent");
        start(player, target);
        return true;
    }

    static boolean grabbable(ServerPlayer player, LivingEntity e) {
        return e.isAlive() && RuinStacks.accepts(e, player) && !Foes.fightsFor(player, e)
                && player.hasLineOfSight(e);
    }

    private void start(ServerPlayer player, LivingEntity target) {
        // Players are not frozen. hold() slows them again on every tick instead.
        boolean freeze = !(target instanceof Player);
        if (freeze) TickFreeze.freeze(target);
        // Stacks and length are read once, from the loadout in hand now.
        int deposits = poweredCount(STACKS, player);
        // Seconds to ticks, for example 4.5 s gives 90 ticks.
        int depositTicks = (int) Math.round(powered(LENGTH, player) * 20.0);
        holds.put(player.getUUID(), new Hold(target, freeze, deposits, depositTicks));
        root(player, true);
        hold(player, target);
        RuinFx.gripReach(player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Hold h = holds.get(player.getUUID());
        if (h == null) return;
        LivingEntity target = h.target;
        // A dead, removed, cross-level or no-longer-accepting target ends the hold silently,
        // without a fail message.
        if (!target.isAlive() || target.isRemoved()
                || target.level() != player.level() || !RuinStacks.accepts(target, player)) {
            end(player, h);
            return;
        }
        // The reach check is skipped while h.ticks is 0..3.
        if (h.ticks >= 4 && player.distanceTo(target) > 5.0) {
            end(player, h);
            fail(player, "awakened.ruin.grip_broken");
            return;
        }
        // This drains before the tick counter advances, so the first drain sees 0.
        if (!drainTick(player, 0.5f, h.ticks)) {
            end(player, h);
            ranDry(player);
            return;
        }
        hold(player, target);
        lift(target, h);

        ServerLevel level = player.level();
        Vec3 grip = RuinStacks.touchPoint(player, target);
        // From here on h.ticks counts from 1. The grip closes when it reaches 5.
        h.ticks++;
        // Switch to the looping hold clip once the grip has closed.
        if (h.ticks == 6) {
            PowerService.playAnimation(player, CLIP_HOLD, true);
        }
        // Deposits land at ticks 5, 15, 25 and so on. With maxTicks 80 that makes eight deposits,
        // the last at 75.
        int sinceFirst = h.ticks - 5;
        if (sinceFirst == 0) {
            RuinFx.gripClose(level, grip);
        }
        // Every half-second after the grip closes, the held foe takes the stacks.
        if (sinceFirst >= 0 && sinceFirst % 10 == 0
                && RuinStacks.add(target, h.stacks, player, grip)) {
            RuinFx.gripStack(level, target, grip, RuinStacks.stacks(target));
        }
        RuinFx.gripTick(level, player, target, grip, h.ticks, h.maxTicks, closed(h));
        // A hold that runs full length ends on its maxTicks-th tick.
        if (h.ticks >= h.maxTicks) end(player, h);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Hold h = holds.get(player.getUUID());
        if (h != null) end(player, h);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // This teardown sets no lockout and does not sync, unlike end().
        Hold h = holds.remove(player.getUUID());
        if (h != null) {
            letGo(h);
            root(player, false);
            RuinFx.gripSilence(player, h.target);
            PowerService.stopAnimation(player);
            PowerService.playAnimation(player, CLIP_RELEASE);
        }
        super.clearPlayer(player);
    }

    private void end(ServerPlayer player, Hold h) {
        // The remove makes end() run at most once per hold, even when serverTick and onRelease
        // both reach it.
        if (holds.remove(player.getUUID()) == null) return;
        letGo(h);
        root(player, false);
        // A hold that closed locks its target out; a grab that never closed resets nothing.
        lockOut(player, h);
        RuinFx.gripEnd(player.level(), player, h.target, RuinStacks.touchPoint(player, h.target), closed(h));
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, CLIP_RELEASE);
        PowerService.sync(player);
    }

    /**
     * Refuses a re-grab of the same target for as long as the closed hold lasted.
     */
    private void lockOut(ServerPlayer player, Hold h) {
        if (!closed(h)) return;
        // The lockout equals the ticks held, for example an 80-tick hold refuses that foe for 80
        // game ticks.
        long until = player.level().getGameTime() + Math.round(h.ticks * 1.0);
        spent.computeIfAbsent(player.getUUID(), k -> new HashMap<>()).put(h.target.getId(), until);
    }

    private boolean stillSpent(ServerPlayer player, LivingEntity target) {
        Map<Integer, Long> mine = spent.get(player.getUUID());
        if (mine == null) return false;
        long now = player.level().getGameTime();
        // Expired lockouts are cleared only here, when a grab is attempted.
        mine.values().removeIf(until -> until <= now);
        if (mine.isEmpty()) spent.remove(player.getUUID());
        return mine.containsKey(target.getId());
    }

    /** Whether the hold ever closed — not how long it survived. */
    private static boolean closed(Hold h) {
        // True from the tick the grip closes, tick 5, onward.
        return h.ticks >= 5;
    }

    /** Roots movement and jump while the grip lasts. */
    private static void root(ServerPlayer player, boolean on) {
        // ADD_MULTIPLIED_TOTAL multiplies the total by (1 + amount). So -1.0 zeroes speed and
        // jump, and 0.0 leaves them as they were.
        double amount = on ? -1.0 : 0.0;
        Attrs.set(player, Attributes.MOVEMENT_SPEED, ROOT_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Attrs.set(player, Attributes.JUMP_STRENGTH, ROOT_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void letGo(Hold h) {
        if (h.frozen) TickFreeze.release(h.target);
    }

    /**
     * Raises a frozen target half a block over the first ticks of the hold, stopping short of
     * anything it would collide with. Held players are not lifted.
     */
    private static void lift(LivingEntity target, Hold h) {
        if (!h.frozen) return;
        // Smoothstep ease up to the lifted height.
        double t = Math.min(1.0, (h.ticks + 1) / 5.0);
        double y = h.base.y + 0.5 * t * t * (3.0 - 2.0 * t);
        double dy = y - target.getY();
        // Once fully raised, dy stays near zero and the target is left untouched.
        if (Math.abs(dy) < 0.001) return;
        // When blocked, the target stays put this tick and is tried again next tick.
        if (!target.level().noCollision(target, target.getBoundingBox().move(0.0, dy, 0.0))) return;
        // X/Z stay at the grab point.
        target.setPos(h.base.x, y, h.base.z);
    }

    /** A PvP hold needs the player unable to wiggle out. */
    private static void hold(ServerPlayer player, LivingEntity target) {
        if (!(target instanceof Player)) return;
        lockPlayer(player, target);
        // Stops the glide: a held player still drifting sideways has not really been gripped.
        Harm.setMotion(player, target, 0.0, Math.min(0.0, target.getDeltaMovement().y), 0.0);
    }

    /**
     * Nearly immobile and close to swingless while held.
     */
    static void lockPlayer(ServerPlayer holder, LivingEntity target) {
        // These effects last 6 ticks and are renewed each tick, so they wear off about 6 ticks
        // after the hold ends. The amplifiers give Slowness VII and Mining Fatigue III.
        Harm.effect(holder, target, new MobEffectInstance(MobEffects.SLOWNESS, 6, 6, false, false));
        Harm.effect(holder, target, new MobEffectInstance(MobEffects.MINING_FATIGUE, 6, 2, false, false));
    }
}
