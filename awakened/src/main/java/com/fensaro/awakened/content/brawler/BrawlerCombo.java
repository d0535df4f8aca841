package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.BrawlerComboPayload;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Brawler's combo, kept per player on the server. Counted hits add stacks and
 * refresh a 60-tick window; when the window runs out the chain drops and pays its
 * mastery. While any pause reason is set the window is held open. Reaching a new
 * tier of 2 or more refunds 5% of max stamina. {@link #tick} drives the window and
 * expiry, and every change is sent to the client as a {@link BrawlerComboPayload}.
 *
 * <p>Hit flavors: {@code 0} = fist strike, {@code 1} = ability. Payload events:
 * {@code 0} resync, {@code 1} hit, {@code 2} tier up, {@code 3} drop, {@code 5} kill,
 * {@code 6} free.</p>
 */
public final class BrawlerCombo {

    /** The PowerData var key for the persisted personal best. */
    static final String K_BEST = "brawler_best";

    /** {@link #pause}/{@link #unpause} reasons — a bitmask, so several can be held at once. */
    public static final int PAUSE_HOLD = 1;
    public static final int PAUSE_GUARD = 2;
    /** A heavy hit-stop value that skips hit-stop entirely. */
    public static final int HITSTOP_NONE = -1;

    /**
     * Keyed by player UUID; an entry lives until clearPlayer or clearAll.
     */
    private static final Map<UUID, ComboState> STATES = new ConcurrentHashMap<>();
    private static final String FEAT_UNCHAINED = "brawler_unchained";

    /** Server-side combo state of one player. */
    static final class ComboState {
        int count;
        int tier;
        long windowEnd;
        int pauseMask;
        boolean pausedLast;
        int best = -1; // -1 = not loaded yet; seeded from PowerData on first read
        int flavor = 0; // flavor of the hit that just registered — rides the next sync
        long lastAbilityHit = Long.MIN_VALUE; // game tick of the last ability hit
        // Mastery already paid out for this chain, so the end pays only the difference.
        int paidSteps;
        int paidTransitions;
        boolean hadMob; // a non-player was struck this chain — only then is mastery paid
        // Kill attribution: the victim and tick of our last direct strike.
        int lastStrikeVictim = -1;
        long lastStrikeTick = Long.MIN_VALUE;
        /** Last tick each entity id was fist-struck, for the fist cadence. */
        final Map<Integer, Long> fistTicks = new HashMap<>();
    }

    private BrawlerCombo() {}

    private static ComboState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new ComboState());
    }

    /** A direct fist strike; counts a given target at most once every 6 ticks. */
    public static boolean hit(ServerPlayer player, LivingEntity target) {
        // Fist flavor 0 with hit-stop 0 means the tier-based default hit-stop is used.
        return hits(player, target, List.of(), 0, BrawlerComboPayload.FLAVOR_FIST) > 0;
    }

    /** A single-target ability hit. */
    public static boolean abilityHit(ServerPlayer player, LivingEntity target) {
        return hits(player, target, List.of(), 0, BrawlerComboPayload.FLAVOR_ABILITY) > 0;
    }

    /** A single-target ability hit worth up to {@code stacks} stacks. */
    public static boolean abilityHit(ServerPlayer player, LivingEntity target, int stacks) {
        // Passes hit-stop 0, so the default applies. Example: stacks 3 on one counted target gives
        // 1 + 2 bonus = 3 stacks.
        return abilityHit(player, target, List.of(), stacks, 0);
    }

    /**
     * An ability hit on a primary target and further bodies; {@code stacks - 1} extra
     * stacks are added on top of the counted targets (total capped at 4).
     */
    public static boolean abilityHit(ServerPlayer player, LivingEntity primary, Collection<? extends LivingEntity> rest,
                                     int stacks, int heavyHitStop) {
        // A stacks value of 0 or 1 adds no bonus; a negative bonus is clamped to 0 later.
        return hits(player, primary, rest, heavyHitStop, BrawlerComboPayload.FLAVOR_ABILITY, stacks - 1) > 0;
    }

    public static int hits(ServerPlayer player, LivingEntity primary, Collection<? extends LivingEntity> rest,
                           int heavyHitStop, int flavor) {
        return hits(player, primary, rest, heavyHitStop, flavor, 0);
    }

    /**
     * Counts a hit on {@code primary} and {@code rest} (one stack per counted body, cap 4)
     * and returns how much the combo grew.
     */
    public static int hits(ServerPlayer player, LivingEntity primary, Collection<? extends LivingEntity> rest,
                           int heavyHitStop, int flavor, int bonusStacks) {
        ComboState s = state(player);
        long now = player.level().getGameTime();
        int stacks = 0;
        // Short-circuit order matters: the cadence check records the tick, so it runs only for
        // targets that count.
        boolean primaryCounted = BrawlerTargets.countsForCombo(player, primary)
                // Fist strikes count one target at most once per 6 ticks.
                && (flavor != BrawlerComboPayload.FLAVOR_FIST || fistCadenceOpen(s, primary, now));
        if (primaryCounted) { stacks++; s.hadMob |= !(primary instanceof Player); }
        // The primary is skipped here. Counting stops once 4 bodies have been reached.
        for (LivingEntity extra : rest) {
            if (stacks >= BrawlerTuning.MAX_STACKS_PER_ACTION) break;
            if (extra != primary && BrawlerTargets.countsForCombo(player, extra)) {
                stacks++;
                s.hadMob |= !(extra instanceof Player);
            }
        }
        // Bonus stacks alone never start or extend a chain; at least one body must count.
        if (stacks == 0) return 0;
        // Example: 2 counted bodies + 3 bonus gives 5, capped to 4.
        stacks = Math.min(BrawlerTuning.MAX_STACKS_PER_ACTION, stacks + Math.max(0, bonusStacks));
        int before = s.count;
        s.flavor = flavor;
        if (flavor != BrawlerComboPayload.FLAVOR_FIST) s.lastAbilityHit = now; // only ability hits record their tick
        addStacks(player, stacks, BrawlerComboPayload.EVENT_HIT);
        // From the second stack on, the primary target is frozen briefly;
        // 0 picks a default by tier.
        if (primaryCounted && s.count >= 2 && heavyHitStop != HITSTOP_NONE) {
            // Example: the default is 3 ticks at tier 4 or higher, otherwise 2.
            int stop = heavyHitStop > 0 ? heavyHitStop : (s.tier >= BrawlerTuning.TIER_SAVAGE ? 3 : 2);
            BrawlerHitStop.apply(primary, stop); // primary only
        }
        if (primaryCounted) BrawlerFx.comboHit(player.level(), player, primary, s.count, s.tier);
        // This equals the stacks just added, because addStacks adds exactly that amount.
        return s.count - before;
    }

    /** The fist cadence: one body feeds the chain at most once per 6 ticks. */
    private static boolean fistCadenceOpen(ComboState s, LivingEntity target, long now) {
        // The sweep keeps the map limited to entries younger than 6 ticks.
        s.fistTicks.values().removeIf(t -> now - t >= BrawlerTuning.FIST_COUNT_CADENCE_TICKS); // sweep expired entries
        Long last = s.fistTicks.get(target.getId());
        // Example: a body struck at tick 100 counts again at tick 106 or later.
        if (last != null && now - last < BrawlerTuning.FIST_COUNT_CADENCE_TICKS) return false;
        s.fistTicks.put(target.getId(), now);
        return true;
    }

    /** Adds stacks directly, with the ability flavor. */
    public static void add(ServerPlayer player, int stacks) {
        state(player).flavor = BrawlerComboPayload.FLAVOR_ABILITY;
        addStacks(player, stacks, BrawlerComboPayload.EVENT_HIT);
    }

    // ─── the engine ─────────────────────────────────────────────────────────────

    private static void addStacks(ServerPlayer player, int stacks, int event) {
        // Zero or negative stacks change nothing and send nothing.
        if (stacks <= 0) return;
        ComboState s = state(player);
        long now = player.level().getGameTime();
        int oldTier = s.tier;

        s.count += stacks;
        s.windowEnd = now + BrawlerTuning.COMBO_WINDOW_TICKS; // one window per combo: a refresh moves it, it never stacks
        s.tier = BrawlerTuning.tier(s.count);

        PowerData data = PowerService.data(player);
        // best() loads the persisted record before the comparison, so a fresh state never
        // overwrites a higher saved best.
        if (s.count > best(player, data)) { // new personal best is persisted
            s.best = s.count;
            data.setVar(K_BEST, s.best);
        }

        // Rising from tier 0 to 1 is not a tier-up.
        boolean tierUp = s.tier > oldTier && s.tier >= BrawlerTuning.TIER_BRAWL;
        if (tierUp) {
            float max = StaminaSystem.max(player);
            // Example: with max 100 the refund is +5, capped at max.
            data.setStamina(Math.min(max, data.stamina() + max * BrawlerTuning.TIER_UP_STAMINA_REFUND)); // tier 1 never refunds
            PowerService.sync(player); // the refund is state the client overlay must see
            BrawlerFx.tierUp(player.level(), player, s.tier);
            if (s.tier >= BrawlerTuning.TIER_UNCHAINED && s.hadMob) QuestSystem.feat(player, FEAT_UNCHAINED); // only chains that hit a mob earn the feat
        }
        // A tier-up event replaces the caller's event, such as a hit or a kill.
        send(player, s, tierUp ? BrawlerComboPayload.EVENT_TIER_UP : event);
        s.flavor = 0; // one-shot: never bleed into the next event
    }

    /** A direct blow just landed — remember who, so the kill that follows attributes to us. */
    public static void markStrike(ServerPlayer player, LivingEntity victim) {
        ComboState s = state(player);
        s.lastStrikeVictim = victim.getId();
        s.lastStrikeTick = player.level().getGameTime();
    }

    /**
     * On a kill, a running chain gains one stack if this player's last direct strike
     * hit the victim on this same tick.
     */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        ComboState s = state(player);
        if (s.count <= 0 || !Foes.countsAsKill(player, victim)) return;
        // The kill must land on the same game tick as the markStrike for that victim.
        if (s.lastStrikeVictim != victim.getId()
                || s.lastStrikeTick != player.level().getGameTime()) return;
        addStacks(player, 1, BrawlerComboPayload.EVENT_KILL_CARRY);
    }

    // ─── pause / expiry ─────────────────────────────────────────────────────────

    public static void pause(ServerPlayer player, int reason) {
        ComboState s = state(player);
        // Reasons are independent bits: unpausing GUARD leaves a HOLD in place.
        s.pauseMask |= reason;
        syncPause(player, s);
    }

    public static void unpause(ServerPlayer player, int reason) {
        ComboState s = state(player);
        s.pauseMask &= ~reason;
        syncPause(player, s);
    }

    private static boolean paused(ServerPlayer player, ComboState s) {
        return s.pauseMask != 0;
    }

    /** Push the pause edge to the client (so its local countdown freezes) — only on transitions, and only while a combo exists. */
    private static void syncPause(ServerPlayer player, ComboState s) {
        boolean p = paused(player, s);
        if (p != s.pausedLast) {
            s.pausedLast = p;
            // With no chain, only pausedLast is updated and nothing is sent.
            if (s.count > 0) send(player, s, BrawlerComboPayload.EVENT_SYNC);
        }
    }

    /** Per-tick window advance + expiry. */
    public static void tick(ServerPlayer player) {
        ComboState s = STATES.get(player.getUUID());
        // With no chain, Marks transitions are cleared every tick.
        if (s == null || s.count == 0) { Marks.clearTransitions(player); return; } // no chain: clear leftover transitions
        long now = player.level().getGameTime();
        if (s.tier >= BrawlerTuning.TIER_UNCHAINED) BrawlerFx.unchainedFists(player.level(), player);
        if (paused(player, s)) {
            // While paused, push the deadline back one tick so the window doesn't run out.
            s.windowEnd += 1;
            syncPause(player, s);
            return;
        }
        // This call on an unpaused tick catches the paused-to-unpaused edge.
        syncPause(player, s);
        // The chain drops exactly 60 ticks after its last stack, not counting paused ticks.
        if (now >= s.windowEnd) drop(player, s);
    }

    /** Ends the current chain, if any. */
    public static void reset(ServerPlayer player) {
        ComboState s = STATES.get(player.getUUID());
        if (s != null && s.count > 0) drop(player, s);
    }

    private static void drop(ServerPlayer player, ComboState s) {
        int ended = s.count;
        // Mastery is paid before the reset because it reads the tier, the paid counters and the
        // Marks transitions.
        payComboEndMastery(player, s);
        s.count = 0;
        s.tier = 0;
        s.pauseMask = 0;
        s.pausedLast = false;
        s.paidSteps = 0;
        s.paidTransitions = 0;
        s.hadMob = false;
        s.fistTicks.clear(); // the cadence is per chain
        Marks.clearTransitions(player);
        // The drop payload carries the ended length, 0 remaining ticks, event 3, not paused and
        // flavor 0.
        PacketDistributor.sendToPlayer(player, new BrawlerComboPayload(ended, 0, best(player, PowerService.data(player)), BrawlerComboPayload.EVENT_DROP, false, 0), new CustomPacketPayload[0]);
    }

    /**
     * Pays mastery for tier steps and converted transitions not yet paid. Only chains
     * that struck a mob pay anything.
     */
    private static void payComboEndMastery(ServerPlayer player, ComboState s) {
        if (!s.hadMob) return;
        // Example: tier 3 gives 2 steps and 8 points; one new converted transition adds 6 more.
        int steps = Math.max(0, s.tier - 1);
        int owedSteps = steps - s.paidSteps;
        int converted = Marks.transitionsConverted(player);
        int owedTransitions = converted - s.paidTransitions;
        double points = BrawlerTuning.COMBO_END_MASTERY_PER_STEP * Math.max(0, owedSteps)
                + BrawlerTuning.COMBO_END_MASTERY_PER_TRANSITION * Math.max(0, owedTransitions);
        if (points > 0) MasterySystem.grant(player, points);
        // The paid counters never go backwards, so a later payout covers only the difference.
        s.paidSteps = Math.max(s.paidSteps, steps);
        s.paidTransitions = Math.max(s.paidTransitions, converted);
    }

    // ─── read side ──────────────────────────────────────────────────────────────

    public static int count(ServerPlayer player) {
        ComboState s = STATES.get(player.getUUID());
        return s == null ? 0 : s.count;
    }

    public static int tier(ServerPlayer player) {
        ComboState s = STATES.get(player.getUUID());
        return s == null ? 0 : s.tier;
    }

    /** Game tick of the last ability hit, or {@link Long#MIN_VALUE} if none. */
    public static long lastAbilityHitTick(ServerPlayer player) {
        ComboState s = STATES.get(player.getUUID());
        return s == null ? Long.MIN_VALUE : s.lastAbilityHit;
    }

    /**
     * Outgoing damage bonus as a fraction: the combo's bonus for the current count plus
     * 6% per {@link Marks} transition.
     */
    public static float bonusFraction(ServerPlayer player) {
        return BrawlerTuning.damageBonus(count(player))
                + Marks.transitions(player) * BrawlerTuning.TRANSITION_PIP_BONUS;
    }

    /** The best combo, loaded from the persisted var on first read. */
    public static int best(ServerPlayer player, PowerData data) {
        ComboState s = state(player);
        // The record is stored as a float; the cast truncates it.
        if (s.best < 0) s.best = (int) data.var(K_BEST, 0f); // first read: adopt the persisted record
        return s.best;
    }

    // ─── plumbing ───────────────────────────────────────────────────────────────

    private static void send(ServerPlayer player, ComboState s, int event) {
        long now = player.level().getGameTime();
        // Once the window has passed, the remaining time is clamped to 0 rather than sent
        // negative.
        int remaining = (int) Math.max(0L, s.windowEnd - now);
        // Keeps pausedLast equal to what the client last received, so syncPause detects edges
        // correctly.
        s.pausedLast = paused(player, s);
        PacketDistributor.sendToPlayer(player,
                new BrawlerComboPayload(s.count, remaining, best(player, PowerService.data(player)), event, s.pausedLast, s.flavor),
                new CustomPacketPayload[0]);
    }

    /** Sends the current state with the "free" event. */
    public static void announceFree(ServerPlayer player) {
        send(player, state(player), BrawlerComboPayload.EVENT_FREE);
    }

    /** Re-sends the current state to the client. */
    public static void resync(ServerPlayer player) {
        send(player, state(player), BrawlerComboPayload.EVENT_SYNC);
    }

    public static void clearPlayer(ServerPlayer player) {
        // After removal, the best is reloaded from PowerData on next use.
        STATES.remove(player.getUUID());
    }

    public static void clearAll() {
        STATES.clear();
    }
}
