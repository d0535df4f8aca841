package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.net.VelocityScreenFxPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Velocity gearbox: the gear the player chose, the gears held moves demand, the autoshift,
 * and the stamina billed for forced gears and for holding the top gears.
 *
 * <p>A demanded gear wins over the chosen one while the move holds it and falls back when it lets
 * go. Gears above {@link Momentum#earnedGear} are forced and cost stamina; gears 4–5 also cost
 * {@link #TOP_GEAR_COST_PER_SECOND}. Both bills run only while sprinting and moving.
 */
public final class Gearbox {

    /** The stops of the gearbox: 0..5. */
    public static final int MAX_GEAR = 5;

    /** Stamina per second for each gear forced above the earned gear. */
    public static final float FORCE_STAMINA_PER_SECOND = 5.0f;

    /**
     * What holding each chosen gear costs per second while Overdrive is on and the player is
     * sprinting. Gears 0–3 are free. Indexed by gear.
     */
    public static final float[] TOP_GEAR_COST_PER_SECOND = {
            0f, 0f, 0f, 0f, 2f, 4f
    };
    /** The top end of the free band: a pool that cannot pay the top-gear cost drops back to this gear. */
    public static final int FREE_GEAR_CEILING = 3;

    /** The sonic boom cooldown (30s). */
    public static final int BOOM_COOLDOWN_TICKS = 600;

    /** The automatic gearbox setting, on by default. */
    public static final PassiveToggle AUTO = new PassiveToggle(
            "velocity_auto_gearbox",
            "awakened.screen.setting_velocity_auto_gearbox",
            "awakened.screen.setting_velocity_auto_gearbox_desc",
            true);

    /** Active hold-demands: player → (ability id → gear). In memory only. */
    private static final Map<UUID, Map<String, Integer>> DEMANDS = new ConcurrentHashMap<>();

    /**
     * Who shifted by hand. The autoshift leaves their gear alone until the current run ends.
     */
    private static final Set<UUID> BY_HAND = ConcurrentHashMap.newKeySet();

    /** The last effective gear each player's box read, so boomTick can see the climb to gear 5. */
    private static final Map<UUID, Integer> LAST_GEAR = new ConcurrentHashMap<>();

    /**
     * Game time of each player's last sonic boom, for the cooldown.
     */
    private static final Map<UUID, Long> LAST_BOOM = new ConcurrentHashMap<>();

    /** Who the autoshift has seen running this bout. */
    private static final Set<UUID> RAN = ConcurrentHashMap.newKeySet();

    /** Game time until which the autoshift leaves a freshly spawned player's gear alone. */
    private static final Map<UUID, Long> SPAWN_PIN = new ConcurrentHashMap<>();
    /**
     * 40 ticks is 2 seconds at 20 ticks per second.
     */
    private static final int SPAWN_PIN_TICKS = 40;

    /** Still ticks after which the player no longer counts as running. */
    private static final int SETTLE_STALL_TICKS = 10;

    private static final float TICKS_PER_SECOND = 20.0f;

    private Gearbox() {}

    /* ─── shifting: the player drives the engine directly ──────────────── */

    /** Shift one gear down. */
    public static void shiftDown(ServerPlayer player) {
        shift(player, -1);
    }

    /** Shift one gear up, no further than the earned gear while below it. */
    public static void shiftUp(ServerPlayer player) {
        shift(player, 1);
    }

    public static void shift(ServerPlayer player, int delta) {
        if (player == null || delta == 0 || !VelocityPower.owns(player)) {
            return;
        }
        PowerData data = PowerService.data(player);
        int chosen = Momentum.chosenGear(data);
        int cap = Momentum.unlockedGear(data);
        int next;
        if (delta > 0) {
            int earned = Momentum.earnedGear(data);
            // Below the earned gear a shift up stops at it; at or above it, one step.
            next = Math.min(cap, chosen < earned ? Math.min(chosen + 1, earned) : chosen + 1);
        } else {
            next = Math.max(0, chosen - 1);
        }
        // An unchanged gear means the shift hit a limit.
        if (next == chosen) {
            // A blocked shift says why.
            if (delta > 0 && cap < MAX_GEAR) {
                // cap + 1 is the first locked gear. The message gets that gear and the level that
                // unlocks it.
                AbilityFeedback.fail(player, "awakened.velocity.gear_locked",
                        cap + 1, Momentum.unlockLevel(cap + 1));
            } else {
                AbilityFeedback.fail(player, delta > 0 ? "awakened.velocity.gear_top" : "awakened.velocity.gear_bottom");
            }
            return;
        }
        // A hand on the gear makes the autoshift stand down until this run ends.
        BY_HAND.add(player.getUUID());
        set(player, next);
    }

    /** Set the chosen gear directly (clamped to 0..the unlocked gear). */
    public static void set(ServerPlayer player, int gear) {
        set(player, gear, true);
    }

    /** As {@link #set(ServerPlayer, int)}, optionally without the gear message. */
    static void set(ServerPlayer player, int gear, boolean announce) {
        if (player == null || !VelocityPower.owns(player)) {
            return;
        }
        PowerData data = PowerService.data(player);
        // Example: with unlocked gear 3, a gear of 7 becomes 3 and a gear of −2 becomes 0.
        int next = Math.max(0, Math.min(Momentum.unlockedGear(data), gear));
        // An unchanged gear sends no burst, no message and no sync.
        if (next == Momentum.chosenGear(data)) {
            return;
        }
        Momentum.setChosenGear(data, next);
        if (OverdriveAbility.isOn(data)) {
            VelocityFx.gearBurst(player.level(), player, next);
        }
        if (announce) {
            player.displayClientMessage(Component.translatable("awakened.velocity.gear", next), true);
        }
        VelocityVisualState.sync(player);
        PowerService.sync(player);
    }

    /* ─── autoshift ─────────────────────────────────────────────────────── */

    /**
     * While running, the chosen gear climbs to the earned gear; once the run ends it eases down to
     * the earned gear. Either is skipped while the gear is pinned.
     */
    public static void autoTick(ServerPlayer player, PowerData data, boolean gaining) {
        if (!AUTO.enabled(data) || !OverdriveAbility.isOn(data)) {
            return;
        }
        UUID id = player.getUUID();
        boolean running = gaining && Momentum.stillTicks(data) < SETTLE_STALL_TICKS;
        int earned = Momentum.earnedGear(data);
        int chosen = Momentum.chosenGear(data);
        if (running) {
            RAN.add(id);
            // Running only ever raises the gear, and does so without the gear message. A gear
            // above the earned gear stays put until the run ends.
            if (earned > chosen && !pinned(player)) {
                set(player, earned, false);
            }
            // Returning here means the hand-shift pin is released only on the first tick after a
            // run, never during one.
            return;
        }
        // The run just ended: a hand shift no longer pins the gear.
        if (RAN.remove(id)) {
            BY_HAND.remove(id);
        }
        // The gear eases down only to the earned gear, never below it.
        if (earned < chosen && !pinned(player)) {
            idleDown(player, data, earned);
        }
    }

    /** Whether the autoshift must leave this player's gear alone: a hand shift, or the spawn pin. */
    private static boolean pinned(ServerPlayer player) {
        UUID id = player.getUUID();
        if (BY_HAND.contains(id)) {
            return true;
        }
        Long until = SPAWN_PIN.get(id);
        if (until == null) {
            return false;
        }
        // The pin is cleared lazily on the first check at or past its deadline. It lasts exactly
        // SPAWN_PIN_TICKS ticks.
        if (player.level().getGameTime() >= until) {
            SPAWN_PIN.remove(id);
            return false;
        }
        return true;
    }

    /** Keeps the autoshift off the player's gear for a short while after spawning. */
    public static void pinAfterSpawn(ServerPlayer player) {
        if (player != null) {
            // A new spawn overwrites any running pin with a fresh deadline.
            SPAWN_PIN.put(player.getUUID(), player.level().getGameTime() + SPAWN_PIN_TICKS);
        }
    }

    /** Lowers the chosen gear silently, without the gear burst. */
    private static void idleDown(ServerPlayer player, PowerData data, int gear) {
        // No clamp here. The only caller passes an earned gear below the chosen one, and this path
        // skips the burst and the message.
        Momentum.setChosenGear(data, gear);
        VelocityVisualState.sync(player);
        PowerService.sync(player);
    }

    /* ─── demand: a held move asking for a gear ─────────────────────────── */

    /** {@code abilityId} is asking for {@code gear}; 0 or less releases it. */
    public static void demand(ServerPlayer player, String abilityId, int gear) {
        if (player == null || abilityId == null || !VelocityPower.owns(player)) {
            return;
        }
        // With unlocked gear 0, every demand clamps to 0 and becomes a release.
        int want = Math.max(0, Math.min(Momentum.unlockedGear(PowerService.data(player)), gear));
        if (want <= 0) {
            release(player, abilityId);
            return;
        }
        Integer before = DEMANDS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>())
                .put(abilityId, want);
        // Unboxes before to compare values. A repeated demand for the same gear sends no sync.
        if (before == null || before != want) {
            pushGear(player);
        }
    }

    /** {@code abilityId} let go — fall back to the chosen gear. */
    public static void release(ServerPlayer player, String abilityId) {
        if (player == null || abilityId == null) {
            return;
        }
        Map<String, Integer> mine = DEMANDS.get(player.getUUID());
        // Releasing an ability that holds no demand sends no sync.
        if (mine == null || mine.remove(abilityId) == null) {
            return;
        }
        // An empty map is dropped so demandedGear reads 0 through the null check.
        if (mine.isEmpty()) {
            DEMANDS.remove(player.getUUID());
        }
        pushGear(player);
    }

    /** Forgets every demand and all per-player gearbox state. */
    public static void clearDemands(ServerPlayer player) {
        if (player != null) {
            DEMANDS.remove(player.getUUID());
            REDLINE.remove(player.getUUID());
            BY_HAND.remove(player.getUUID());
            RAN.remove(player.getUUID());
            SPAWN_PIN.remove(player.getUUID());
            LAST_GEAR.remove(player.getUUID());
            LAST_BOOM.remove(player.getUUID());
        }
    }

    /** The highest live demand, or 0 when nothing holds anything. */
    public static int demandedGear(ServerPlayer player) {
        Map<String, Integer> mine = player == null ? null : DEMANDS.get(player.getUUID());
        if (mine == null) {
            return 0;
        }
        int top = 0;
        for (int gear : mine.values()) {
            top = Math.max(top, gear);
        }
        return top;
    }

    /** The chosen gear raised to the highest demand, capped at the unlocked gear. */
    public static int effectiveGear(ServerPlayer player, PowerData data) {
        // Example: chosen gear 2, demand 4, unlocked gear 3 gives 3. A demand never lowers the
        // gear.
        return Math.min(Momentum.unlockedGear(data), Math.max(Momentum.chosenGear(data), demandedGear(player)));
    }

    /**
     * A demand never touches the stored chosen gear. Only the visual and the power data are
     * resynced so clients see the new effective gear.
     */
    private static void pushGear(ServerPlayer player) {
        VelocityVisualState.sync(player);
        PowerService.sync(player);
    }

    /** The gears driven past the earned gear — 0 while momentum covers them. */
    public static int forcedGears(ServerPlayer player, PowerData data) {
        // With Overdrive on the effective gear is driven; otherwise only the demand is.
        int driven = OverdriveAbility.isOn(data)
                ? effectiveGear(player, data) : demandedGear(player);
        // Example: Overdrive on, effective gear 4, earned gear 2 gives 2 forced gears, billed at
        // 10 stamina per second.
        return Math.max(0, driven - Momentum.earnedGear(data));
    }

    /** Whether any gear is being forced above the earned gear. */
    public static boolean forcing(ServerPlayer player, PowerData data) {
        return forcedGears(player, data) > 0;
    }

    /** Whether the gearbox is billing stamina right now: forced gears or a top-gear drain, while moving. */
    public static boolean billing(ServerPlayer player, PowerData data) {
        return (forcedGears(player, data) > 0 || topGearDrain(data) > 0f) && billable(player);
    }

    /** How many more gears would be forced if {@code requiredGear} were demanded, read from the synced visual. */
    public static int extraForcedGears(Player viewer, int requiredGear) {
        if (viewer == null || requiredGear <= 0) {
            return 0;
        }
        VelocityVisual visual = VelocityVisualState.of(viewer);
        int earned = visual.earnedGear();
        int already = Math.max(0, visual.gear() - earned);
        // Example: visual gear 3, earned gear 2, required gear 5. Already forced is 1, forced with
        // it is 3, so the answer is 2.
        int withIt = Math.max(0, Math.max(visual.gear(), requiredGear) - earned);
        return Math.max(0, withIt - already);
    }

    /* ─── gearing costs ─────────────────────────────────────────────────── */

    /** What the given gear costs per second — 0 for every gear of the free band. */
    public static float topGearCost(int gear) {
        // The clamp keeps any gear a valid index. For example, −1 reads gear 0 and 9 reads gear 5.
        return TOP_GEAR_COST_PER_SECOND[Math.max(0, Math.min(MAX_GEAR, gear))];
    }

    /** The top-gear drain per second for the chosen gear, 0 while Overdrive is off. */
    static float topGearDrain(PowerData data) {
        return OverdriveAbility.isOn(data) ? topGearCost(Momentum.chosenGear(data)) : 0f;
    }

    /**
     * Bills the top-gear drain while moving. When the pool cannot pay, a chosen gear above the free
     * band drops to {@link #FREE_GEAR_CEILING} and stays there by hand.
     */
    static void topGearTick(ServerPlayer player, PowerData data) {
        float perSecond = topGearDrain(data);
        if (perSecond <= 0f || !billable(player)) {
            return;
        }
        if (VelocityStamina.drainPerSecond(player, perSecond)) {
            return; // the pool covered it
        }
        if (Momentum.chosenGear(data) <= FREE_GEAR_CEILING) {
            return;
        }
        // Marking the shift as by hand keeps the autoshift from climbing straight back into the
        // gear the pool could not pay for, until the current run ends.
        BY_HAND.add(player.getUUID());
        set(player, FREE_GEAR_CEILING);
        player.displayClientMessage(Component.translatable("awakened.velocity.top_gear_out"), true);
    }

    /* ─── forced gears ──────────────────────────────────────────────────── */

    /**
     * Bills forced gears at {@link #FORCE_STAMINA_PER_SECOND} each while moving. A dry pool first drops
     * the chosen gear to the earned gear, and otherwise ends the holds demanding the forced gears.
     */
    static void forcingTick(ServerPlayer player, PowerData data) {
        // Infinite stamina pays for nothing.
        if (data.infiniteStamina()) {
            return;
        }
        int forced = forcedGears(player, data);
        if (forced <= 0 || !billable(player)) {
            return;
        }
        // Per-tick share of the per-second cost. For example, 2 forced gears × 5 / 20 = 0.5
        // stamina each tick. A result of 0 or less means the pool ran dry.
        float remaining = StaminaSystem.drainSustained(data, player.level().getGameTime(),
                forced * FORCE_STAMINA_PER_SECOND / TICKS_PER_SECOND);
        if (remaining > 0f) {
            return;
        }
        int earned = Momentum.earnedGear(data);
        // A dry pool first lowers the chosen gear. Demands are dropped only on a later tick, once
        // the chosen gear is at or below the earned gear and a demand still forces.
        if (Momentum.chosenGear(data) > earned) {
            set(player, earned);
            player.displayClientMessage(Component.translatable("awakened.velocity.forcing_out", earned), true);
        } else {
            dropDemands(player, data);
        }
    }

    /** Stops every {@link VelocityHoldAbility} that is demanding a gear. */
    private static void dropDemands(ServerPlayer player, PowerData data) {
        Map<String, Integer> mine = DEMANDS.get(player.getUUID());
        if (mine == null || mine.isEmpty()) {
            return;
        }
        Power power = PowerRegistry.get("velocity");
        if (power == null) {
            return;
        }
        boolean ended = false;
        // Iterates a copy of the ids, so the demand map may change while holds are stopped.
        for (String demanding : List.copyOf(mine.keySet())) {
            for (Ability ability : power.abilities()) {
                // Only demands whose id matches a hold ability of the velocity power are ended.
                // Others stay.
                if (ability instanceof VelocityHoldAbility hold && hold.id().equals(demanding)) {
                    hold.stop(player, VelocityHoldAbility.End.RELEASED);
                    ended = true;
                }
            }
        }
        if (ended) {
            // The message reports the chosen gear, which is now the gear in effect.
            player.displayClientMessage(Component.translatable("awakened.velocity.forcing_out",
                    Momentum.chosenGear(data)), true);
        }
    }

    /** Bills run only while sprinting and moving. */
    static boolean billable(ServerPlayer player) {
        return player.isSprinting() && Momentum.moving(player);
    }

    /* ─── gear 5: sonic boom ────────────────────────────────────────────── */

    /**
     * Fires the sonic boom when the effective gear climbs to 5 unforced while moving, at most once
     * per {@link #BOOM_COOLDOWN_TICKS}.
     */
    static void boomTick(ServerPlayer player, PowerData data) {
        UUID id = player.getUUID();
        // With Overdrive off the box reads 0. Turning Overdrive on while already at gear 5
        // therefore counts as a climb to 5.
        int gear = OverdriveAbility.isOn(data) ? effectiveGear(player, data) : 0;
        // LAST_GEAR is written every tick before any early return. On the first tick after joining
        // or after clearDemands there is no previous reading, so no boom fires.
        Integer previous = LAST_GEAR.put(id, gear);
        // Only the tick where the gear goes from below 5 to 5 can fire. Staying at 5 never fires
        // again.
        if (previous == null || gear < 5 || previous >= 5) {
            return;
        }
        if (forcedGears(player, data) > 0 || !billable(player)) {
            return;
        }
        long now = player.level().getGameTime();
        Long last = LAST_BOOM.get(id);
        // Cooldown example: a boom at game time 1000 blocks the next one until 1600.
        if (last != null && now - last < BOOM_COOLDOWN_TICKS) {
            return;
        }
        // A climb that fails the forced or billable check is used up. The same climb cannot fire
        // later.
        LAST_BOOM.put(id, now);
        VelocityFx.sonicBoom(player.level(), player);
        PacketDistributor.sendToPlayer(player, VelocityScreenFxPayload.boom());
    }

    /* ─── redline ───────────────────────────────────────────────────────── */

    /** Feat for holding gear 5, unforced, while sprinting for {@link #REDLINE_SECONDS} seconds. */
    public static final String REDLINE_FEAT = "velocity_redline_10";
    private static final int REDLINE_SECONDS = 10;
    /**
     * 10 seconds × 20 = 200 ticks.
     */
    private static final int REDLINE_TICKS = REDLINE_SECONDS * 20;

    /** Consecutive redline ticks per player. */
    private static final Map<UUID, Integer> REDLINE = new ConcurrentHashMap<>();

    /**
     * Counts consecutive ticks at the chosen top gear with nothing forced. Any other tick resets
     * the count. At 200 the feat fires and the count starts over.
     */
    static void redlineTick(ServerPlayer player, PowerData data) {
        if (OverdriveAbility.isOn(data) && player.isSprinting() && Momentum.chosenGear(data) >= MAX_GEAR
                && forcedGears(player, data) <= 0) {
            // merge returns the count after this tick's increment.
            if (REDLINE.merge(player.getUUID(), 1, Integer::sum) >= REDLINE_TICKS) {
                REDLINE.remove(player.getUUID());
                QuestSystem.feat(player, REDLINE_FEAT);
            }
            return;
        }
        REDLINE.remove(player.getUUID());
    }

}
