package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.progression.BalanceConfig;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.AbilityBalance;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Heavy Hand.</b> Grab the living thing in the crosshair and hold it.
 * Release decides what happens:
 * <ul>
 *   <li><b>Tap</b> (release within {@link #TAP_WINDOW} ticks). Without shift a
 *       <b>yank</b> flings the target toward you, landing {@code YANK_REACH}
 *       blocks in front of you; with shift a <b>shove</b> pushes it away.</li>
 *   <li><b>Hold</b> ({@link #HOLD_TICKS} ticks). The fist closes: without shift
 *       the target is <b>crushed</b>, with shift it is <b>launched</b>.</li>
 * </ul>
 *
 * <p>While held, the target shudders. A hold breaks if the target dies, leaves
 * the level, strays past the leash or may no longer be harmed. Tap and hold
 * never both fire on one press.
 */
public final class HeavyHandAbility extends Ability {

    public static final String ID = "heavy_hand";
    public static final float TAP_COST = 10f;
    public static final float HOLD_COST = 18f;
    public static final double RANGE = 24.0;
    public static final String CRUSH_FEAT = "graviton_crush";

    /** Hold this long and the fist closes. Under it, a release is a tap. */
    public static final int HOLD_TICKS = 8;
    /** A tap must release within this window (ticks) to count as a tap, not a hold. */
    public static final int TAP_WINDOW = 7;

    /** Auto-aim cone around the crosshair. */
    private static final double AIM_CONE_DEG = 3.0;

    /** Give up on a hold whose target strays this far. */
    private static final double LEASH = 30.0;

    private static final float YANK_DAMAGE = 4f; // 2 hearts
    private static final float SHOVE_DAMAGE = 2f;
    /** How far short of the caster the yank drops. */
    private static final double YANK_REACH = 1.6;
    private static final double SHOVE_STRENGTH = 2.2;
    private static final double SHOVE_LIFT = 0.45;

    private static final String ANIM_YANK = "heavy_hand_yank";
    private static final String ANIM_SHOVE = "heavy_hand_shove";
    private static final String ANIM_CRUSH = "heavy_hand_crush";
    private static final String ANIM_LAUNCH = "heavy_hand_launch";

    /** Look range used to tell a target that is merely too far from no target at all. */
    private static final double FAR_LOOK = 64.0;

    // ---------------------------------------------------------------- ability

    /** One player's in-progress hold. */
    private static final class Hold {
        final LivingEntity target;
        boolean shift;
        int ticks;

        Hold(LivingEntity target, boolean shift) {
            this.target = target;
            this.shift = shift;
        }
    }

    /** player -> in-progress hold, while they're still gripping the input. */
    private final Map<UUID, Hold> holds = activeState();

    /** Runtime for the bodies the hand slides, launches and crushes. */
    private final HeavyHandBodies bodies = new HeavyHandBodies(balanceKey());

    public HeavyHandAbility() {
        super(ID, TAP_COST, 0);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f; // each fire point pays its own cost
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    /** A hold is cancelled when the player changes dimension. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Press: grab what the crosshair is on. Validated up front so a miss is free. */
    @Override
    public boolean activate(ServerPlayer player) {
        // One hold per player: a second press while gripping is refused, so the map never holds
        // two grips for one player.
        if (this.holds.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        PowerResource resource = resource(player);
        // Only the tap price is checked here and nothing is charged. HOLD_COST is checked when the
        // fist closes, so a player may grab with enough for a tap and still fizzle at the hold.
        if (!resource.canAfford(player, cost(TAP_COST))) {
            resource.refuse(player);
            return failSilently(player);
        }

        LivingEntity target = AimUtil.aimedLivingSoft(player, RANGE, AIM_CONE_DEG,
                e -> validTarget(player, e));
        // An empty aim charges nothing; refuseAim only picks which failure message to show.
        if (target == null) {
            return refuseAim(player);
        }

        Hold hold = new Hold(target, player.isShiftKeyDown());
        this.holds.put(player.getUUID(), hold);
        HeavyHandFx.press(player.level(), player, target);
        // The fist starts fully open (0) on the press tick.
        show(player, hold, 0f);
        return true; // no cost until release decides tap vs hold
    }

    @Override
    public void serverTick(ServerPlayer player) {
        ServerLevel level = player.level();
        // The bodies tick every tick, whether or not a hold is in progress.
        this.bodies.tick(player, level);

        Hold hold = this.holds.get(player.getUUID());
        if (hold == null) {
            return;
        }
        // The counter rises before the checks, so on the eighth tick after the press it reaches
        // HOLD_TICKS and the hold fires.
        hold.ticks++;

        // It died, left the level, wandered off or may no longer be harmed: the grip fails.
        if (!stillHeld(player, level, hold.target)) {
            this.holds.remove(player.getUUID());
            lose(player, level, hold);
            return;
        }

        // Read the live shift state every tick.
        hold.shift = player.isShiftKeyDown();
        // Fist closure runs from 0 to 1, e.g. tick 4 gives 4/8 = 0.5, and it is capped at 1.
        float fist = Math.min(1f, hold.ticks / (float) HOLD_TICKS);
        show(player, hold, fist);
        HeavyHandFx.holding(level, player, hold.target, hold.shift, fist, hold.ticks);
        shudder(hold.target, hold.shift, fist, level);

        if (hold.ticks >= HOLD_TICKS) {
            // The entry is removed before firing, so a later release finds nothing and cannot also
            // fire a tap.
            this.holds.remove(player.getUUID());
            end(player, hold);
            fireHold(player, level, hold);
        }
    }

    /** Release decides: a quick tap fires the throw; otherwise the grip is lost. */
    @Override
    public void onRelease(ServerPlayer player) {
        // Removing first means a hold that already fired or was lost in serverTick returns here as
        // null.
        Hold hold = this.holds.remove(player.getUUID());
        if (hold == null) {
            return; // not gripping
        }
        ServerLevel level = player.level();
        // The target is checked again because it may have died or left since the last tick.
        if (hold.ticks <= TAP_WINDOW && stillHeld(player, level, hold.target)) {
            // The hold animation stops before the tap plays its own.
            end(player, hold);
            // The tap follows the shift state: shove (shift) / yank (free).
            hold.shift = player.isShiftKeyDown();
            fireTap(player, level, hold);
        } else {
            // Not a tap or the target is gone: fizzle, nothing charged.
            lose(player, level, hold);
        }
    }

    /** Drop a gripping hold so no stale input lingers. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        Hold hold = this.holds.remove(player.getUUID());
        if (hold != null) {
            // Unlike lose, this ends the hold quietly: no fizzle and no failure message.
            end(player, hold);
        }
        // Reset the fist visual and release any bodies.
        HeavyHandVisual.set(player, HeavyHandVisual.NONE);
        this.bodies.release(player);
        super.clearPlayer(player);
    }

    // ---------------------------------------------------------------- fire points

    /** Tap: the quick snap. Shove (shift) or yank (no shift). */
    private void fireTap(ServerPlayer player, ServerLevel level, Hold hold) {
        if (!pay(player, level, TAP_COST, hold)) {
            return;
        }
        LivingEntity target = hold.target;
        // The position is taken before any velocity change, so the yank effect can draw from where
        // the target started.
        Vec3 was = target.position();

        // The grip visibly snaps into the throw.
        snap(player, hold.shift ? 1 : 0);

        if (hold.shift) {
            // Shove: damage first, then push it away and let the bodies runtime slide it.
            PowerService.playAnimation(player, ANIM_SHOVE);
            hit(player, level, target, SHOVE_DAMAGE);
            HeavyHandFx.shove(level, player, target);
            GravitySupport.shove(target, player.position(), SHOVE_STRENGTH, SHOVE_LIFT);
            this.bodies.slide(player, target);
        } else {
            // Yank: fling it to a spot YANK_REACH blocks in front of you. Computing
            // dest -> launch velocity keeps the landing the same at any range.
            PowerService.playAnimation(player, ANIM_YANK);
            hit(player, level, target, YANK_DAMAGE);
            Vec3 toward = AimUtil.horizontalDir(player.position(), target.position());
            Vec3 dest = player.position().add(toward.scale(YANK_REACH));
            Vec3 vel = yankVelocity(target.position(), dest, target.onGround());
            target.setDeltaMovement(vel);
            // Marks the entity so the new velocity is sent to clients this tick.
            target.hurtMarked = true;
            // Resetting fall distance stops the fling from adding to a fall already underway.
            target.fallDistance = 0f;
            HeavyHandFx.yank(level, player, target, was);
        }
        MasterySystem.award(player, MasteryReason.HIT, target);
    }

    /** Hold: close the fist. Launch (shift) or crush (no shift). */
    private void fireHold(ServerPlayer player, ServerLevel level, Hold hold) {
        if (!pay(player, level, HOLD_COST, hold)) {
            return;
        }
        HeavyHandFx.commit(level, player, hold.target, hold.shift);
        // Snap kind 3 for a launch, 2 for a crush.
        snap(player, hold.shift ? 3 : 2);

        if (hold.shift) {
            // Launch: hand the target to the bodies runtime.
            PowerService.playAnimation(player, ANIM_LAUNCH);
            // Only the launch awards mastery here. The crush hands off to the bodies runtime
            // without an award.
            this.bodies.launch(player, level, hold.target);
            MasterySystem.award(player, MasteryReason.HIT, hold.target);
            return;
        }
        // Crush: hand the target to the bodies runtime.
        PowerService.playAnimation(player, ANIM_CRUSH);
        this.bodies.crush(player, level, hold.target);
    }

    // ---------------------------------------------------------------- targeting

    /** A valid grab: alive, real, not yourself, harmable, not fighting for you. */
    private static boolean validTarget(ServerPlayer player, LivingEntity e) {
        return e != player
                && e.isAlive()
                && !e.isSpectator()
                && Harm.allowed(player, e)
                && !Foes.fightsFor(player, e)
                // Never an invulnerable (e.g. creative) player.
                && !(e instanceof Player p && p.getAbilities().invulnerable);
    }

    /** Say why nothing answered: too far, an ally, or nothing in the crosshair. */
    private boolean refuseAim(ServerPlayer player) {
        // The same filter already missed within RANGE, so a hit out to FAR_LOOK must lie past
        // RANGE.
        LivingEntity afar = AimUtil.aimedLivingSoft(player, FAR_LOOK, AIM_CONE_DEG,
                e -> validTarget(player, e));
        if (afar != null) {
            return fail(player, "awakened.graviton.hand_too_far", (int) RANGE);
        }
        // Something is in range but can't be grabbed: tell the player if it's an ally.
        LivingEntity any = AimUtil.aimedLivingSoft(player, RANGE, AIM_CONE_DEG,
                e -> e != player && e.isAlive() && !e.isSpectator());
        if (any != null) {
            return fail(player, (Foes.fightsFor(player, any) || !Harm.allowed(player, any))
                    ? "awakened.graviton.hand_ally"
                    : "awakened.graviton.no_target");
        }
        return fail(player, "awakened.graviton.no_target");
    }

    /** Still alive, still present, still inside the leash, still harmable. */
    private static boolean stillHeld(ServerPlayer player, ServerLevel level, LivingEntity target) {
        return target.isAlive()
                && !target.isRemoved()
                && target.level() == level
                && target.distanceToSqr(player) <= LEASH * LEASH
                && Harm.allowed(player, target);
    }

    // ---------------------------------------------------------------- grip

    /** End the hold's effects and stop the animation. */
    private static void end(ServerPlayer player, Hold hold) {
        HeavyHandFx.holdEnd(player, hold.target);
        PowerService.stopAnimation(player);
    }

    /** The grip slipped: end, fizzle, explain, charge nothing. */
    private void lose(ServerPlayer player, ServerLevel level, Hold hold) {
        end(player, hold);
        snap(player, 4);
        HeavyHandFx.fizzle(level, player, hold.target);
        fail(player, "awakened.graviton.hand_lost");
    }

    /** Charge one fire point; on a shortfall, refuse and fizzle. */
    private boolean pay(ServerPlayer player, ServerLevel level, float base, Hold hold) {
        // Cost is charged only here, at the moment a tap or hold fires.
        if (charge(player, cost(base))) {
            return true;
        }
        resource(player).refuse(player);
        snap(player, 4); // out of stamina: the grip slips
        HeavyHandFx.fizzle(level, player, hold.target);
        return false;
    }

    // ---------------------------------------------------------------- fist

    /** Push the live fist state: which mob the palm grips, how far it has closed, and the shift state. */
    private static void show(ServerPlayer player, Hold hold, float amount) {
        HeavyHandVisual.set(player, HeavyHandVisual.of(player)
                .holding(hold.target.getId(), amount, hold.shift));
    }

    /** Fire a one-shot grip beat: 0 yank, 1 shove, 2 crush, 3 launch, 4 lost. */
    private static void snap(ServerPlayer player, int kind) {
        HeavyHandVisual.set(player, HeavyHandVisual.of(player).snapped(kind));
    }

    // ---------------------------------------------------------------- how it lands

    private float cost(float base) {
        // For example, a 10 base with a config multiplier of 1.5 and a balance multiplier of 1.0
        // costs 15.
        return base * BalanceConfig.staminaMultiplier()
                * AbilityBalance.staminaMultiplier(balanceKey());
    }

    /** Mastery-scaled damage dealt without knockback. */
    private void hit(ServerPlayer player, ServerLevel level, LivingEntity target, float base) {
        float damage = MasteryScaling.scaledDamage(base, player, balanceKey(), new float[0]);
        Dmg.hurtNoKnockback(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
    }

    /**
     * The held target trembles: a small random sideways jitter that grows as the
     * fist closes, a slight rise with shift and a sink without. Any downward
     * velocity is damped and carried into the new vertical speed.
     */
    private static void shudder(LivingEntity target, boolean launch, float fist, ServerLevel level) {
        // Players are left alone because overwriting their velocity every tick would take away
        // their own movement.
        if (target instanceof Player) {
            return; // players are left alone
        }
        // Jitter runs from ±0.04 at an open fist to ±0.09 when closed, and it replaces horizontal
        // speed, so the target cannot walk away.
        double amount = 0.04 + 0.05 * fist;
        double jx = (level.random.nextDouble() - 0.5) * 2.0 * amount;
        double jz = (level.random.nextDouble() - 0.5) * 2.0 * amount;
        // With shift the lift is 0.02 to 0.05. Without shift the sink is -0.06 to -0.12.
        double jy = launch ? (0.02 + 0.03 * fist) : (-0.06 - 0.06 * fist);
        Vec3 vel = target.getDeltaMovement();
        // Upward speed is dropped; any fall keeps 30% of its speed, so the target cannot build up
        // a fall.
        target.setDeltaMovement(jx, Math.min(vel.y, 0.0) * 0.3 + jy, jz);
        target.hurtMarked = true;
    }

    // ---------------------------------------------------------------- ballistics

    /**
     * The launch velocity that carries an entity from {@code from} to {@code dest}.
     * The vertical speed is picked from the distance and the rise; the airtime is
     * simulated with gravity 0.08 and drag 0.98 per tick; the horizontal speed is
     * then solved from the geometric sum of the horizontal drag (0.546 on the
     * first tick when {@code grounded}, 0.91 otherwise).
     */
    static Vec3 yankVelocity(Vec3 from, Vec3 dest, boolean grounded) {
        double dx = dest.x - from.x;
        double dz = dest.z - from.z;
        double dy = dest.y - from.y;
        double reach = Math.sqrt(dx * dx + dz * dz);
        // The peak rises with the distance and any climb, clamped to [0.3, 1.3].
        final double peakGain = 0.025;
        final double slope = 0.12;
        // For example, a reach of 10 on level ground gives 0.3 + 0.25 = 0.55. At a reach of 40 the
        // result of 1.3 already hits the cap.
        double vy = Math.min(1.3, Math.max(0.3,
                0.3 + peakGain * reach + Math.max(0.0, dy) * slope));
        // A zero reach would divide by zero below, so the target is only lifted.
        if (reach < 1.0E-4) {
            return new Vec3(0, vy, 0);
        }
        // Ticks in the air until it falls back to the destination height.
        final double gravity = 0.08;
        final double drag = 0.91;
        int airtime = 1;
        // The loop is capped at 60 ticks. With vy 0.55 and dy 0, it drops below the start on tick
        // 15.
        for (double y = 0, v = vy; airtime < 60; airtime++) {
            y = y + v;
            v = (v - gravity) * 0.98;
            if (v < 0 && y <= dy) {
                break;
            }
        }
        double start = grounded ? 0.546 : drag; // first tick, then airborne
        // This is one full tick, then a geometric series over the remaining airtime-1 ticks. For
        // airtime 15 it gives 8.41 airborne and 5.45 grounded.
        double travel = 1.0 + start * (1.0 - Math.pow(drag, airtime - 1)) / (1.0 - drag);
        // For a reach of 10 this gives about 1.19 per tick airborne and 1.84 grounded, since
        // ground friction eats most of the first tick.
        double vhoriz = reach / travel; // level speed that lands on dest, direction preserved
        return new Vec3(dx / reach * vhoriz, vy, dz / reach * vhoriz);
    }
}
