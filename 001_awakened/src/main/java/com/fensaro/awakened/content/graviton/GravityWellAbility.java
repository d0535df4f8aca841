/*
 * Runs Gravity Well on the server, keeping one Chain per player UUID in chains. activate refuses a
 * carried body, resolves an aimed target through GravityWellMotion and calls openAt, which starts
 * a chain or swaps the well on an existing one, then applies the gravity modifier, fall reset and
 * fall guard. Each serverTick ticks the guard, tests the closing conditions, bills stamina, adds
 * travel toward the chain feat and re-applies that state. close ends a chain with arrival effects;
 * clearPlayer drops it without them.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.FallGuard;
import com.fensaro.awakened.core.GravityOverride;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.PulledBody;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity Well — opens a well at the aimed stand point and rides the body to it under reduced
 * gravity. Re-opening before the ride ends chains wells; enough travel within one chain earns a
 * feat.
 *
 * <p>While a well holds the body the gravity modifier, the reset fall distance and the fall guard
 * are re-declared every tick. The well closes on expiry, sneaking, landing near the target, an
 * implausibly large move, a forced release, or running out of stamina.
 */
public final class GravityWellAbility extends Ability {

    public static final String ID = "gravity_well";
    public static final int UNLOCK = 3;
    public static final float COST = 7f;

    /** Stamina drained per second while a well is held. */
    private static final float DRAIN_PER_SECOND = 4f;
    /**
     * Four per second spread over 20 ticks gives 0.2 stamina per tick before billing.
     */
    private static final float DRAIN_PER_TICK = DRAIN_PER_SECOND / 20f;
    /** Ticks between stamina syncs while held. */
    private static final int SYNC_TICKS = 5;

    /** Secondary action that closes the well. */
    public static final int ACTION_CLOSE = 110;

    /** Travel within one chain that earns the traverse feat. */
    public static final String CHAIN_FEAT = "graviton_chain";
    public static final double CHAIN_FEAT_BLOCKS = 80.0;

    /** Animation played when the body lands at the well. */
    public static final String ANIM_LAND = "gravity_well_land";

    private static final int GUARD_GRACE_TICKS = 10;   // ~half a second

    /** Fall-damage guard held while riding and shortly after. */
    private static final ResourceLocation FALL_GUARD_ID = AwId.of("graviton_well_fall_guard");
    private static final int GUARD_MAX_TICKS = 400;            // safety cap

    /** A per-tick move larger than this closes the well. */
    private static final double SANITY_SPEED = 6.0;
    /** Extra distance beyond the arrive radius that still counts as being at the well. */
    private static final double ARRIVE_SLACK = 0.6;

    @Override
    public boolean clientDriven() {
        return true;
    }

    @Override
    public String costLabel() {
        // Both figures go through billed and are rounded; if billed left them unchanged this would
        // read "7 + 4/s".
        return Math.round(billed(COST)) + " + " + Math.round(billed(DRAIN_PER_SECOND)) + "/s";
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (PulledBody.carried(player)) {
            // A body that is already being carried can't open a well.
            return fail(player, "awakened.graviton.well_blocked");
        }
        Optional<GravityWellMotion.Target> target = GravityWellMotion.target(player);
        if (target.isEmpty()) return fail(player, "awakened.graviton.well_no_room");
        openAt(player, target.get());
        return true;
    }

    /** Opens a well at a resolved target, rolling its planet from the player's current one. */
    public void openAt(ServerPlayer player, GravityWellMotion.Target target) {
        // The new planet is rolled from the player's random source, passing the planet held in the
        // current visual state to roll.
        openAt(player, target, GravityWellPlanet.roll(player.getRandom(), GravityWellVisual.of(player).planet()));
    }

    /** Opens a well with the given planet; an existing chain swaps its old well for the new one. */
    public void openAt(ServerPlayer player, GravityWellMotion.Target target, int planet) {
        ServerLevel level = player.serverLevel();
        Chain chain = chains.get(player.getUUID());
        // No chain means this is the first well: travel is measured from the current position and
        // the well count starts at 0.
        if (chain == null) {
            chain = new Chain(player.position());
            chains.put(player.getUUID(), chain);
        } else {
            // New well, same chain.
            GravityWellFx.swap(level, player, chain.well);
            // Only the well count moves on; lastPos, travelled and the feat flag carry over, so
            // the feat counts travel across the whole chain.
            chain.wells++;
        }
        // The well records its target, chain index, opening game time cut to int, planet, and a
        // planet centre placed from the target's point, face and surface with the kind's radius at
        // 1.5.
        chain.well = new GravityWellFx.Well(target, chain.wells,
                (int) level.getGameTime(), planet,
                GravityWellPlanet.center(level, target.point(), target.face(), target.surface(),
                        GravityWellPlanet.kind(planet).radius(1.5)));
        // Resetting age gives each chained well the full LIFE budget and its own three-tick window
        // before landing can close it.
        chain.age = 0;
        GravityWellVisual.set(player, GravityWellVisual.of(player).opened(target, chain.wells, player.position(), planet));
        // The same three steps each held tick repeats, so the body is under well gravity and fall
        // protection from the opening tick on.
        GravityOverride.set(player, GravityWellMotion.GRAVITY_ID, GravityWellMotion.GRAVITY.get());
        player.resetFallDistance();
        guard.arm(player);
        GravityWellFx.open(level, player, chain.well);
    }

    /** One traverse: the current well, how many wells it has opened, and the travel the feat reads. */
    private static final class Chain {
        GravityWellFx.Well well;
        int wells;
        int age;
        Vec3 lastPos;
        double travelled;
        boolean feat;

        Chain(Vec3 pos) {
            this.lastPos = pos;
        }
    }

    /**
     * A player holds a well exactly while an entry exists here under their UUID; close removes it.
     */
    private final Map<UUID, Chain> chains = activeState();
    /**
     * One guard serves all players, built with the 10-tick grace and the 400-tick cap.
     */
    private final FallGuard guard = new FallGuard(FALL_GUARD_ID, GUARD_GRACE_TICKS, GUARD_MAX_TICKS);

    /** Touches a Lab value so the tunables register early. */
    public GravityWellAbility() {
        super(ID, COST, UNLOCK);
        // Reading a static field initialises GravityWellMotion, which defines all its Lab values
        // at that moment.
        GravityWellMotion.RANGE.get();
    }

    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        // Any other action code is ignored.
        if (action == ACTION_CLOSE) close(player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Ticked before the chain lookup and told whether a chain is live, so the guard keeps
        // being ticked after the well closes.
        guard.tick(player, chains.containsKey(player.getUUID()));

        Chain chain = chains.get(player.getUUID());
        if (chain == null) return;

        chain.age++;
        Vec3 pos = player.position();
        // Distance since the previous tick; on a chain's first tick it is measured from where the
        // chain opened.
        double moved = pos.distanceTo(chain.lastPos);
        chain.lastPos = pos;
        GravityWellFx.Well well = chain.well;

        // Arrival is the body reaching the well's point, then standing on the ground there.
        boolean near = pos.distanceTo(well.target().point()) < GravityWellMotion.ARRIVE.get() + ARRIVE_SLACK;
        // age > 3 keeps the first three ticks from counting as landing, so a well opened while
        // standing near its own target is not closed before the ride starts.
        boolean landed = chain.age > 3 && player.onGround() && near;
        // With the default LIFE of 60 the well closes on its 61st tick; a move of more than 6
        // blocks in one tick also ends it.
        if (chain.age > GravityWellMotion.LIFE.getI()
                || player.isShiftKeyDown()
                || landed
                || moved > SANITY_SPEED
                || PulledBody.mustLetGo(player)) {
            close(player);
            return;
        }

        // When drain returns false it has already closed the well.
        if (!drain(player)) return;
        // Travel counts only outside the arrival radius, so hovering at the well adds nothing;
        // three wells of 30 blocks each cross 80 during the third.
        if (!near) {
            chain.travelled += moved;
            if (!chain.feat && chain.travelled >= CHAIN_FEAT_BLOCKS) {
                // The flag limits the feat to one award per chain.
                chain.feat = true;
                QuestSystem.feat(player, CHAIN_FEAT);
            }
        }

        // Re-declare gravity, fall distance and guard every tick the well holds.
        GravityWellVisual.set(player, GravityWellVisual.of(player).arrived(near));
        GravityOverride.set(player, GravityWellMotion.GRAVITY_ID, GravityWellMotion.GRAVITY.get());
        player.resetFallDistance();
        guard.arm(player);
        GravityWellFx.tick(player.serverLevel(), player, well, chain.age, moved);
    }

    /** Bills the per-tick hold drain; running out closes the well. */
    private boolean drain(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        // The 0.2 per-tick drain is passed through billed before the affordability check.
        float drain = billed(DRAIN_PER_TICK);
        if (!StaminaSystem.canAfford(data, drain)) {
            // Short of stamina, feedback code 0 is sent and the well closes.
            PowerService.feedback(player, 0);
            close(player);
            return false;
        }
        StaminaSystem.drainSustained(data, player.serverLevel().getGameTime(), drain);
        // Syncing on every fifth tickCount limits stamina updates to four a second while held.
        if (player.tickCount % SYNC_TICKS == 0) PowerService.sync(player);
        return true;
    }

    /** Drops the gravity modifier and ends the chain, playing the landing when it arrived. */
    private void close(ServerPlayer player) {
        // Removing first and clearing the gravity modifier before the null check lets close strip
        // the modifier even when no chain is tracked.
        Chain chain = chains.remove(player.getUUID());
        GravityOverride.clear(player, GravityWellMotion.GRAVITY_ID);
        if (chain == null) return;
        Vec3 point = chain.well.target().point();
        // Uses the same radius plus slack as the tick's near test, so a well closed by landing
        // always counts as arrived here.
        boolean arrived = player.position().distanceTo(point) < GravityWellMotion.ARRIVE.get() + ARRIVE_SLACK;
        // ended receives 0 when arrived and 1 otherwise; clearPlayer always passes 1.
        GravityWellVisual.set(player, GravityWellVisual.of(player).ended(arrived ? 0 : 1));
        GravityWellFx.close(player.serverLevel(), player, chain.well, arrived);
        player.resetFallDistance();
        // The guard is armed again at close, while its per-tick call now reports no chain.
        guard.arm(player);
        // The landing animation plays only when the body both arrived and stands on the ground.
        if (arrived && player.onGround()) PowerService.playAnimation(player, ANIM_LAND);
    }

    /**
     * True while the well's gravity modifier or its fall-damage guard is on the entity.
     */
    public static boolean shapesFall(LivingEntity entity) {
        // Either modifier alone is enough, so the fall guard by itself keeps this true.
        return hasModifier(entity, Attributes.GRAVITY, GravityWellMotion.GRAVITY_ID)
                || hasModifier(entity, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_GUARD_ID);
    }

    private static boolean hasModifier(LivingEntity entity, Holder<Attribute> attribute,
                                        ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attribute);
        // An entity without the attribute reads as false.
        return inst != null && inst.hasModifier(id);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Unlike close, an open well is dropped with no arrival check or landing animation, and
        // the guard is cleared rather than re-armed.
        Chain chain = chains.get(player.getUUID());
        if (chain != null) {
            GravityWellFx.drop(player.serverLevel(), player, chain.well);
            GravityWellVisual.set(player, GravityWellVisual.of(player).ended(1));
        }
        GravityOverride.clear(player, GravityWellMotion.GRAVITY_ID);
        guard.clear(player);
        super.clearPlayer(player);
    }
}
