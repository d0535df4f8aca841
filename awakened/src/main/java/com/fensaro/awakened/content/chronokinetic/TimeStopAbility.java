/*
 * Runs one time-stop field per caster. activate opens a Field that freezes controllable living
 * entities and moving projectiles within a mastery-scaled radius. serverTick then keeps the field
 * alive: it freezes newcomers, pins every held entity to its anchor, drains stamina and moves the
 * field through its two phases. A field stays open until resolve stamps resolvedAt, then resolves
 * for 15 game ticks before end thaws everything and removes it from the per-player map. That map
 * entry is the single marker of a running field, and the cost, isActive and animation methods all
 * read it.
 */
package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeamTimeLock;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Chronokinetic time stop — bring everything in reach to a halt.
 *
 * <p><b>Sequence.</b> Activation freezes every controllable living
 * entity in reach plus every projectile in flight into one held field
 * around the cast position. While it runs the caster keeps moving, with
 * speed and haste, and entities or projectiles entering the field are
 * frozen as well. Activating again (after a short minimum hold)
 * resolves it early; otherwise it resolves on its own after a fixed
 * time or when stamina runs dry, and ends shortly after resolving. A
 * dimension change ends it at once.
 *
 * <p><b>Cost shape.</b> Half the base stamina bar is charged up front;
 * while the field holds, the ability's effective cost is drained
 * gradually on top of that.
 *
 * <p>Allies of the caster are held too, but only while the team time
 * lock is engaged.
 */
public final class TimeStopAbility extends Ability {

    private static final float COST = 50f;
    private static final int UNLOCK = 10;
    private static final double BASE_RADIUS = 18.0;
    /** Share of the base stamina bar paid up front. */
    private static final float UPFRONT_SHARE = 0.5f;
    /** Ticks over which the effective cost is drained while the field holds. */
    private static final int DRAIN_TICKS = 80;
    /**
     * A field must run this many of its own ticks before a second press can resolve it; earlier
     * presses fail silently.
     */
    private static final int MIN_HOLD_TICKS = 10;
    /**
     * While draining, power data is synced on every fifth player tick, or at once when the bar
     * runs dry.
     */
    private static final int SYNC_INTERVAL = 5;

    /**
     * Holds one field per caster UUID; having an entry is what makes the ability active and its
     * press free.
     */
    private final Map<UUID, Field> fields = playerState();

    public TimeStopAbility() {
        super("time_stop", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().radius(BASE_RADIUS).build();
    }

    /** Half the bar to start a field; nothing to resolve a running one. */
    @Override
    public float staminaCost(ServerPlayer player) {
        // Starting a field costs upfront(), so a base max of 100 gives 50. The resolve press is
        // free, and the gradual drain in serverTick is charged separately from this price.
        return fields.containsKey(player.getUUID()) ? 0f : upfront();
    }

    @Override
    public String costLabel() {
        // The label shows the billed upfront share, cut to a whole number by the int cast.
        return String.valueOf((int) billed(upfront()));
    }
    @Override
    public float staminaCost(Player viewer) {
        // Client counterpart of the server cost. It relies on the predicate installed through
        // watchClientFields, so until one is installed every viewer sees the full upfront price.
        return ownFieldRunning(viewer) ? 0f : upfront();
    }
    @Override
    public String costLabel(Player viewer) {
        return ownFieldRunning(viewer) ? "0" : costLabel();
    }

    /** Client-side view of which players have a running field, since the
     *  server-side state is not visible there. */
    private static volatile IntPredicate clientFieldRunning = id -> false;

    /**
     * Swaps in the predicate, which is tested with entity network ids rather than UUIDs. The field
     * is volatile so a predicate set on one thread is seen by readers on another.
     */
    public static void watchClientFields(IntPredicate running) {
        clientFieldRunning = running;
    }
    private static boolean ownFieldRunning(Player viewer) {
        // A null viewer counts as having no running field.
        return viewer != null && clientFieldRunning.test(viewer.getId());
    }

    @Override
    public boolean isActive(ServerPlayer player) {
        return fields.containsKey(player.getUUID());
    }

    @Override
    public boolean ignoresSealWhileActive() {
        return true;
    }

    @Override
    public boolean occupiesHands(ServerPlayer player) {
        return false;
    }

    private static float upfront() {
        return StaminaSystem.baseMax() * UPFRONT_SHARE;
    }

    /** Only the cast that opens a field plays the animation; the resolve
     *  press plays none. */
    @Override
    public String activationAnimation(ServerPlayer player) {
        Field field = fields.get(player.getUUID());
        // True only for a field that has not been ticked yet, which is the one activate has just
        // stored. A resolve press finds elapsed at least MIN_HOLD_TICKS or the field already
        // resolving, so it plays nothing.
        return field != null && field.elapsed == 0 && !field.resolving() ? id() : null;
    }

    /** Activating while a field runs resolves it, once it has held for
     *  the minimum time. */
    @Override
    public boolean activate(ServerPlayer player) {
        Field running = fields.get(player.getUUID());
        if (running != null) {
            // Pressing again during the resolve phase, or before the field has held 10 ticks, is
            // refused without a message and changes nothing.
            if (running.resolving() || running.elapsed < MIN_HOLD_TICKS) return failSilently(player);
            resolve(player, running);
            return true;
        }

        ServerLevel level = player.level();
        Vec3 center = player.position();
        double radius = MasteryScaling.scaled(BASE_RADIUS, player);
        // Per-tick sustain drain: the effective cost spread over DRAIN_TICKS.
        Field field = new Field(level, center, radius, effectiveCost(player) / DRAIN_TICKS);
        // The full list of nearby living entities is kept because lockAllies later picks allies
        // from it. Only the controllable subset is frozen as targets.
        List<LivingEntity> around = AimUtil.livingAround(player, center, radius);
        List<LivingEntity> caught = Harm.controllable(player, around);
        for (LivingEntity target : caught) field.freeze(target);
        for (Projectile p : projectilesAround(level, center, radius)) field.freezeProjectile(p);
        // When both lists are empty nothing was frozen, so returning here leaves no entity held
        // and no field stored. Allies alone never justify a field, because they are added only
        // after this check.
        if (field.frozen.isEmpty() && field.projectiles.isEmpty()) {
            return fail(player, "awakened.chronokinetic.timestop_empty");
        }
        // Allies are added before the field is stored, so the first tick already finds them in
        // frozen.
        lockAllies(player, field, around);
        fields.put(player.getUUID(), field);
        // Mastery is awarded only for targets caught at cast time; newcomers frozen later award
        // none.
        MasterySystem.award(player, MasteryReason.HIT, caught);
        ChronoFx.timeStop(level, player, center, radius, 160);
        player.displayClientMessage(Component.translatable(
                "awakened.chronokinetic.time_stopped", caught.size()).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Field field = fields.get(player.getUUID());
        if (field == null) return;
        ServerLevel level = player.level();

        // Both effects last 8 ticks and are renewed every tick, so they lapse shortly after the
        // field is removed. Amplifier 1 means level II.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 8, 1, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, 8, 1, false, false));

        // Sustained drain while the field holds; an empty bar marks the
        // field to resolve. While resolving, or with infinite stamina,
        // regen is only suppressed.
        PowerData data = PowerService.data(player);
        if (field.resolving() || data.infiniteStamina()) {
            StaminaSystem.suppressRegen(data, level.getGameTime());
        } else {
            // Example: an effective cost of 40 gives a drain of 0.5 per tick, so 80 ticks take the
            // full 40 again. A field can run up to 145 ticks, so a full run drains more than one
            // effective cost. A return of zero or less marks the bar as empty.
            float got = StaminaSystem.drainSustained(data, level.getGameTime(), field.drain);
            // The flag is never cleared, and it triggers resolve further down in this same tick.
            if (got <= 0f) field.outOfStamina = true;
            if (field.outOfStamina || player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
        }

        // Freeze newcomers: entities and projectiles entering the field
        // before it resolves.
        List<LivingEntity> around = AimUtil.livingAround(player, field.center, field.radius);
        // The ids set keeps an entity that is already held from being frozen twice and given a new
        // anchor.
        if (!field.resolving()) {
            for (LivingEntity target : Harm.controllable(player, around)) {
                if (!field.ids.contains(target.getId())) field.freeze(target);
            }
            for (Projectile p : projectilesAround(level, field.center, field.radius)) {
                if (!field.projIds.contains(p.getId())) field.freezeProjectile(p);
            }
        }
        // Drop the dead, counting foes the caster defeated.
        field.frozen.removeIf(f -> {
            if (f.target.isAlive()) return false;
            // Allies never count as kills. Kills only feed the feat check in end.
            if (!f.ally && Foes.defeatedBy(f.target, player)) field.kills++;
            // Releasing the dead entity and dropping its id keeps ids in step with frozen.
            ChronoSupport.release(f.target);
            field.ids.remove(f.target.getId());
            return true;
        });
        // Runs after the dead are removed, so the lock is judged against the living held targets.
        lockAllies(player, field, around);
        // Keep every frozen entity at its anchor.
        for (Frozen f : field.frozen) ChronoSupport.hold(f.target, f.anchor);
        // Drop projectiles that no longer exist.
        field.projectiles.removeIf(p -> {
            if (p.isAlive()) return false;
            ChronoSupport.releaseProjectile(p);
            return true;
        });

        // This is a post-increment, so the effects see the count from before this tick while the
        // 145 check sees it after. A field that is never resolved early therefore resolves during
        // its 145th tick.
        int elapsed = field.elapsed++;
        // Minus one while the field is open. Afterwards it counts game ticks since the resolve,
        // measured by the level clock rather than by elapsed.
        int sinceResolve = field.sinceResolve();
        ChronoFx.timeStopTick(player, elapsed, sinceResolve);
        // Once resolving, the field lasts 15 game ticks before end thaws everything; an open field
        // resolves on an empty bar or at 145 ticks.
        if (field.resolving()) {
            if (sinceResolve >= 15) end(player, field, field.level);
        } else if (field.outOfStamina || field.elapsed >= 145) {
            resolve(player, field);
        }
    }

    /** Starts the resolve; the field ends a short while later. */
    private static void resolve(ServerPlayer player, Field field) {
        // Stamping the current game time is the only thing that moves the field into its resolving
        // phase. From then on newcomer freezing and new ally locking stop, while held entities are
        // still pinned until end.
        field.resolvedAt = field.level.getGameTime();
        ChronoFx.timeStopResolve(field.level, player, field.center, field.radius);
    }

    /** Holds the caster's allies in the field while the team time lock
     *  is engaged, and releases held allies once it is not. */
    private static void lockAllies(ServerPlayer player, Field field, List<LivingEntity> around) {
        // Whether the lock holds is judged against every currently frozen target, allies included.
        boolean engaged = TeamTimeLock.engaged(
                player, Iterables.transform(field.frozen, Frozen::target));
        // Release held allies when the lock disengaged or they are no
        // longer allied.
        field.frozen.removeIf(f -> {
            // Targets caught as foes are never released here.
            if (!f.ally) return false;
            if (engaged && TeamTimeLock.allied(player, f.target)) return false;
            ChronoSupport.release(f.target);
            field.ids.remove(f.target.getId());
            return true;
        });
        // No new allies join once the field is resolving. Allies already held stay until the lock
        // disengages or end runs.
        if (!engaged || field.resolving()) return;
        // Unlike targets, allies are drawn from the whole nearby list, not only the controllable
        // subset.
        for (LivingEntity ally : around) {
            if (field.ids.contains(ally.getId())) continue;
            if (!TeamTimeLock.allied(player, ally)) continue;
            field.freeze(ally, true);
            TeamTimeLock.tellHeld(player, ally, "awakened.team.time_held_stop");
        }
    }

    private void end(ServerPlayer player, Field field, ServerLevel level) {
        // Three or more foes that died while held and were defeated by the caster earn the feat.
        if (field.kills >= 3) QuestSystem.feat(player, "chrono_stopped_execution");
        release(field);
        fields.remove(player.getUUID());
        ChronoFx.timeStopEnd(level, player, field.center, field.radius);
    }

    /** Thaws every entity and projectile held by the field. */
    private static void release(Field field) {
        for (Frozen f : field.frozen) ChronoSupport.release(f.target);
        for (Projectile p : field.projectiles) ChronoSupport.releaseProjectile(p);
    }

    /** The field belongs to the level it was cast in, so it ends with the
     *  dimension change. */
    @Override
    public void onDimensionChange(ServerPlayer player, ServerLevel from) {
        Field field = fields.get(player.getUUID());
        // Uses the level stored at cast time, not the one the player is entering, so the end
        // effects play where the field was.
        if (field != null) end(player, field, field.level);
    }

    /** Ends the field without the feat check, but releases everything
     *  the same way. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // The entry is removed before releasing, unlike in end. Kills are not checked here, so no
        // feat is granted.
        Field field = fields.remove(player.getUUID());
        if (field != null) {
            release(field);
            ChronoFx.timeStopEnd(field.level, player, field.center, field.radius);
        }
        super.clearPlayer(player);
    }

    /** Moving, live projectiles within the radius. */
    private static List<Projectile> projectilesAround(ServerLevel level, Vec3 center, double radius) {
        // The box is a cube with sides twice the radius, 36 blocks for a radius of 18. The filter
        // trims it to a sphere and keeps only projectiles faster than 0.01 blocks per tick
        // (squared speed above 1.0E-4), so resting ones are skipped.
        return level.getEntitiesOfClass(
                Projectile.class,
                new AABB(center, center).inflate(radius),
                p -> p.isAlive() && p.getDeltaMovement().lengthSqr() > 1.0E-4
                        && p.distanceToSqr(center) <= radius * radius);
    }

    /**
     * State of one running field. It lives only in the fields map and is changed by activate and
     * serverTick.
     */
    private static final class Field {
        /**
         * The level the field was cast in, used for its clock and end effects even after the
         * caster leaves it.
         */
        private final ServerLevel level;
        private final Vec3 center;
        private final double radius;
        /**
         * Stamina drained per tick while the field is open, fixed at cast time.
         */
        private final float drain;
        private final List<Frozen> frozen = new ArrayList<>();
        /**
         * Entity ids of everything in frozen, kept in step with that list for fast membership
         * checks each tick.
         */
        private final Set<Integer> ids = new HashSet<>();
        private final List<Projectile> projectiles = new ArrayList<>();
        /**
         * Ids of projectiles this field has frozen, so each projectile is frozen only once.
         */
        private final Set<Integer> projIds = new HashSet<>();
        /**
         * Count of serverTick calls, 0 until the first tick.
         */
        private int elapsed;
        /**
         * Game time at which the resolve began; -1 means the field is still open.
         */
        private long resolvedAt = -1L;
        /** Set once the sustained drain found the bar empty; the field
         *  then resolves. */
        private boolean outOfStamina;
        /**
         * Foes that died while held and were defeated by the caster.
         */
        private int kills;

        private Field(ServerLevel level, Vec3 center, double radius, float drain) {
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.drain = drain;
        }

        private boolean resolving() {
            return resolvedAt >= 0;
        }

        private int sinceResolve() {
            // Example: a field resolved at game time 1000 gives 10 at time 1010.
            return resolving() ? (int) (level.getGameTime() - resolvedAt) : -1;
        }

        private void freeze(LivingEntity target) {
            freeze(target, false);
        }

        private void freeze(LivingEntity target, boolean ally) {
            // The anchor is the position at the moment of freezing, and serverTick holds the
            // entity there every tick.
            ChronoSupport.freeze(target);
            frozen.add(new Frozen(target, target.position(), ally));
            ids.add(target.getId());
        }

        private void freezeProjectile(Projectile p) {
            ChronoSupport.freezeProjectile(p);
            projectiles.add(p);
            projIds.add(p.getId());
        }
    }

    /** A frozen entity and the spot it is held at; ally = held through
     *  the team time lock rather than caught as a target. */
    private record Frozen(LivingEntity target, Vec3 anchor, boolean ally) {}
}
