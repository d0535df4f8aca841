package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.RuleContext;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.content.command.vocab.Vocabulary;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs every caster's five command rules each tick: applies self and aura
 * rules, keeps landed effects alive on their bodies, and switches slots on
 * and off.
 *
 * <p>{@link Landings} holds the bodies a landing rule landed on; the in-memory
 * map {@code STATE} (one {@link CasterState} per caster) holds the self and
 * aura holds.
 */
public final class RuleEngine {
    /** Minimum ticks between mastery awards for one slot. */
    private static final int MASTERY_INTERVAL = 20;
    /** How often slot timers and the hold display are written back. */
    private static final int FOLD_TICKS = 20;
    /** Ticks a body that left an aura stays remembered before its hold is forgotten. */
    private static final int AURA_GRACE_TICKS = 60;
    /** Minimum spacing between spoken refusals, per caster. */
    private static final long REFUSAL_INTERVAL = 20L;

    private static final Map<UUID, CasterState> STATE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_REFUSAL = new ConcurrentHashMap<>();
    /** Re-entry guards: damage dealt by shared pain or by an applying effect must not trigger more rules. */
    private static boolean sharingPain;
    private static boolean applyingRule;

    /**
     * Why a rule was refused, as a translation key and its arguments.
     *
     * @param key  translation key for the reason
     * @param args its arguments
     */
    public record Refusal(String key, Object... args) {}

    /** One body held by an aura slot. */
    private static final class AuraHold {
        int age;
        /** Whether the effect has reported work on this body yet. */
        boolean worked;
        /**
         * {@code Long.MIN_VALUE} while the body is inside the aura
         * ({@link #inside}); otherwise the game time its grace runs out.
         */
        long graceUntil = Long.MIN_VALUE;

        /** Whether the body is inside the aura right now. */
        boolean inside() {
            return graceUntil == Long.MIN_VALUE;
        }
    }

    /** Everything one caster's rules hold, indexed by slot. */
    private static final class CasterState {
        /** Which slots hold an effect on their caster right now. */
        final boolean[] selfHeld = new boolean[5];
        final int[] selfAge = new int[5];
        /** Game time of each slot's last mastery award. */
        final long[] lastAward = new long[5];
        /** Ticks since each slot's timer was last written back. */
        final int[] sinceFold = new int[5];
        /** Ticks since the hold display was last recounted, all slots together. */
        int sinceHoldFold = FOLD_TICKS;
        /** Per slot, per body: the aura holds. */
        final List<Map<UUID, AuraHold>> auraHeld = new ArrayList<>(5);
        /** Per slot: bodies whose own effect duration already ran out in this aura. */
        final List<Set<UUID>> auraDone = new ArrayList<>(5);

        CasterState() {
            for (int i = 0; i < 5; i++) {
                auraHeld.add(new LinkedHashMap<>());
                auraDone.add(new LinkedHashSet<>());
                lastAward[i] = Long.MIN_VALUE;
            }
        }
    }

    @FunctionalInterface
    private interface HoldVisitor {
        void visit(UUID bodyId, Effect effect, int level);
    }

    private RuleEngine() {}

    private static CasterState state(ServerPlayer caster) {
        return STATE.computeIfAbsent(caster.getUUID(), id -> new CasterState());
    }

    /** One caster's tick: observe triggers, run every slot and landing, and write the slots back. */
    public static void tick(ServerPlayer player, PowerData data) {
        // Landings live outside the slot data, so a caster with every slot off may still have
        // landed bodies to tick.
        CommandData rules = CommandData.of(player);
        // Nothing on and nothing landed: nothing to do.
        if (!rules.anyOn() && Landings.of(player.getUUID()).isEmpty()) {
            return;
        }
        // Triggers observe first, so every live() check later in this tick sees this tick's state.
        for (Trigger word : Vocabulary.triggers()) {
            word.observe(player);
        }
        // Runs before the slots are copied into the working array below, so a bind that landSlot
        // writes to the stored slot here is included in the copy and not overwritten at the end of
        // the tick.
        landBySelect(player);
        RuleSlot[] work = new RuleSlot[5];
        for (int i = 0; i < 5; i++) {
            work[i] = rules.slot(i);
        }
        CasterState state = state(player);
        for (int i = 0; i < 5; i++) {
            tickSlot(player, data, work, i, state);
        }
        tickLandings(player, data, work, state);
        foldHolds(player, work, state);
        // Everything this tick changed in the working array is stored here at once; a slot written
        // straight to storage during the tick, after the copy, would be overwritten unless the
        // working array was updated too.
        CommandData.write(player, new CommandData(List.of(work), rules.names()));
    }

    /** One slot's tick for self and aura rules. */
    private static void tickSlot(ServerPlayer player, PowerData data, RuleSlot[] work, int index,
            CasterState state) {
        RuleSlot slot = work[index];
        if (!slot.on()) {
            return;
        }
        Rule rule = slot.rule();
        // A rule that no longer resolves is switched off.
        if (!rule.resolves()) {
            switchOff(player, index);
            // switchOff writes the stored slot, so the working copy is re-read; keeping the old
            // one would switch the slot back on at the final write.
            work[index] = CommandData.of(player).slot(index);
            return;
        }
        Target target = rule.target();
        Effect effect = rule.effect();
        Trigger trigger = rule.trigger();
        // Landing rules are run by tickLandings.
        if (target.kind().lands()) {
            return;
        }
        boolean live = trigger.live(player);
        CommandTrace.say(player, CommandTrace.slot(index) + ": trigger "
                + trigger.id() + (live ? " is live" : " is NOT live (the rule is on, but nothing is being imposed)"));
        if (!live) {
            // Read before the releases below, because they clear selfHeld and move aura bodies out
            // of the inside state.
            boolean tookHold = state.selfHeld[index] || holdsInside(state, index);
            releaseSelf(player, rule, effect, state, index);
            // Aura bodies are released but kept in their grace period.
            parkAura(player, rule, effect, state, index);
            // Only an instant rule that actually held something ends; one whose trigger was never
            // live keeps waiting.
            if (tookHold && rule.instant()) {
                // An instant rule ends once its hold is let go.
                work[index] = runOut(player, index, state);
            }
            return;
        }

        RuleContext ctx = context(rule, index);

        // ---- the effect -----------------------------------------------------
        if (target.kind() == TargetKind.SELF) {
            applySelf(player, data, rule, effect, state, index, ctx.level());
        } else {
            applyAura(player, data, target, effect, state, index, ctx, rule);
        }

        // ---- the timer ------------------------------------------------------
        work[index] = advanceTimer(player, work[index], index, state);
    }

    /** Self: the caster is the one body held. */
    private static void applySelf(ServerPlayer player, PowerData data, Rule rule, Effect effect,
            CasterState state, int index, int level) {
        // A slot that is not held yet starts at age 0, which the effect treats as the first
        // application and the trace reports once.
        int age = state.selfHeld[index] ? state.selfAge[index] : 0;
        boolean worked = applyEffect(effect, player, player, level, age);
        if (age == 0) {
            CommandTrace.say(player, CommandTrace.slot(index) + ": "
                    + effect.id() + " applied to you at level " + level
                    + (worked ? "" : " (it reported no work)"));
        }
        state.selfHeld[index] = true;
        state.selfAge[index] = age + 1;
        award(player, data, state, index, worked, player);
    }

    /**
     * Aura: re-selects bodies every tick and applies the effect to each one
     * inside. A body whose own effect duration ran out is let go for good; a
     * body that leaves is released and kept in a grace period, after which
     * its hold is forgotten.
     */
    private static void applyAura(ServerPlayer player, PowerData data, Target target, Effect effect,
            CasterState state, int index, RuleContext ctx, Rule rule) {
        Map<UUID, AuraHold> held = state.auraHeld.get(index);
        Set<UUID> done = state.auraDone.get(index);
        Set<UUID> inside = new LinkedHashSet<>();
        boolean worked = false;
        boolean firstWork = false;
        ServerLevel serverLevel = CommandSupport.level(player);
        long now = serverLevel.getGameTime();
        int effectLevel = ctx.level();
        for (LivingEntity body : target.select(player, ctx)) {
            UUID id = body.getUUID();
            // A body that used up its own duration stays in done until the whole aura is released,
            // so walking out and back in does not restart it.
            if (!body.isAlive() || done.contains(id)) {
                continue;
            }
            if (whyNotHold(player, target, effect, body) != null) {
                continue;
            }
            // -1 marks a forever rule; any ownTicks of 0 or less never lets a body go through the
            // duration checks below.
            int ownTicks = rule.infinite() ? -1 : effect.durationTicks(body, rule.durationTicks());
            AuraHold hold = held.get(id);
            boolean takesHold = false;
            if (hold == null) {
                hold = new AuraHold();
                held.put(id, hold);
                takesHold = true;
                refreshHolds(player);
                CommandTrace.say(player, CommandTrace.slot(index) + ": picked up "
                        + body.getName().getString() + " (aura, held by the switch-on price)");
            } else if (!hold.inside()) {
                // Back inside during its grace: the hold resumes unless its time is up.
                if (ownTicks > 0 && hold.age >= ownTicks) {
                    done.add(id);
                    held.remove(id);
                    continue;
                }
                hold.graceUntil = Long.MIN_VALUE;
                takesHold = true;
                refreshHolds(player);
            }
            // Reached by bodies that stayed inside; these are still held, so they are released
            // before they are forgotten.
            if (ownTicks > 0 && hold.age >= ownTicks) {
                done.add(id);
                held.remove(id);
                releaseBody(CommandSupport.server(player), effect, id, rule);
                refreshHolds(player);
                continue;
            }
            // A body that just took hold or came back passes age 0, so the effect starts over,
            // while hold.age keeps counting toward its own duration across the grace period.
            boolean bodyWorked = applyEffect(effect, player, body, effectLevel, takesHold ? 0 : hold.age);
            worked |= bodyWorked;
            // True only on the first tick a body's effect reports work since it was first picked
            // up.
            firstWork |= bodyWorked && !hold.worked;
            hold.worked |= bodyWorked;
            hold.age++;
            inside.add(id);
        }
        // Bodies no longer inside are released and parked; parked bodies
        // whose grace ran out are forgotten.
        boolean dropped = false;
        // Iterates over a copy because grace-expired entries are removed from held inside the
        // loop.
        for (Map.Entry<UUID, AuraHold> entry : List.copyOf(held.entrySet())) {
            AuraHold hold = entry.getValue();
            if (inside.contains(entry.getKey())) {
                continue;
            }
            if (hold.inside()) {
                releaseBody(CommandSupport.server(player), effect, entry.getKey(), rule);
                // Example: a body that leaves at game time 1000 is forgotten on the first tick at
                // or after 1060.
                hold.graceUntil = now + AURA_GRACE_TICKS;
                dropped = true;
            } else if (now >= hold.graceUntil) {
                held.remove(entry.getKey());
            }
        }
        if (dropped) {
            refreshHolds(player);
        }
        // Foes inside the aura count toward the aura feats.
        int foes = 0;
        for (UUID id : inside) {
            if (CommandSupport.byUuid(CommandSupport.server(player), id) instanceof LivingEntity body
                    && Foes.counts(player, body)) {
                foes++;
            }
        }
        CommandFeats.aura(player, index, CommandData.of(player).slot(index).armedAt(), foes);
        // A forever aura earns mastery only when some body first reports work; a timed aura earns
        // it on any tick with work, still limited by MASTERY_INTERVAL.
        award(player, data, state, index, worked && (firstWork || !rule.infinite()), null);
    }

    private static boolean applyEffect(Effect effect, ServerPlayer caster, LivingEntity body, int level, int age) {
        // The outer value is restored instead of cleared, so an effect applied from inside another
        // effect's apply keeps the guard set until the outermost one returns.
        boolean outer = applyingRule;
        applyingRule = true;
        try {
            return effect.apply(caster, body, level, age);
        } finally {
            applyingRule = outer;
        }
    }

    /** Counts the slot's timer down by one tick, writing it back every {@link #FOLD_TICKS}. */
    private static RuleSlot advanceTimer(ServerPlayer player, RuleSlot slot, int index, CasterState state) {
        // A negative ticksLeft means the slot has no timer: landing and forever rules.
        if (slot.ticksLeft() < 0) {
            return slot;
        }
        // The stored ticksLeft is written only every FOLD_TICKS, so sinceFold counts the ticks
        // taken off since then. Example: stored 100; after 20 ticks left is 80, 80 is stored and
        // the count starts over.
        int ran = ++state.sinceFold[index];
        int left = slot.ticksLeft() - ran;
        if (left > 0) {
            if (ran < FOLD_TICKS) {
                return slot;
            }
            state.sinceFold[index] = 0;
            return slot.withTicksLeft(left);
        }
        // Runs out as soon as the count reaches the stored value, even between write-backs.
        // Example: stored 15 runs out on the 15th tick.
        return runOut(player, index, state);
    }

    /** The timer ran out: tell the player, trace it and switch the slot off. */
    private static RuleSlot runOut(ServerPlayer player, int index, CasterState state) {
        // Cleared so a later switch-on does not start with ticks already counted from this run.
        state.sinceFold[index] = 0;
        player.displayClientMessage(Component.translatable(
                "awakened.command.ran_out", index + 1), true);
        CommandTrace.say(player, CommandTrace.slot(index) + ": timer ran out");
        switchOff(player, index);
        return CommandData.of(player).slot(index);
    }

    // ---- landings -----------------------------------------------------------

    /**
     * Applies every landing for this tick. Landings whose slot, rule or body
     * is gone end; a bound landing whose body cannot be found marks its slot's
     * bind dormant and waits.
     */
    private static void tickLandings(ServerPlayer player, PowerData data, RuleSlot[] work, CasterState state) {
        List<Landings.Landing> landings = Landings.of(player.getUUID());
        if (landings.isEmpty()) {
            return;
        }
        MinecraftServer server = CommandSupport.server(player);
        CommandSupport.level(player);
        for (Landings.Landing landing : List.copyOf(landings)) {
            // Each landing remembers its slot and rule; comparing against the working copy also
            // sees a slot switched off earlier in this tick.
            RuleSlot slot = work[landing.slot];
            // The slot was switched off or rewritten: the landing ends.
            if (!slot.on() || !slot.rule().equals(landing.rule)) {
                end(server, player, work, landing);
                continue;
            }
            Entity found = CommandSupport.byUuid(server, landing.target);
            if (!(found instanceof LivingEntity body)) {
                // The landing is kept and the bind marked dormant; it ends only through
                // onTargetDestroyed, a slot change or death handling.
                if (landing.bound()) {
                    // A bound landing waits for its body to come back.
                    work[landing.slot] = slot.withBind(landing.target, true);
                    continue;
                }
                end(server, player, work, landing);
                continue;
            }
            if (!body.isAlive()) {
                end(server, player, work, landing);
                continue;
            }
            // The body is back: the bind is no longer dormant.
            if (landing.bound() && slot.boundDormant()) {
                work[landing.slot] = slot.withBind(landing.target, false);
            }
            // A new entity behind the same id starts over.
            if (landing.entityId != body.getId()) {
                landing.entityId = body.getId();
                landing.age = 0;
            }
            Effect effect = landing.rule.effect();
            if (effect == null) {
                end(server, player, work, landing);
                continue;
            }
            int level = landing.rule.level();
            boolean worked = applyEffect(effect, player, body, level, landing.age);
            // Age 0 is a fresh landing or a fresh entity instance, so the trace reports each start
            // once.
            if (landing.age == 0) {
                CommandTrace.say(player, CommandTrace.slot(landing.slot) + ": "
                        + effect.id() + " applied to " + body.getName().getString()
                        + " at level " + level + (worked ? "" : " (it reported no work)"));
            }
            landing.age++;
            if (landing.bound()) {
                // A bound landing earns mastery once, on its first work.
                if (worked && !landing.masteryPaid) {
                    // If award is held back by MASTERY_INTERVAL it returns false, and the next
                    // tick with work tries again.
                    landing.masteryPaid = award(player, data, state, landing.slot, true, body);
                }
            } else {
                award(player, data, state, landing.slot, worked, body);
                // Unbound landings count down once per tick; landSlot gave them at least 1 tick,
                // so each is applied at least once.
                if (--landing.ticksLeft <= 0) {
                    end(server, player, work, landing);
                }
            }
        }
    }

    /** Ends one landing, releasing its effect and stamina, and clears the slot's bind if it was bound. */
    private static void end(@Nullable MinecraftServer server, ServerPlayer player,
            @Nullable RuleSlot[] work, Landings.Landing landing) {
        CommandTrace.say(player, CommandTrace.slot(landing.slot) + ": let go of a held body after "
                + landing.age + " ticks (" + Math.round(landing.paid) + " regenerates from here)");
        // The effect is expired and the landing dropped before stamina is released and the holds
        // recounted, so both see the body already gone.
        Landings.expire(server, landing);
        Landings.drop(player.getUUID(), landing);
        CommandStamina.release(player);
        refreshHolds(player);
        if (!landing.bound()) {
            return;
        }
        // Without a working copy of the slots, the stored slot is updated directly.
        if (work != null) {
            if (work[landing.slot].bound()) {
                work[landing.slot] = work[landing.slot].withBind(null, false);
            }
        } else {
            RuleSlot slot = CommandData.of(player).slot(landing.slot);
            if (slot.bound()) {
                CommandData.writeSlot(player, landing.slot, slot.withBind(null, false));
            }
        }
    }

    // ---- the hooks the game's events call -----------------------------------

    /** The caster hit something: land HIT rules on it and tell the triggers. */
    public static void onDealDamage(ServerPlayer attacker, LivingEntity victim) {
        // Damage from shared pain or from an applying effect triggers nothing.
        if (sharingPain || applyingRule) {
            return;
        }
        land(attacker, victim, TargetKind.HIT);
        for (Trigger word : Vocabulary.triggers()) {
            word.onCasterHit(attacker, victim);
        }
    }

    /** The caster killed something: count it for the feats and tell the triggers. */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        CommandFeats.killed(killer, victim);
        for (Trigger word : Vocabulary.triggers()) {
            word.onCasterKill(killer, victim);
        }
    }

    /**
     * Lands every live rule whose target lands by select on each body it
     * selects, skipping the caster and bodies this slot already holds.
     */
    private static void landBySelect(ServerPlayer player) {
        CommandData rules = CommandData.of(player);
        for (int i = 0; i < 5; i++) {
            RuleSlot slot = rules.slot(i);
            if (!slot.on() || !slot.rule().resolves()) {
                continue;
            }
            Rule rule = slot.rule();
            Target target = rule.target();
            // Unlike land(), this asks every tick, so the trigger check comes before the select to
            // avoid selecting for an idle rule.
            if (!target.kind().landsBySelect() || !rule.trigger().live(player)) {
                continue;
            }
            for (LivingEntity body : target.select(player, context(rule, i))) {
                if (body == player || !body.isAlive()) {
                    continue;
                }
                // Skipped before landSlot so a held body is not charged or traced again each tick.
                if (Landings.holds(player.getUUID(), i, body.getUUID())) {
                    continue;
                }
                // Asked every tick, so refusals are only traced, not told.
                String why = landSlot(player, i, body, target.kind(), false);
                if (why != null) {
                    CommandTrace.say(player, CommandTrace.slot(i) + ": no landing on "
                            + body.getName().getString() + " (" + why + ")");
                }
            }
        }
    }

    /** The caster was hit: land HITS_ME rules on the attacker. */
    public static void onIncomingDamage(ServerPlayer player, DamageSource source) {
        // Damage with no living source entity, such as falls or fire, lands nothing.
        if (!(source.getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        land(player, attacker, TargetKind.HITS_ME);
    }

    /** Whether the attacker is held under an effect that nullifies its damage to the caster. */
    public static boolean shieldsFrom(ServerPlayer player, DamageSource source) {
        Entity attacker = source.getEntity();
        // Damage without a source entity is never shielded.
        if (attacker == null) {
            return false;
        }
        if (heldUnder(player, Effect::nullifiesDamageToCaster).contains(attacker.getUUID())) {
            MasterySystem.award(player, MasteryReason.SURVIVAL, attacker);
            return true;
        }
        return false;
    }

    /**
     * Deals the caster's damage again, as magic damage from the caster, to
     * every other living body held under an effect that shares it.
     */
    public static void onDamageTaken(ServerPlayer player, DamageSource source, float amount) {
        // Returns at once while already sharing, so the damage dealt below cannot start another
        // round of sharing.
        if (sharingPain || amount <= 0.0F) {
            return;
        }
        Set<UUID> sharers = heldUnder(player, Effect::sharesCasterDamage);
        if (sharers.isEmpty()) {
            return;
        }
        MinecraftServer server = CommandSupport.server(player);
        // One source built for the whole loop; every sharer takes the same amount the caster took.
        DamageSource share = Dmg.by(player, DamageTypes.MAGIC);
        sharingPain = true;
        try {
            for (UUID id : sharers) {
                if (!(CommandSupport.byUuid(server, id) instanceof LivingEntity body)
                        || body == player || !body.isAlive()
                        || !(body.level() instanceof ServerLevel bodyLevel)) {
                    continue;
                }
                if (Dmg.hurtThrough(body, bodyLevel, share, amount)) {
                    MasterySystem.award(player, MasteryReason.HIT, body);
                }
            }
        } finally {
            // Reset to false rather than a saved value, because line 520 returns if it was already
            // true.
            sharingPain = false;
        }
    }

    /** Ids of the bodies other than the caster held under an effect that passes the test. */
    private static Set<UUID> heldUnder(ServerPlayer player, Predicate<Effect> yes) {
        Set<UUID> out = new LinkedHashSet<>();
        forEachHold(player, (body, effect, level) -> {
            // The caster is never its own shield or sharer, even when a self rule holds it.
            if (yes.test(effect) && !body.equals(player.getUUID())) {
                out.add(body);
            }
        });
        return out;
    }

    /** Visits every body the caster holds: landings, self holds, and aura bodies that are inside. */
    private static void forEachHold(ServerPlayer player, HoldVisitor visitor) {
        for (Landings.Landing landing : Landings.of(player.getUUID())) {
            Effect effect = landing.rule.effect();
            if (effect != null) {
                visitor.visit(landing.target, effect, landing.rule.level());
            }
        }
        // Landings are visited even for a caster with no in-memory state, because they are kept
        // outside it.
        CasterState state = STATE.get(player.getUUID());
        if (state == null) {
            return;
        }
        CommandData rules = CommandData.of(player);
        for (int i = 0; i < 5; i++) {
            RuleSlot slot = rules.slot(i);
            Rule rule = slot.rule();
            // Slots that are off or no longer resolve contribute nothing, even if stale holds are
            // still recorded for them.
            if (!slot.on() || !rule.resolves()) {
                continue;
            }
            Effect effect = rule.effect();
            int level = rule.level();
            if (state.selfHeld[i]) {
                visitor.visit(player.getUUID(), effect, level);
            }
            for (Map.Entry<UUID, AuraHold> entry : state.auraHeld.get(i).entrySet()) {
                // Parked aura bodies in their grace period are not held and are not visited.
                if (entry.getValue().inside()) {
                    visitor.visit(entry.getKey(), effect, level);
                }
            }
        }
    }

    public static RuleContext context(Rule rule, int slot) {
        return new RuleContext(slot, rule.level(), rule.radius());
    }

    /**
     * The highest incoming damage multiplier any caster's held effect puts
     * on this body; the caster behind it earns mastery for the hit.
     */
    public static float incomingDamageMultiplier(LivingEntity body) {
        MinecraftServer server = body.level().getServer();
        // Nothing held anywhere: skip the scan.
        if (server == null || (STATE.isEmpty() && !Landings.any())) {
            return 1.0F;
        }
        UUID id = body.getUUID();
        // One-element arrays let the lambda below update the result.
        float[] best = {1.0F};
        ServerPlayer[] by = {null};
        for (ServerPlayer caster : server.getPlayerList().getPlayers()) {
            forEachHold(caster, (held, effect, level) -> {
                if (!held.equals(id)) {
                    return;
                }
                float factor = effect.incomingDamageMultiplier(level);
                // Strictly greater: factors at or below 1.0 are never chosen, so a body held only
                // under such effects takes normal damage; on a tie the first caster scanned keeps
                // the award.
                if (factor > best[0]) {
                    best[0] = factor;
                    by[0] = caster;
                }
            });
        }
        // A caster gets no mastery for damage to its own body.
        if (by[0] != null && by[0] != body) {
            MasterySystem.award(by[0], MasteryReason.HIT, body);
        }
        return best[0];
    }

    // ---- landing one body ---------------------------------------------------

    /** Tries every slot for landing its rule of the given kind on this body. */
    private static void land(ServerPlayer player, LivingEntity body, TargetKind kind) {
        if (body == player || !body.isAlive()) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Refusals are traced only for slots that are on.
            boolean running = CommandData.of(player).slot(i).on();
            String why = landSlot(player, i, body, kind, true);
            if (why != null && running) {
                CommandTrace.say(player, CommandTrace.slot(i) + ": no landing on "
                        + body.getName().getString() + " (" + why + ")");
            }
        }
    }

    /**
     * Tries to land one slot's rule on a body, paying its price. Returns null
     * when it landed, otherwise the reason it did not.
     *
     * @param requiredKind the target kind the calling event stands for, or
     *                     {@code null} to accept any landing kind
     * @param sayRefusal   whether the bound and stamina refusals are told to
     *                     the player
     */
    @Nullable
    private static String landSlot(ServerPlayer player, int index, LivingEntity body,
            @Nullable TargetKind requiredKind, boolean sayRefusal) {
        CommandData rules = CommandData.of(player);
        PowerData data = PowerService.data(player);
        RuleSlot slot = rules.slot(index);
        if (!slot.on()) {
            return slot.isEmpty() ? "nothing written" : "switched off";
        }
        if (!slot.rule().resolves()) {
            return "sentence does not resolve";
        }
        Rule rule = slot.rule();
        if (!rule.target().kind().lands()) {
            return "not a landing rule (" + rule.target().id() + ")";
        }
        if (requiredKind != null && rule.target().kind() != requiredKind) {
            return "rule is " + rule.target().id() + ", not " + requiredKind;
        }
        if (!rule.trigger().live(player)) {
            return "trigger " + rule.trigger().id() + " is not live";
        }
        String notHeld = whyNotHold(player, rule.target(), rule.effect(), body);
        if (notHeld != null) {
            return notHeld;
        }
        // A forever rule is bound to one body at a time.
        if (rule.infinite() && slot.bound() && !slot.boundTarget().equals(body.getUUID())) {
            if (sayRefusal) {
                sayThrottled(player, "awakened.feedback.command_already_bound", index + 1);
            }
            return "already bound to another body";
        }
        if (Landings.holds(player.getUUID(), index, body.getUUID())) {
            return "already holding this one";
        }
        // Every body landed on pays the rule's price.
        float price = CommandCost.points(rule, data.masteryLevel());
        if (!CommandStamina.canAfford(data, price)) {
            if (sayRefusal) {
                sayThrottled(player, "awakened.feedback.no_stamina");
            }
            return "no room on the bar for " + Math.round(price) + " on this body";
        }
        float paid = CommandStamina.spend(player, data, price);
        // Forever landings get -1 for no countdown; timed ones get at least 1 tick even if the
        // effect reports 0.
        int ticks = rule.infinite() ? -1
                : Math.max(1, rule.effect().durationTicks(body, rule.durationTicks()));
        Landings.add(player.getUUID(), index, body.getUUID(), rule, ticks, paid);
        if (rule.infinite()) {
            // A forever rule binds its slot to this body.
            CommandData.writeSlot(player, index, rules.slot(index).withBind(body.getUUID(), false));
        }
        CommandFeats.landed(player, rule, body, rule.infinite());
        CommandStamina.hold(player);
        refreshHolds(player);
        CommandTrace.say(player, CommandTrace.slot(index) + ": landed on "
                + body.getName().getString() + " for "
                + (ticks < 0 ? "ever" : ticks + " ticks") + ", cost " + Math.round(paid));
        return null;
    }

    /** Tells the player a refusal, at most once per {@link #REFUSAL_INTERVAL}. */
    private static void sayThrottled(ServerPlayer player, String key, Object... args) {
        long now = CommandSupport.level(player).getGameTime();
        Long last = LAST_REFUSAL.get(player.getUUID());
        // Example: a refusal told at time 100 silences the next ones until time 120.
        if (last != null && now - last < REFUSAL_INTERVAL) {
            return;
        }
        LAST_REFUSAL.put(player.getUUID(), now);
        AbilityFeedback.fail(player, key, args);
    }

    /** Lands one slot on a chosen body by hand: null when it landed, otherwise why not. */
    @Nullable
    public static String landOn(ServerPlayer player, LivingEntity body, int index) {
        if (body == player) {
            return "that is you";
        }
        if (!body.isAlive()) {
            return "that body is dead";
        }
        return landSlot(player, index, body, null, true);
    }

    /** Why the effect should not be held on this body, or null if it may. */
    @Nullable
    private static String whyNotHold(ServerPlayer player, Target target, Effect effect, LivingEntity body) {
        if (!effect.appliesTo(body)) {
            return effect.id() + " does nothing on that body";
        }
        // Effects that are not hostile land on anyone the effect applies to, including teammates
        // and the caster's own side.
        if (!effect.hostile()) {
            return null;
        }
        // Hostile effects spare teammates and, where the target says so, the
        // caster's own mount, pets and summons.
        if (!Harm.allowed(player, body)) {
            return "a teammate: only a kind word lands on them";
        }
        // The own-side check applies only when the target asks for it; the teammate check above
        // always applies to hostile effects.
        if (target.sparesOwnSide() && (body.hasIndirectPassenger(player) || Foes.fightsFor(player, body))) {
            return "the caster's own mount, pet or summon";
        }
        return null;
    }

    // ---- switching on and off -----------------------------------------------

    /**
     * Switches on a written rule, paying the switch-on cost if its target
     * pays then. Returns the refusal, or null when the slot is on.
     */
    @Nullable
    public static Refusal switchOn(ServerPlayer player, PowerData data, int index) {
        Refusal refusal = switchOnChecked(player, data, index);
        if (refusal != null) {
            CommandTrace.say(player, CommandTrace.slot(index) + ": refused (" + refusal.key() + ")");
        }
        return refusal;
    }

    @Nullable
    private static Refusal switchOnChecked(ServerPlayer player, PowerData data, int index) {
        CommandData rules = CommandData.of(player);
        RuleSlot slot = rules.slot(index);
        if (slot.isEmpty() || !slot.rule().resolves()) {
            return new Refusal("awakened.feedback.command_no_rule");
        }
        // Switching on a slot that is already on succeeds without paying again.
        if (slot.on()) {
            return null;
        }
        int maxOn = CommandPower.maxOn(data.masteryLevel());
        if (rules.atOnLimit(maxOn)) {
            return new Refusal("awakened.feedback.command_too_many_on", maxOn);
        }
        long now = CommandSupport.level(player).getGameTime();
        Rule rule = slot.rule();
        int mastery = data.masteryLevel();
        Refusal locked = checkWritable(rule, mastery, MasteryScaling.abilityPower(player));
        if (locked != null) {
            return locked;
        }
        int points = CommandCost.points(rule, mastery);
        boolean paysOnSwitchOn = CommandCost.paysOnSwitchOn(rule.target().kind());
        float spent = 0;
        // Targets that do not pay on switch-on are paid per body in landSlot instead, so nothing
        // is spent or locked here.
        if (paysOnSwitchOn) {
            if (!CommandStamina.canAfford(data, points)) {
                return new Refusal("awakened.feedback.no_stamina");
            }
            spent = CommandStamina.spend(player, data, points);
        }
        // Landing and forever rules run without a timer.
        int ticks = rule.target().kind().lands() || rule.infinite() ? -1
                : rule.durationTicks();
        // Clears any count left from an earlier run, so the new timer is not shortened by ticks
        // that were never stored.
        state(player).sinceFold[index] = 0;
        CommandData.writeSlot(player, index, slot.switchedOn(now, ticks, spent));
        // The stamina hold is taken only when something was actually spent and locked.
        if (spent > 0) {
            CommandStamina.hold(player);
        }
        CommandTrace.say(player, CommandTrace.slot(index) + ": ON \""
                + rule.describe().getString() + "\" costs " + points
                + (paysOnSwitchOn ? " (spent now)" : " per body it lands on")
                + ", timer " + (ticks < 0 ? "none (lands / forever)" : ticks + " ticks"));
        return null;
    }

    /**
     * Switches a slot back on with its earlier timer and locked stamina, if
     * it still holds the same rule and may run; true when it did.
     */
    static boolean resume(ServerPlayer player, PowerData data, int index, RuleSlot was) {
        CommandData rules = CommandData.of(player);
        RuleSlot slot = rules.slot(index);
        // ticksLeft 0 means no time is left, so it does not resume; -1 (no timer) does.
        if (slot.on() || slot.isEmpty() || !slot.rule().equals(was.rule()) || !slot.rule().resolves()
                || was.ticksLeft() == 0 || rules.atOnLimit(CommandPower.maxOn(data.masteryLevel()))
                || checkWritable(slot.rule(), data.masteryLevel(), MasteryScaling.abilityPower(player)) != null) {
            return false;
        }
        state(player).sinceFold[index] = 0;
        CommandData.writeSlot(player, index,
                slot.switchedOn(CommandSupport.level(player).getGameTime(), was.ticksLeft(), was.locked()));
        CommandTrace.say(player, CommandTrace.slot(index) + ": resumed after the seal, timer "
                + (was.ticksLeft() < 0 ? "none" : was.ticksLeft() + " ticks"));
        return true;
    }

    /** Switches a slot off, letting go of everything it holds. */
    public static void switchOff(ServerPlayer player, int index) {
        CommandData rules = CommandData.of(player);
        RuleSlot slot = rules.slot(index);
        if (!slot.on()) {
            return;
        }
        // Read before the holds are released, because releasing drops the landings whose paid
        // amounts it adds up.
        float wasHolding = heldBySlot(player, index);
        releaseSlotHolds(player, index);
        CommandData.writeSlot(player, index, slot.switchedOff(CommandSupport.level(player).getGameTime()));
        CommandStamina.release(player);
        CommandTrace.say(player, CommandTrace.slot(index) + ": OFF ("
                + Math.round(wasHolding) + " regenerates from here)");
    }

    private static float heldBySlot(ServerPlayer player, int index) {
        return heldBySlot(player, index, CommandData.of(player).slot(index));
    }

    /** Stamina the slot holds: its switch-on lock plus what each of its landings paid. */
    private static float heldBySlot(ServerPlayer player, int index, RuleSlot slot) {
        // The switch-on lock counts only while the slot is on; landing payments count as long as
        // the landings exist.
        float total = slot.on() ? slot.locked() : 0.0F;
        for (Landings.Landing landing : Landings.of(player.getUUID())) {
            if (landing.slot == index) {
                total += landing.paid;
            }
        }
        return total;
    }

    /** Every {@link #FOLD_TICKS}, writes each slot's held stamina, body count and end time. */
    private static void foldHolds(ServerPlayer player, RuleSlot[] work, CasterState state) {
        // sinceHoldFold starts at FOLD_TICKS, so a new caster's first tick recounts at once.
        if (++state.sinceHoldFold < FOLD_TICKS) {
            return;
        }
        state.sinceHoldFold = 0;
        for (int i = 0; i < 5; i++) {
            RuleSlot slot = work[i];
            if (!slot.on()) {
                work[i] = slot.withHold(0.0F, 0, 0);
            } else {
                work[i] = slot.withHold(heldBySlot(player, i, slot), bodiesHeld(player, i, state),
                        holdEndsIn(player, i, slot, state));
            }
        }
    }

    /** Makes the next tick recount the holds. */
    private static void refreshHolds(ServerPlayer player) {
        CasterState state = STATE.get(player.getUUID());
        if (state != null) {
            // Setting the counter to FOLD_TICKS makes the next foldHolds recount, since its
            // pre-increment then passes the threshold.
            state.sinceHoldFold = FOLD_TICKS;
        }
    }

    private static int bodiesHeld(ServerPlayer player, int index, CasterState state) {
        int bodies = 0;
        for (Landings.Landing landing : Landings.of(player.getUUID())) {
            if (landing.slot == index) {
                bodies++;
            }
        }
        for (AuraHold hold : state.auraHeld.get(index).values()) {
            if (hold.inside()) {
                bodies++;
            }
        }
        return bodies + (state.selfHeld[index] ? 1 : 0);
    }

    /** Ticks until the slot's hold ends: -1 for never, 0 when nothing is held. */
    private static int holdEndsIn(ServerPlayer player, int index, RuleSlot slot, CasterState state) {
        // A landing slot ends with its last landing: -1 as soon as any of its landings is bound,
        // otherwise the largest countdown, at least 1.
        if (slot.rule().resolves() && slot.rule().target().kind().lands()) {
            int last = 0;
            boolean any = false;
            for (Landings.Landing landing : Landings.of(player.getUUID())) {
                if (landing.slot != index) {
                    continue;
                }
                if (landing.bound()) {
                    return -1;
                }
                any = true;
                last = Math.max(last, landing.ticksLeft);
            }
            return any ? Math.max(1, last) : 0;
        }
        // A slot holding no stamina shows nothing held, whatever its timer says.
        if (heldBySlot(player, index, slot) <= 0.0F) {
            return 0;
        }
        if (slot.ticksLeft() < 0) {
            return -1;
        }
        // Takes off the ticks counted since the last write-back. Example: stored 80 with 7 ticks
        // counted shows 73.
        return Math.max(1, slot.ticksLeft() - state.sinceFold[index]);
    }

    private static void releaseSlotHolds(ServerPlayer player, int index) {
        CasterState state = STATE.get(player.getUUID());
        // Read before switchOff stores the slot as off, so the effect being released is the one
        // the slot ran.
        Rule rule = CommandData.of(player).slot(index).rule();
        Effect effect = rule.effect();
        if (state != null) {
            state.sinceFold[index] = 0;
            // A rule that no longer resolves has no effect to release, but its landings are still
            // expired below.
            if (effect != null) {
                releaseSelf(player, rule, effect, state, index);
                releaseAura(player, rule, effect, state, index);
            }
        }
        MinecraftServer server = CommandSupport.server(player);
        for (Landings.Landing landing : List.copyOf(Landings.of(player.getUUID()))) {
            if (landing.slot == index) {
                Landings.expire(server, landing);
                Landings.drop(player.getUUID(), landing);
            }
        }
    }

    // ---- the write-time checks ----------------------------------------------

    @Nullable
    public static Refusal checkWritable(Rule rule, ServerPlayer player) {
        return checkWritable(rule, PowerService.data(player).masteryLevel(), MasteryScaling.abilityPower(player));
    }

    /** Why this rule may not be written or run at this mastery, or null if it may. */
    @Nullable
    public static Refusal checkWritable(Rule rule, int masteryLevel, float abilityPower) {
        // Checks run in order and the first failure is returned, so a rule failing several shows
        // only the first reason.
        if (!rule.resolves()) {
            return new Refusal("awakened.feedback.command_no_rule");
        }
        if (rule.target().unlockLevel() > masteryLevel) {
            return new Refusal("awakened.feedback.locked", rule.target().unlockLevel());
        }
        if (rule.effect().unlockLevel() > masteryLevel) {
            return new Refusal("awakened.feedback.locked", rule.effect().unlockLevel());
        }
        if (rule.trigger().unlockLevel() > masteryLevel) {
            return new Refusal("awakened.feedback.locked", rule.trigger().unlockLevel());
        }
        if (!rule.effect().supports(rule.target().kind())) {
            return new Refusal("awakened.feedback.command_mismatch");
        }
        Clash clash = Clash.of(rule.target(), rule.effect(), rule.trigger());
        if (clash != null) {
            return new Refusal(clash.sayKey());
        }
        if (rule.infinite()) {
            if (!rule.allowsInfinite()) {
                return new Refusal("awakened.feedback.command_no_forever");
            }
            if (!CommandCost.allowsInfinite(masteryLevel)) {
                return new Refusal("awakened.feedback.locked", 11);
            }
        } else {
            if (rule.seconds() <= 0) {
                return new Refusal("awakened.feedback.command_no_seconds");
            }
            if (rule.seconds() > CommandCost.durationCap(masteryLevel)) {
                return new Refusal("awakened.feedback.command_over_cap", CommandCost.durationCap(masteryLevel));
            }
        }
        Refusal level = checkNumber(rule.levelled(), rule.level(), CommandCost.strengthCap(masteryLevel, abilityPower),
                "awakened.feedback.command_over_strength");
        if (level != null) {
            return level;
        }
        return checkNumber(rule.radial(), rule.radius(), CommandCost.radiusCap(masteryLevel),
                "awakened.feedback.command_over_cap");
    }

    @Nullable
    private static Refusal checkNumber(boolean present, int number, int cap, String overKey) {
        if (!present) {
            return null;
        }
        // Applied only to numbers the rule actually carries; a rule without a level or radius
        // skips its check.
        if (number < 1) {
            return new Refusal("awakened.feedback.command_number_below_one");
        }
        if (number > cap) {
            return new Refusal(overKey, cap);
        }
        return null;
    }

    // ---- letting go ---------------------------------------------------------

    private static void releaseSelf(ServerPlayer player, Rule rule, Effect effect, CasterState state, int index) {
        // Returns if nothing is held, so a slot can be released twice and its effect is released
        // only once.
        if (!state.selfHeld[index]) {
            return;
        }
        state.selfHeld[index] = false;
        state.selfAge[index] = 0;
        effect.release(player);
    }

    /** Releases every aura body of the slot and forgets them all. */
    private static void releaseAura(ServerPlayer player, Rule rule, Effect effect, CasterState state, int index) {
        Map<UUID, AuraHold> held = state.auraHeld.get(index);
        // done is cleared even when nothing is held, so bodies that ran out can be picked up again
        // after the slot is off.
        state.auraDone.get(index).clear();
        if (held.isEmpty()) {
            return;
        }
        MinecraftServer server = CommandSupport.server(player);
        for (Map.Entry<UUID, AuraHold> entry : List.copyOf(held.entrySet())) {
            // Parked bodies were released when they were parked, so only the ones inside are
            // released here.
            if (entry.getValue().inside()) {
                releaseBody(server, effect, entry.getKey(), rule);
            }
        }
        held.clear();
        refreshHolds(player);
    }

    /** Releases the slot's aura bodies that are inside and starts their grace period. */
    private static void parkAura(ServerPlayer player, Rule rule, Effect effect, CasterState state, int index) {
        Map<UUID, AuraHold> held = state.auraHeld.get(index);
        if (held.isEmpty()) {
            return;
        }
        MinecraftServer server = CommandSupport.server(player);
        long now = CommandSupport.level(player).getGameTime();
        boolean dropped = false;
        for (Map.Entry<UUID, AuraHold> entry : List.copyOf(held.entrySet())) {
            AuraHold hold = entry.getValue();
            if (hold.inside()) {
                releaseBody(server, effect, entry.getKey(), rule);
                hold.graceUntil = now + AURA_GRACE_TICKS;
                dropped = true;
            }
        }
        if (dropped) {
            refreshHolds(player);
        }
    }

    private static boolean holdsInside(CasterState state, int index) {
        for (AuraHold hold : state.auraHeld.get(index).values()) {
            if (hold.inside()) {
                return true;
            }
        }
        return false;
    }

    /** Releases the effect from a loaded body, or lets the effect forget an unloaded one. */
    private static void releaseBody(@Nullable MinecraftServer server, Effect effect, UUID id, Rule rule) {
        // A body that cannot be found is not released through the world, but the effect still
        // drops what it keeps for that id.
        if (CommandSupport.byUuid(server, id) instanceof LivingEntity body) {
            effect.release(body);
        } else {
            effect.forget(id);
        }
    }

    /** Switches every slot off and clears the caster's command state. */
    public static void clearCaster(ServerPlayer player) {
        for (int i = 0; i < 5; i++) {
            switchOff(player, i);
        }
        CommandState.clearCaster(CommandSupport.server(player), player.getUUID());
    }

    /**
     * Only the in-memory maps are cleared; stored slots and landings stay as they are.
     */
    static void forgetCaster(UUID casterId) {
        STATE.remove(casterId);
        LAST_REFUSAL.remove(casterId);
    }

    static void forgetAll() {
        STATE.clear();
        LAST_REFUSAL.clear();
    }

    /**
     * The caster died: self and aura holds are released, unbound landings
     * end, and bound landings are expired but kept.
     */
    public static void onCasterDeath(ServerPlayer player) {
        CasterState state = STATE.get(player.getUUID());
        CommandData rules = CommandData.of(player);
        if (state != null) {
            for (int i = 0; i < 5; i++) {
                Rule rule = rules.slot(i).rule();
                Effect effect = rule.effect();
                if (effect != null) {
                    releaseSelf(player, rule, effect, state, i);
                    releaseAura(player, rule, effect, state, i);
                }
            }
        }
        MinecraftServer server = CommandSupport.server(player);
        for (Landings.Landing landing : List.copyOf(Landings.of(player.getUUID()))) {
            // Bound landings survive death with their effect expired; age 0 makes the effect apply
            // from the start when ticking resumes.
            if (landing.bound()) {
                Landings.expire(server, landing);
                landing.age = 0;
                continue;
            }
            end(server, player, null, landing);
        }
    }

    /** A body was destroyed for good: every bound landing on it ends. */
    public static void onTargetDestroyed(@Nullable MinecraftServer server, UUID targetId) {
        if (server == null) {
            return;
        }
        for (ServerPlayer caster : server.getPlayerList().getPlayers()) {
            for (Landings.Landing landing : List.copyOf(Landings.of(caster.getUUID()))) {
                // Only bound landings end here; an unbound landing ends on its own tick when its
                // body can no longer be found.
                if (landing.bound() && landing.target.equals(targetId)) {
                    end(server, caster, null, landing);
                }
            }
        }
    }

    /** A body left the world: slots bound to it become dormant. */
    public static void onTargetGone(@Nullable MinecraftServer server, UUID targetId) {
        if (server == null) {
            return;
        }
        for (ServerPlayer caster : server.getPlayerList().getPlayers()) {
            CommandData rules = CommandData.of(caster);
            for (int i = 0; i < 5; i++) {
                RuleSlot slot = rules.slot(i);
                // Only slots that are on, bound to this body and not yet dormant are rewritten, so
                // repeated notices change nothing.
                if (slot.on() && targetId.equals(slot.boundTarget()) && !slot.boundDormant()) {
                    CommandData.writeSlot(caster, i, slot.withBind(targetId, true));
                }
            }
        }
    }

    /** Clears all command state on the server. */
    public static void clearAll(@Nullable MinecraftServer server) {
        CommandState.clearAll(server);
    }

    /**
     * Awards mastery for work a slot did, at most once per
     * {@link #MASTERY_INTERVAL}; true when it awarded.
     */
    private static boolean award(ServerPlayer player, PowerData data, CasterState state, int index, boolean worked,
            @Nullable LivingEntity victim) {
        if (!worked) {
            return false;
        }
        long now = CommandSupport.level(player).getGameTime();
        // Long.MIN_VALUE means never awarded; it is checked first because now minus Long.MIN_VALUE
        // overflows to a negative number and would block every award.
        if (state.lastAward[index] != Long.MIN_VALUE && now - state.lastAward[index] < MASTERY_INTERVAL) {
            return false;
        }
        state.lastAward[index] = now;
        // Work on another body awards a hit against it; work on the caster or on an aura awards
        // plain use.
        if (victim != null && victim != player) {
            MasterySystem.award(player, MasteryReason.HIT, victim);
        } else {
            MasterySystem.awardUse(player);
        }
        return true;
    }

    /** Rebuilds the landings of bound slots from the stored slot data, as dormant binds. */
    public static void restoreAfterCrash(ServerPlayer player) {
        CommandData rules = CommandData.of(player);
        int mastery = PowerService.data(player).masteryLevel();
        for (int i = 0; i < 5; i++) {
            RuleSlot slot = rules.slot(i);
            if (slot.on() && slot.bound() && slot.rule().resolves()
                    && !Landings.holds(player.getUUID(), i, slot.boundTarget())) {
                // Restored as a forever landing paying the rule's price at the current mastery,
                // and marked dormant until tickLandings finds the body again.
                Landings.add(player.getUUID(), i, slot.boundTarget(), slot.rule(), -1,
                        CommandCost.points(slot.rule(), mastery));
                CommandData.writeSlot(player, i, slot.withBind(slot.boundTarget(), true));
            }
        }
    }

    /** Whether the caster holds this body through a landing or an aura it is inside. */
    static boolean holds(ServerPlayer player, UUID body) {
        for (Landings.Landing landing : Landings.of(player.getUUID())) {
            if (landing.target.equals(body)) {
                return true;
            }
        }
        CasterState state = STATE.get(player.getUUID());
        if (state != null) {
            for (Map<UUID, AuraHold> aura : state.auraHeld) {
                AuraHold hold = aura.get(body);
                if (hold != null && hold.inside()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every living body this caster's rules hold right now, once each. */
    public static List<LivingEntity> affectedNow(ServerPlayer player) {
        // Keyed by entity id so each body is listed once.
        Map<Integer, LivingEntity> out = new LinkedHashMap<>();
        MinecraftServer server = CommandSupport.server(player);
        for (Landings.Landing landing : Landings.of(player.getUUID())) {
            if (CommandSupport.byUuid(server, landing.target) instanceof LivingEntity body
                    && body.isAlive()) {
                out.put(body.getId(), body);
            }
        }
        CasterState state = STATE.get(player.getUUID());
        if (state != null) {
            CommandData rules = CommandData.of(player);
            for (int i = 0; i < 5; i++) {
                if (!rules.slot(i).on()) {
                    continue;
                }
                // A self hold is listed only while its slot is on, even if the state still marks
                // it held.
                if (state.selfHeld[i]) {
                    out.put(player.getId(), player);
                }
                for (Map.Entry<UUID, AuraHold> entry : state.auraHeld.get(i).entrySet()) {
                    // Bodies in their grace period are not held.
                    if (!entry.getValue().inside()
                            || !(CommandSupport.byUuid(server, entry.getKey()) instanceof LivingEntity body)
                            || !body.isAlive()) {
                        continue;
                    }
                    out.put(body.getId(), body);
                }
            }
        }
        return new ArrayList<>(out.values());
    }
}
