package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Chains wells: casting while a chain is active swaps the old well for a new one. Stamina drains
 * every tick while a chain runs, and a fall-damage guard outlives the chain until the player
 * settles.
 */
public final class GravityWellAbility extends Ability {
    public static final String ID = "gravity_well";
    public static final int UNLOCK = 3;
    public static final float COST = 7f;

    private static final float DRAIN_PER_SECOND = 4f;
    // Per-tick share of DRAIN_PER_SECOND.
    private static final float DRAIN_PER_TICK = DRAIN_PER_SECOND / 20f;
    private static final int SYNC_TICKS = 5;

    public static final int ACTION_CLOSE = 110;
    // Blocks travelled in one chain that award the chain feat.
    public static final String CHAIN_FEAT = "graviton_chain";
    public static final double CHAIN_FEAT_BLOCKS = 80.0;

    // Played when an arrived close ends on the ground.
    public static final String ANIM_LAND = "gravity_well_land";

    private static final Identifier FALL_GUARD_ID = AwId.of("graviton_well_fall_guard");
    // Grounded ticks before the fall guard lifts, and a hard cap on its life.
    private static final int GUARD_GRACE_TICKS = 10;
    private static final int GUARD_MAX_TICKS = 400;

    // Movement per tick above this ends the chain.
    private static final double SANITY_SPEED = 6.0;

    // Slack added to the arrive distance when testing arrival.
    private static final double ARRIVE_SLACK = 0.6;

    // Caster -> active chain state.
    private final Map<UUID, Chain> chains = activeState();
    // Fall guard timers per player: {ticks since refresh, grounded ticks}; the guard outlives the chain.
    private final Map<UUID, int[]> guards = playerState();

    public GravityWellAbility() {
        super(ID, COST, UNLOCK);
        // Touch the range config eagerly when the ability is built.
        GravityWellMotion.RANGE.get();
    }

    @Override
    public boolean clientDriven() {
        return true;
    }

    @Override
    public String costLabel() {
        // Renders as "7 + 4/s".
        return Math.round(COST) + " + " + Math.round(DRAIN_PER_SECOND) + "/s";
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
        // No well while riding, gliding or flying.
        if (player.isPassenger() || player.isFallFlying() || player.getAbilities().flying) {
            return fail(player, "awakened.graviton.well_blocked");
        }
        Optional<GravityWellMotion.Target> target = GravityWellMotion.target(player);
        if (target.isEmpty()) {
            return fail(player, "awakened.graviton.well_no_room");
        }
        openAt(player, target.get());
        return true;
    }

    // Opens a well toward the target with a freshly rolled planet.
    public void openAt(ServerPlayer player, GravityWellMotion.Target target) {
        openAt(player, target, GravityWellPlanet.roll(player.getRandom(), GravityWellVisual.of(player).planet()));
    }

    // Opens a well toward the target with the given planet, continuing an active chain if there is one.
    public void openAt(ServerPlayer player, GravityWellMotion.Target target, int planet) {
        ServerLevel level = player.level();
        Chain chain = chains.get(player.getUUID());
        if (chain == null) {
            // Starting lastPos here makes the first tick's movement count from the cast position.
            chain = new Chain(player.position());
            chains.put(player.getUUID(), chain);
        } else {
            // An active chain: swap out the old well before the new one opens.
            GravityWellFx.swap(level, player, chain.well);
            // The first well is numbered 0, and each continued open increments it.
            chain.wells++;
        }
        chain.well = new GravityWellFx.Well(
            target, chain.wells, (int) level.getGameTime(), planet,
            GravityWellPlanet.center(
                level, target.point(), target.face(), target.surface(),
                GravityWellPlanet.kind(planet).radius(1.5))
        );
        // Age restarts per well, so LIFE and the three-tick landing grace apply to each well, not
        // the whole chain.
        chain.age = 0;

        GravityWellVisual.set(player,
            GravityWellVisual.of(player).opened(target, chain.wells, player.position(), planet));
        GravityOverride.set(player, GravityWellMotion.GRAVITY_ID, GravityWellMotion.GRAVITY.get());
        player.resetFallDistance();
        guard(player);
        GravityWellFx.open(level, player, chain.well);
    }

    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        if (action == ACTION_CLOSE) {
            close(player);
        }
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Runs even without a chain; tickGuard itself waits until the chain is gone.
        tickGuard(player);
        Chain chain = chains.get(player.getUUID());
        if (chain == null) {
            return;
        }
        chain.age++;

        Vec3 pos = player.position();
        // Measured against the previous tick before lastPos moves on; a jump larger than
        // SANITY_SPEED ends the chain below.
        double moved = pos.distanceTo(chain.lastPos);
        chain.lastPos = pos;

        GravityWellFx.Well well = chain.well;
        boolean near = pos.distanceTo(well.target().point()) < GravityWellMotion.ARRIVE.get() + ARRIVE_SLACK;
        // The first three ticks never count as landed, even if already grounded near the target.
        boolean landed = chain.age > 3 && player.onGround() && near;
        boolean blocked = chain.age > GravityWellMotion.LIFE.getI()
            || player.isShiftKeyDown()
            || landed
            || moved > SANITY_SPEED
            || player.isPassenger()
            || player.isFallFlying()
            || player.getAbilities().flying
            || player.isInLava()
            || player.isSpectator();
        if (blocked) {
            close(player);
            return;
        }

        // On failure drain has already closed the chain, so nothing else runs this tick.
        if (!drain(player)) {
            return;
        }
        // Distance only counts while still short of the target, and the feat fires at most once
        // per chain.
        if (!near) {
            chain.travelled += moved;
            if (!chain.feat && chain.travelled >= CHAIN_FEAT_BLOCKS) {
                chain.feat = true;
                QuestSystem.feat(player, CHAIN_FEAT);
            }
        }

        // Re-assert the gravity override and fall guard every tick.
        GravityWellVisual.set(player, GravityWellVisual.of(player).arrived(near));
        GravityOverride.set(player, GravityWellMotion.GRAVITY_ID, GravityWellMotion.GRAVITY.get());
        player.resetFallDistance();
        guard(player);
        GravityWellFx.tick(player.level(), player, well, chain.age, moved);
    }

    private boolean drain(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        if (!StaminaSystem.canAfford(data, DRAIN_PER_TICK)) {
            PowerService.feedback(player, 0);
            close(player);
            return false;
        }
        StaminaSystem.drainSustained(data, player.level().getGameTime(), DRAIN_PER_TICK);
        // Stamina is synced every fifth tick, not every tick.
        if (player.tickCount % SYNC_TICKS == 0) {
            PowerService.sync(player);
        }
        return true;
    }

    // Safe to call repeatedly; without an active chain it only clears the gravity override.
    private void close(ServerPlayer player) {
        // Removing first makes repeat calls skip the close effects; the gravity override is still
        // cleared every time.
        Chain chain = chains.remove(player.getUUID());
        GravityOverride.clear(player, GravityWellMotion.GRAVITY_ID);
        if (chain == null) {
            return;
        }
        // Arrived means the caster ended close enough to the target point.
        Vec3 point = chain.well.target().point();
        // Uses the same threshold as the per-tick near check.
        boolean arrived = player.position().distanceTo(point) < GravityWellMotion.ARRIVE.get() + ARRIVE_SLACK;
        GravityWellVisual.set(player, GravityWellVisual.of(player).ended(arrived ? 0 : 1));
        GravityWellFx.close(player.level(), player, chain.well, arrived);
        player.resetFallDistance();
        // Restarts the guard, so fall damage stays cancelled until ten grounded ticks or
        // GUARD_MAX_TICKS after closing.
        guard(player);
        if (arrived && player.onGround()) {
            PowerService.playAnimation(player, ANIM_LAND);
        }
    }

    // Resets the guard timers and cancels fall damage.
    private void guard(ServerPlayer player) {
        int[] g = guards.computeIfAbsent(player.getUUID(), k -> new int[2]);
        g[0] = 0;
        g[1] = 0;
        // A -1 total multiplier scales fall damage to zero.
        Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_GUARD_ID, -1.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    // With no active chain, lifts the guard once grounded long enough or after the cap.
    private void tickGuard(ServerPlayer player) {
        int[] g = guards.get(player.getUUID());
        if (g == null || chains.containsKey(player.getUUID())) {
            return;
        }
        g[0]++;
        // Water counts as settled; any airborne tick restarts the grounded count.
        g[1] = player.onGround() || player.isInWater() ? g[1] + 1 : 0;
        if (g[1] >= GUARD_GRACE_TICKS || g[0] >= GUARD_MAX_TICKS) {
            guards.remove(player.getUUID());
            clearGuard(player);
        }
    }

    private static void clearGuard(ServerPlayer player) {
        // A 0 ADD_VALUE amount under the guard id leaves fall damage unscaled.
        Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_GUARD_ID, 0.0,
            AttributeModifier.Operation.ADD_VALUE);
    }

    // True while the well's gravity override or fall guard is on the entity.
    public static boolean shapesFall(LivingEntity entity) {
        return hasModifier(entity, Attributes.GRAVITY, GravityWellMotion.GRAVITY_ID)
            || hasModifier(entity, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_GUARD_ID);
    }

    private static boolean hasModifier(LivingEntity entity, Holder<Attribute> attribute, Identifier id) {
        AttributeInstance inst = entity.getAttribute(attribute);
        return inst != null && inst.hasModifier(id);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Unlike close, this skips the arrival check, always ends with state 1, and clears the
        // guard at once instead of waiting.
        Chain chain = chains.get(player.getUUID());
        if (chain != null) {
            GravityWellFx.drop(player.level(), player, chain.well);
            GravityWellVisual.set(player, GravityWellVisual.of(player).ended(1));
        }
        GravityOverride.clear(player, GravityWellMotion.GRAVITY_ID);
        clearGuard(player);
        super.clearPlayer(player);
    }

    /**
     * well is the current well, wells the number of swaps so far, age ticks since the current well
     * opened, and travelled the distance across the whole chain.
     */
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
}
