/*
 * Runs the Blue power per player through three UUID-keyed maps. A press recorded by activate waits
 * in presses until one of two things happens: onRelease turns it into a tap field, or serverTick
 * turns it into a hold after eight ticks. serverTick advances each hold, reapplying low gravity,
 * draining stamina and checking exit conditions, and endHold is the only teardown. Tap fields live
 * in fields, where they drive the reported cooldown and answer the BlueClumps ray and pop queries.
 * Every pull arms the shared fall guard, and activate reads it to decide whether a press chains
 * straight into a new hold.
 */
package com.fensaro.awakened.content.limitless.blue;

import com.fensaro.awakened.content.limitless.LimitlessFx;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.FallGuard;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.GravityOverride;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.PulledBody;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Limitless: Blue.
 *
 * <ul>
 *   <li><b>Tap:</b> released within 8 ticks of the press, an orb field spawns
 *       at the aimed point (or over the aimed body).</li>
 *   <li><b>Hold:</b> kept pressed, the player is pulled toward the aimed
 *       point with near-zero gravity, draining stamina every tick. The hold
 *       ends on release, on arrival, when stamina runs out, when the orb
 *       dies, or when the player moves more than 6 blocks in one tick.</li>
 *   <li><b>Chaining:</b> while the fall guard is armed and the player is
 *       airborne and out of water, a press starts a new hold at once.</li>
 * </ul>
 */
public final class BlueAbility extends Ability implements BlueClumps {

    public static final String ID = "limitless_blue";
    public static final Identifier GRAVITY_ID = AwId.of("limitless_blue_gravity");
    /** Fall guard armed by every pull, so its landing deals no fall damage. */
    private static final Identifier FALL_GUARD_ID = AwId.of("limitless_blue_fall_guard");
    /**
     * During a hold, serverTick syncs only when tickCount is a multiple of this, so every fifth
     * tick, four times a second.
     */
    private static final int SYNC_TICKS = 5;

    private static final String ANIM_POINT = "limitless_blue_point";
    private static final String ANIM_HOLD = "limitless_blue_hold";


    /**
     * Aim is captured at the moment of the press, so a later tap or hold uses where the player
     * looked when pressing, not when releasing; ticks counts serverTick calls since then.
     */
    private static final class Press {
        final BlueAim.Tap orb;
        final Vec3 pullTo;
        final Vec3 pullOrb; // where the hold's orb spawns
        int ticks;

        Press(BlueAim.Tap aim, Vec3 pullTo, Vec3 pullOrb) {
            this.orb = aim;
            this.pullTo = pullTo;
            this.pullOrb = pullOrb;
        }
    }

    /**
     * State of one running pull: travelled sums per-tick movement for the one-off mastery award,
     * rewarded keeps that award to once per hold, and ticks delays the arrival check.
     */
    private static final class Hold {
        final Vec3 target;
        final BlueOrbEntity orb;
        /** Player position on the previous tick, to measure movement. */
        Vec3 lastPos;
        double travelled;
        boolean rewarded;
        int ticks;

        Hold(Vec3 target, BlueOrbEntity orb, Vec3 from) {
            this.target = target;
            this.orb = orb;
            this.lastPos = from;
        }
    }

    private final Map<UUID, Press> presses = activeState();
    private final Map<UUID, Hold> holds = activeState();
    private final Map<UUID, BlueField> fields = playerState();
    private final FallGuard guard = new FallGuard(FALL_GUARD_ID, 10, 400);

    static final AbilityScaling.Entry PULL_RADIUS = new AbilityScaling.Entry(
            "radius", AbilityScaling.Unit.BLOCKS, AbilityScaling.Kind.MULTIPLIER, 8.0, 13, 0.0);

    // The press is checked against the cheaper of the tap's orb fee (10)
    // and the hold's opening cost (4).
    private static final float PRESS_COST = Math.min(10F, 4F);

    public BlueAbility() {
        super(ID, 10F, 0);
    }

    @Override
    public float staminaCost(Player viewer) {
        return PRESS_COST;
    }

    // Nothing is billed on activation; fireTap and startHold charge themselves.
    @Override
    public float staminaCost(net.minecraft.server.level.ServerPlayer player) {
        return 0F;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // No pointing pose while a hold is already running.
        return holds.containsKey(player.getUUID()) ? null : ANIM_POINT;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(3.0)
                .value("damage_per_second", AbilityScaling.Unit.RAW, 2.0)
                .add(PULL_RADIUS)
                .build();
    }

    @Override
    public String costLabel() {
        // Tap cost, then the hold's drain per second (0.6 per tick).
        return Math.round(billed(10F)) + " / "
                + Math.round(billed(12F)) + "/s";
    }

    @Override
    public int cooldownRemainingTicks(ServerPlayer player) {
        BlueField field = fields.get(player.getUUID());
        // A live field reports at least 1 tick, so a field whose ticksLeft has reached 0 still
        // shows as cooling down until tickFields removes it; without a field the cooldown is 0.
        return field != null ? Math.max(1, field.ticksLeft()) : 0;
    }

    @Override
    public int cooldownLengthTicks(ServerPlayer player) {
        return 43;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true; // fields and presses are level-bound
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second press is refused while a press or hold is pending, as is any press while
        // another Limitless power is casting.
        if (presses.containsKey(player.getUUID()) || holds.containsKey(player.getUUID())
                || LimitlessPower.castingOther(player, this)) {
            return fail(player, "awakened.fail.busy");
        }
        PowerResource resource = resource(player);
        // Affordability is tested against the cheaper 4-point hold cost, so a player with 6
        // stamina passes here and can start a hold, but is refused if the press becomes a 10-point
        // tap.
        if (!resource.canAfford(player, billed(PRESS_COST))) {
            resource.refuse(player);
            return failSilently(player);
        }
        // All aim is resolved now: the tap's placement, the pull target from BlueMotion and the
        // hold orb's spawn point.
        Press press = new Press(BlueAim.tap(player), BlueMotion.target(player),
                BlueAim.hold(player));
        // Chaining skips the press stage entirely, so no tap can come from mid-air after a pull.
        if (chains(player)) {
            // Airborne after a pull: start the next hold right away.
            return startHold(player, press) || failSilently(player);
        }
        presses.put(player.getUUID(), press);
        return true; // stamina is charged when the tap fires or the hold starts
    }

    private boolean chains(ServerPlayer player) {
        return guard.armed(player) && !player.onGround() && !player.isInWater();
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // The guard learns whether a hold is active before anything else runs this tick.
        guard.tick(player, holds.containsKey(player.getUUID()));
        tickFields(player);
        Press press = presses.get(player.getUUID());
        // ticks is pre-incremented, so the press becomes a hold on the eighth serverTick after
        // activate; a release before then takes the tap path in onRelease instead.
        if (press != null && ++press.ticks >= 8) {
            presses.remove(player.getUUID());
            // A hold started here is ticked below in the same call, so its first tickHold runs at
            // once.
            startHold(player, press);
        }
        Hold hold = holds.get(player.getUUID());
        if (hold != null) {
            tickHold(player, hold);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // Removing the press first means only one path handles a release: a pending press fires a
        // tap, otherwise a running hold ends. With neither, release does nothing.
        Press press = presses.remove(player.getUUID());
        if (press != null) {
            fireTap(player, press);
            return;
        }
        if (holds.containsKey(player.getUUID())) {
            endHold(player, false);
        }
    }

    private void fireTap(ServerPlayer player, Press press) {
        // The press has already been removed, so a tap that can't pay 10 ends with a refusal and
        // no field.
        if (!charge(player, 10F)) {
            resource(player).refuse(player);
            return;
        }
        BlueOrbEntity orb = BlueOrbEntity.spawn(player.level(), press.orb.resolve(player), false);
        // Storing the field is what lets cooldownRemainingTicks, orbAlong and popAt see it.
        fields.put(player.getUUID(), new BlueField(player, orb, balanceKey()));
        PowerService.sync(player);
    }

    private void tickFields(ServerPlayer player) {
        BlueField field = fields.get(player.getUUID());
        if (field == null) {
            return;
        }
        // A false return from field.tick means the field is over; it is dropped and a sync
        // follows.
        if (field.tick(player, player.level())) {
            // A live field suppresses stamina regen.
            StaminaSystem.suppressRegen(PowerService.data(player), player.level().getGameTime());
        } else {
            fields.remove(player.getUUID());
            PowerService.sync(player);
        }
    }

    /** Distance along the ray to the player's field, or {@code max} without one. */
    @Override
    public double orbAlong(ServerPlayer player, Vec3 from, Vec3 dir, double max) {
        BlueField field = fields.get(player.getUUID());
        return field != null ? field.orbAlong(player.level(), from, dir, max) : max;
    }

    @Override
    public List<BluePop> popAt(ServerPlayer player, Vec3 at) {
        BlueField field = fields.get(player.getUUID());
        ServerLevel level = player.level();
        // One field per player is kept, so at most one pop comes back; it leaves the map before
        // pop runs, so later queries no longer see it.
        if (field != null && field.touches(level, at)) {
            // The point touches the player's field: it pops and is gone.
            fields.remove(player.getUUID());
            PowerService.sync(player);
            return List.of(field.pop(level));
        }
        return List.of();
    }

    private boolean startHold(ServerPlayer player, Press press) {
        // A carried body can't start a pull.
        if (PulledBody.carried(player)) {
            return fail(player, "awakened.limitless.blue_cannot_pull");
        }
        // The 4-point opening cost is charged only after the carry check, so a refused pull costs
        // nothing.
        if (!charge(player, 4F)) {
            resource(player).refuse(player);
            return false;
        }
        ServerLevel level = player.level();
        BlueOrbEntity orb = BlueOrbEntity.spawn(level, press.pullOrb, true);
        // lastPos starts at the current position, so the first tickHold measures movement from
        // where the pull began.
        holds.put(player.getUUID(), new Hold(press.pullTo, orb, player.position()));
        BlueHoldState.set(player, BlueHoldState.of(player).pulling(press.pullTo));
        PowerService.playAnimation(player, ANIM_HOLD, true);
        // tickHold reapplies the same 0.03 every tick, and endHold clears it by GRAVITY_ID.
        GravityOverride.set(player, GRAVITY_ID, 0.03);
        // Fall distance is reset from the press on, and again every tick of the hold.
        player.resetFallDistance();
        guard.arm(player);
        LimitlessFx.pullStarted(level, player);
        return true;
    }

    private void tickHold(ServerPlayer player, Hold hold) {
        hold.ticks++;
        Vec3 pos = player.position();
        // Movement is measured and added to travelled before any exit check, so even the ending
        // tick counts.
        double moved = pos.distanceTo(hold.lastPos);
        hold.lastPos = pos;
        hold.travelled += moved;
        // A jump of over 6 blocks in one tick, a forced let-go or a dead orb ends the pull without
        // arrival.
        if (moved > 6.0 || PulledBody.mustLetGo(player) || !hold.orb.isAlive()) {
            endHold(player, false);
            return;
        }
        // The arrival check waits until the third hold tick; from then on, coming within 0.6 of
        // the target ends the hold with arrived set.
        if (hold.ticks > 2 && BlueMotion.arrived(pos, hold.target, 0.6)) {
            endHold(player, true);
            return;
        }
        // The hold drains stamina every tick and ends once it can't be paid.
        PowerResource resource = resource(player);
        // At 0.6 per tick the hold costs 12 a second before billing, the figure costLabel shows.
        float drain = billed(0.6F);
        if (!resource.canAfford(player, drain)) {
            PowerService.feedback(player, 0);
            endHold(player, false);
            return;
        }
        resource.sustain(player, drain);
        // Throttled sync keeps the client's stamina bar current during the hold.
        if (player.tickCount % SYNC_TICKS == 0) {
            PowerService.sync(player);
        }
        // The award needs at least 8 blocks of total pull movement and a foe within 8 blocks; once
        // it is given, rewarded blocks it for the rest of this hold.
        if (!hold.rewarded && hold.travelled >= 8.0) {
            LivingEntity foe = foeNear(player);
            if (foe != null) {
                hold.rewarded = true;
                MasterySystem.award(player, MasteryReason.HIT, foe);
            }
        }
        // Gravity, fall distance and the guard are refreshed every tick, so they stay in force for
        // as long as the pull lasts.
        GravityOverride.set(player, GRAVITY_ID, 0.03);
        player.resetFallDistance();
        guard.arm(player);
        LimitlessFx.pulling(player, moved);
    }

    private void endHold(ServerPlayer player, boolean arrived) {
        // Hold state and gravity are reset even when no hold was stored, so clearPlayer's
        // unconditional call always leaves them cleared.
        Hold hold = holds.remove(player.getUUID());
        BlueHoldState.set(player, BlueHoldState.of(player).ended());
        GravityOverride.clear(player, GRAVITY_ID);
        if (hold == null) {
            return;
        }
        PowerService.stopHeldAnimation(player, ANIM_HOLD);
        hold.orb.letGo();
        player.resetFallDistance();
        // Re-arming the guard keeps the landing safe and allows chaining.
        guard.arm(player);
        LimitlessFx.pullEnded(player);
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The pending press goes first, then any hold, then the field, which is ended in its
        // level, then the guard, before the base class clears its own state.
        presses.remove(player.getUUID());
        endHold(player, false);
        BlueField field = fields.remove(player.getUUID());
        if (field != null) {
            field.end(player.level());
        }
        guard.clear(player);
        super.clearPlayer(player);
    }

    @Nullable
    private static LivingEntity foeNear(ServerPlayer player) {
        // The search box is the player's bounding box grown by 8 in every direction; the first
        // match, in the order the level returns, is taken.
        List<LivingEntity> near = player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(8.0),
                e -> e != player && e.isAlive() && Foes.counts(player, e));
        return near.isEmpty() ? null : near.get(0);
    }

}
