package com.fensaro.awakened.content.gamma;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.SolarHealthFxPayload;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gamma. The hulk snowball: every hit you take OR land stacks Rage 0..1, and grows a
 * whole ROSTER of buffs geared to different fights — more health, heavier blows +
 * knockback, knockback resistance, higher steps, faster legs, half incoming damage at
 * the peak, and better fall-proofing. Rage decays only when you've left combat for a
 * few seconds, so the buildup is a risk you choose.
 */
public final class Rage {

    private Rage() {}

    public static final String K_RAGE = "rage";
    private static final String K_LAST_COMBAT = "gamma_last_combat";
    /** Visual "growth" level that eases toward rage so the Hulk swells. Server-only state:
        it is never sent in the rage broadcast (only `rage` is), it just drives
        {@code GammaFx.applyGrowth}. */
    private static final String K_GROWN = "gamma_grown";

    /** Rage gained per point of damage TAKEN (the hulk-snowball headline). */
    private static final float RAGE_PER_DAMAGE_TAKEN = 0.040f;
    /** Small rage also for landing hits: builds on the attacker side too so a berserker
        playstyle still charges Gamma. */
    private static final float RAGE_PER_HIT_DEALT = 0.020f;
    /** Rage gained per confirmed kill. */
    private static final float KILL_RAGE = 0.10f;
    private static final float RAGE_MAX = 1.0f;
    public static final float PEAK = 1.0f;

    /** Ticks out of combat before Rage starts draining (≈5 s). Reward the disengage. */
    private static final int COMBAT_WINDOW = 100;
    /** Drain per tick once out of combat. */
    private static final float DECAY_PER_TICK = 0.006f;

    /** Visual growth eases this fraction per tick toward rage — a progressive swell, not a pop. */
    private static final float GROWTH_EASE = 0.12f;
    /** When growth is this close to rage, snap to it so it settles exactly (a bare ease only
        converges asymptotically). */
    private static final float GROWTH_SNAP = 0.005f;
    /** Rage at or above which a foe's hit counts toward survival mastery. */
    private static final float TANK_RAGE = 0.7f;

    // Transform perks, all linear in rage (peak = max).
    private static final double HEALTH_MAX = 16.0;        // +16 max health at peak
    private static final double ATTACK_MAX = 1.40;        // +140% attack at peak
    private static final double ATTACK_KB_MAX = 2.0;      // big knockback on hit
    private static final double KB_RESIST_MAX = 1.0;      // full knockback resistance
    private static final double SPEED_MAX = 0.15;         // +15% movement speed
    private static final double STEP_MAX = 0.5;           // +0.5 step height at peak
    private static final double SAFE_FALL_MAX = 6.0;      // +6 free-fall blocks
    private static final double FALL_MULT_MAX = -0.60;    // 60% less fall damage
    /** Incoming-damage reduction at peak rage — the "harder to hit the higher the rage" perk. */
    private static final float DAMAGE_TAKEN_REDUCTION_MAX = 0.5f;

    // ── dashboard value + incoming-damage multiplier ─────────────────────────────────────────

    public static float rage(PowerData data) { return data.var(K_RAGE, 0f); }

    /** Scales incoming damage DOWN as rage rises (peak → −50%). */
    public static float incomingMultiplier(PowerData data) {
        float r = rage(data);
        // Ease-out toward the peak reduction so the resistance BUILDS with the rage rather
        // than popping only at 100%. 1 − DAMAGE_TAKEN_REDUCTION_MAX·(1−(1−r)²).
        return 1f - DAMAGE_TAKEN_REDUCTION_MAX * (r * (2f - r));
    }

    // ── building rage from combat ────────────────────────────────────────────────────────────

    /** Hook: a hit landed on Gamma (any source). */
    public static void onDamageTaken(ServerPlayer p, PowerData data, DamageSource src, float amount) {
        // Zero or negative hits neither add rage nor count as combat.
        if (amount <= 0f) return;
        add(data, RAGE_PER_DAMAGE_TAKEN * amount, RAGE_MAX);
        stampCombat(p, data);
        // Survival mastery: getting hit WHILE running Gamma at a meaningful rage. Foes only —
        // environment hits don't earn it.
        if (rage(data) >= TANK_RAGE && Foes.threat(src, p)) {
            MasterySystem.award(p, MasteryReason.SURVIVAL);
        }
        broadcast(p, data);
    }

    /** Hook: Gamma's hit actually lands. */
    public static void onDamageDealt(ServerPlayer p, PowerData data) {
        add(data, RAGE_PER_HIT_DEALT, RAGE_MAX);
        stampCombat(p, data);
        broadcast(p, data);
    }

    /** Kill mastery only counts once the Hulk is already up (≥ the "Enraged" line). */
    private static final float ENRAGED_KILL_RAGE = 0.45f;

    /** Hook: a confirmed kill — a real surge on top of the smaller hit/damage trickle. */
    public static void onKill(ServerPlayer p, PowerData data) {
        // Checked before the kill's own surge, so only a kill made while already Enraged counts,
        // not one that pushes rage over the line.
        boolean enraged = rage(data) >= ENRAGED_KILL_RAGE;
        add(data, KILL_RAGE, RAGE_MAX);
        stampCombat(p, data);
        // A kill WHILE Enraged is a mastery milestone.
        if (enraged) MasterySystem.award(p, MasteryReason.KILL);
        broadcast(p, data);
    }

    /** Provocation passives build Hulk rage up to a per-call {@code cap}, and stamp combat so
        the rage doesn't start draining right away. Returns the rage actually added. */
    public static float provoke(ServerPlayer p, PowerData data, float amount, float cap) {
        float before = rage(data);
        float added = 0f;
        // Required guard: add() clamps to cap, so calling it while rage is already above this cap
        // would pull rage down to the cap.
        if (before < cap) {
            add(data, amount, cap);
            added = rage(data) - before;   // may be < amount (clamped to cap)
        }
        stampCombat(p, data); // the rage stays "recent" → doesn't drain
        broadcast(p, data);   // keeps the dashboard meter live
        return added;
    }

    private static void add(PowerData data, float delta, float cap) {
        // Keeps rage within [0, cap] whatever the sign of delta.
        data.setVar(K_RAGE, Math.min(cap, Math.max(0f, rage(data) + delta)));
    }

    private static void stampCombat(ServerPlayer p, PowerData data) {
        data.setVar(K_LAST_COMBAT, p.level().getGameTime());
    }

    // ── maintenance tick ─────────────────────────────────────────────────────────────────────

    /**
     * Drains Rage out of combat, eases the visual growth and re-applies the attributes.
     * Returns whether the rage changed (so the caller can re-send the dashboard).
     */
    public static boolean tick(ServerPlayer p, PowerData data) {
        float rage = rage(data);
        float before = rage;

        long now = p.level().getGameTime();
        long last = (long) data.var(K_LAST_COMBAT, 0f);
        // Drains only after more than COMBAT_WINDOW ticks with no combat stamp. From full, 1.0 /
        // 0.006 ≈ 167 more ticks to reach zero. With no stamp yet, last is 0, so any rage drains
        // at once.
        if (rage > 0f && (now - last) > COMBAT_WINDOW) {
            rage = Math.max(0f, rage - DECAY_PER_TICK);
            data.setVar(K_RAGE, rage);
        }

        // Ease the visual growth toward rage (a progressive swell, not a pop).
        float grown = data.var(K_GROWN, 0f);
        // Closes 12% of the remaining gap each tick. Example: rage 1, grown 0 gives 0.12, then
        // about 0.23.
        grown += (rage - grown) * GROWTH_EASE;
        // Also snaps down to exactly 0 once rage has drained, so the growth fully settles.
        if (Math.abs(rage - grown) < GROWTH_SNAP) grown = rage;   // land exactly, not asymptotically
        data.setVar(K_GROWN, grown);

        applyAttributes(p, rage, grown);
        // Reports only real rage movement; growth easing alone does not count as a change.
        return Math.abs(rage - before) > 0.0001f;
    }

    // ── transform attributes ─────────────────────────────────────────────────────────────────

    private static final Identifier HEALTH_ID      = AwId.of("gamma_health");
    private static final Identifier ATTACK_ID      = AwId.of("gamma_attack");
    private static final Identifier ATTACK_KB_ID   = AwId.of("gamma_attack_knockback");
    private static final Identifier KB_RESIST_ID   = AwId.of("gamma_knockback_resist");
    private static final Identifier SPEED_ID       = AwId.of("gamma_speed");
    private static final Identifier STEP_ID        = AwId.of("gamma_step_height");
    private static final Identifier SAFE_FALL_ID   = AwId.of("gamma_safe_fall");
    private static final Identifier FALL_MULT_ID   = AwId.of("gamma_fall_mult");

    /** Per-player last-applied {@code rage, grown} key, quantized so sub-visible easing jitter
        doesn't re-apply the attributes every tick. Keyed on rage ×100 AND grown ×200 so the
        eased growth re-applies whenever its level moves. */
    private static final Map<UUID, Integer> LAST_APPLIED = new ConcurrentHashMap<>();
    // Per-player max-health bonus last applied, so only the DELTA is moved onto current health.
    private static final Map<UUID, Integer> LAST_HP = new ConcurrentHashMap<>();

    /** Applies (or re-applies) the scaling attribute modifiers for the current rage. */
    private static void applyAttributes(ServerPlayer p, float rage, float grown) {
        // Key on BOTH the rage and the eased growth, quantized, so re-apply only fires when
        // something noticeable moved.
        int key = Math.round(rage * 100f) * 1000 + Math.round(grown * 200f);
        Integer last = LAST_APPLIED.get(p.getUUID());
        // Returns before GammaFx and every modifier when neither quantized value has moved.
        if (last != null && last == key) return;   // level hasn't moved enough to notice
        LAST_APPLIED.put(p.getUUID(), key);

        // VISUAL growth, driven by the eased growth so it swells in/out instead of popping.
        GammaFx.applyGrowth(p, grown);

        adjustMaxHealth(p, rage);
        // ADD_MULTIPLIED_TOTAL scales by (1 + amount): ×2.4 attack at peak.
        setModifier(p, Attributes.ATTACK_DAMAGE,     ATTACK_ID,    ATTACK_MAX * rage,    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(p, Attributes.ATTACK_KNOCKBACK,  ATTACK_KB_ID, ATTACK_KB_MAX * rage, AttributeModifier.Operation.ADD_VALUE);
        setModifier(p, Attributes.KNOCKBACK_RESISTANCE, KB_RESIST_ID, KB_RESIST_MAX * rage, AttributeModifier.Operation.ADD_VALUE);
        // ×1.15 movement speed at peak.
        setModifier(p, Attributes.MOVEMENT_SPEED,    SPEED_ID,     SPEED_MAX * rage,     AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(p, Attributes.STEP_HEIGHT,       STEP_ID,      STEP_MAX * rage,      AttributeModifier.Operation.ADD_VALUE);
        setModifier(p, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, SAFE_FALL_MAX * rage, AttributeModifier.Operation.ADD_VALUE);
        // A negative total multiplier: at peak fall damage is ×0.4.
        setModifier(p, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_MULT_ID, FALL_MULT_MAX * rage, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Applies the rage max-health bonus, rounded to clean 2-HP steps of {@link #HEALTH_MAX},
     * and moves the current health by the same delta so gained hearts arrive filled and lost
     * ones come off.
     */
    private static void adjustMaxHealth(ServerPlayer p, float rage) {
        // Rounds to 2-HP steps between 0 and HEALTH_MAX. Example: rage 0.3 gives 0.3·16/2 = 2.4,
        // rounded to 2, so +4 max health; rage 0.5 gives exactly +8.
        int target = (int) ((Math.round(Math.max(0f, rage) * HEALTH_MAX / 2d)) * 2L);
        int last = LAST_HP.getOrDefault(p.getUUID(), 0);
        // LAST_HP holds the bonus already applied, so only the change since last time ever moves
        // current health; repeated calls at one level add nothing.
        if (target == last) return;   // nothing to change — this is what makes it NON-compounding
        int delta = target - last;
        // Our own max-health change is about to happen — flag it as benign first.
        notifyBenignHealth(p);
        // Read before the modifier changes so the delta is applied to the pre-change health.
        float before = p.getHealth();
        setModifier(p, Attributes.MAX_HEALTH, HEALTH_ID, target, AttributeModifier.Operation.ADD_VALUE);
        // Shifts current health by the same step, clamped to [1, new max]. Example: max 20 at 10
        // HP, bonus 0→8 gives 18 HP; dropping back 8→0 returns to 10, and the floor of 1 means
        // losing hearts never kills.
        if (p.isAlive()) p.setHealth(Math.max(1f, Math.min(before + delta, p.getMaxHealth())));
        LAST_HP.put(p.getUUID(), target);
    }

    /** Tells the player's client that a pending max-health change is ours + benign.
        No-op if the player has no connection. */
    private static void notifyBenignHealth(ServerPlayer p) {
        if (p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new SolarHealthFxPayload());
    }

    /** Adds/replaces a transient modifier by its own id (idempotent). A near-zero amount just
        leaves the modifier removed. */
    private static void setModifier(ServerPlayer p, Holder<Attribute> attr, Identifier id,
                                    double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        // The old modifier is removed first, so at rage 0 these attributes carry no modifier at
        // all.
        if (Math.abs(amount) > 0.0001d) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static void removeModifier(ServerPlayer p, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    // ── client FX ────────────────────────────────────────────────────────────────────────────

    public static void broadcast(ServerPlayer p, PowerData data) {
        GammaFx.broadcastRage(p, rage(data));
    }

    /** Strips all transform modifiers + FX and zeroes rage. */
    public static void clear(ServerPlayer p) {
        // The client is only warned when a health bonus had actually been applied.
        if (LAST_HP.remove(p.getUUID()) != null) {
            // Removing the health bonus moves the max — flag it as benign.
            notifyBenignHealth(p);
        }
        removeModifier(p, Attributes.MAX_HEALTH, HEALTH_ID);
        removeModifier(p, Attributes.ATTACK_DAMAGE, ATTACK_ID);
        removeModifier(p, Attributes.ATTACK_KNOCKBACK, ATTACK_KB_ID);
        removeModifier(p, Attributes.KNOCKBACK_RESISTANCE, KB_RESIST_ID);
        removeModifier(p, Attributes.MOVEMENT_SPEED, SPEED_ID);
        removeModifier(p, Attributes.STEP_HEIGHT, STEP_ID);
        removeModifier(p, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID);
        removeModifier(p, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_MULT_ID);
        GammaFx.clearGrowth(p);
        // Forgetting the key makes the next applyAttributes run in full rather than skip as
        // unchanged.
        LAST_APPLIED.remove(p.getUUID());
        PowerData data = PowerService.data(p);
        data.setVar(K_RAGE, 0f);
        data.setVar(K_GROWN, 0f);
        // Resets the combat stamp along with rage and growth, back to the same state as no entry
        // at all.
        data.setVar(K_LAST_COMBAT, 0f);
        GammaFx.broadcastRage(p, 0f);
    }

}
