package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.progression.BalanceConfig;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Stride;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** The reserve every Kinetic move spends. It refills by moving, landing from falls, and taking hits. */
public final class KineticBank {
    private static final String KEY = "kinetic_charge";
    /** The bought release level. */
    public static final String RELEASE_KEY = "kinetic_release";
    /** Indices into the per-player landing scratch pair. */
    private static final int SCRATCH_AIRBORNE = 0;
    private static final int SCRATCH_FALL = 1;

    /** Base meter size, scaled up by the player's stamina bound. */
    public static final float MAX = 100f;

    private static final int TICKS_PER_SECOND = 20;

    /** Charge banked per second of moving at sprint pace. Walking pays half; standing still pays nothing. */
    private static final Lab.Value SPRINT_PER_SECOND = Lab.SERVER.def("kinetic.bank.sprint", 4.0, 0.0, 15.0, 0.25);
    private static final float WALK_FACTOR = 0.5f;
    /** Charge banked per block fallen before landing, from LANDING_MIN_FALL blocks, at most LANDING_MAX. */
    private static final Lab.Value LANDING_PER_BLOCK = Lab.SERVER.def("kinetic.bank.landing", 2.5, 0.0, 10.0, 0.1);
    private static final float LANDING_MIN_FALL = 3f;
    private static final float LANDING_MAX = 10f;
    /** Charge banked per hit taken that could knock the player back. */
    private static final Lab.Value HIT_DEPOSIT = Lab.SERVER.def("kinetic.bank.hit", 4.0, 0.0, 20.0, 0.5);

    /** The meter drains this fast during a pour. */
    public static final float POUR_PER_SECOND = 20f;
    /** Most charge a single pour can take. */
    public static final float POUR_CAP = 60f;
    /** What one pour tick asks the spend for: 20/s * 0.05s. */
    private static final float POUR_PER_TICK = POUR_PER_SECOND / TICKS_PER_SECOND;
    /** Bought release pressure: +5% force per level. */
    private static final float RELEASE_BONUS_PER_LEVEL = 0.05f;
    private static final int MAX_RELEASE_LEVEL = 10;

    /** Horizontal motion below this counts as standing. */
    private static final float MOVING_EPS = 0.01f;
    /** Smallest change in a tick that marks the meter dirty on its own. */
    private static final float SYNC_EPS = 0.05f;
    /** Ticks between syncs of a dirty meter. */
    private static final int SYNC_INTERVAL = 4;
    /** Expected sprint step per tick for each point of movement speed the player has. */
    private static final double SPRINT_STRIDE_PER_SPEED = 2.8;

    /** Players whose meter changed since the last sync. */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();
    /** The landing detector's per-player scratch: was-airborne and last fall distance. Polled every tick. */
    private static final Map<UUID, float[]> LANDING = new ConcurrentHashMap<>();

    private KineticBank() {}

    // ---- The meter --------------------------------------------------------------------------

    public static float value(PowerData data) {
        // A negative stored value reads as empty.
        return Math.max(0f, data.var(KineticBank.KEY, 0f));
    }

    /** Sized off stamina, relative to the base stamina bound. */
    public static float max(Player player) {
        return maxFrom(StaminaSystem.max(player));
    }

    /** The same ratio from an already-read stamina bound, for reads that carry the stamina fill. */
    public static float maxFrom(float staminaMax) {
        float base = StaminaSystem.baseMax();
        // Stamina bound 30 against a base of 20 gives 150. A smaller bound never shrinks the meter
        // below MAX, and a non-positive base falls back to MAX.
        return MAX * (base > 0f ? Math.max(1f, staminaMax / base) : 1f);
    }

    /** 0..1, for the contextual bar. */
    public static float fraction(ServerPlayer player, PowerData data) {
        float max = max(player);
        return max > 0f ? Math.min(1f, value(data) / max) : 0f;
    }

    public static boolean canSpend(PowerData data, float amount) {
        return value(data) >= amount;
    }

    /** The release the player has bought, clamped to 0..MAX_RELEASE_LEVEL. */
    public static int releaseLevel(PowerData data) {
        // The stored float is rounded, so 3.6 reads as level 4.
        return Math.max(0, Math.min(MAX_RELEASE_LEVEL, Math.round(data.var(RELEASE_KEY, 0f))));
    }

    /** Stores the chosen release level, clamped. No charge moves here. */
    public static void setReleaseLevel(PowerData data, int level) {
        data.setVar(RELEASE_KEY, Math.max(0, Math.min(MAX_RELEASE_LEVEL, level)));
    }

    /** Extra force of the bought release level. */
    public static float releaseBonus(PowerData data) {
        return releaseLevel(data) * RELEASE_BONUS_PER_LEVEL;
    }

    /** Writes the meter, clamped to 0..max. */
    public static void set(ServerPlayer player, PowerData data, float value) {
        data.setVar(KEY, Math.max(0f, Math.min(max(player), value)));
    }

    /** Banks earned charge, scaled by the player's stamina regen rate. */
    public static void bank(ServerPlayer player, PowerData data, float amount) {
        bankCapped(player, data, amount, Float.MAX_VALUE);
    }

    /** Like {@link #bank}, but never credits more than the cap. */
    public static void bankCapped(ServerPlayer player, PowerData data, float amount, float cap) {
        if (player == null || amount <= 0f) return;
        set(player, data, value(data) + Math.min(cap, amount * fillRate(player)));
        spent(player);
    }

    /** Tops the meter up unscaled, through the normal clamp and sync. */
    public static void deposit(ServerPlayer player, float amount) {
        if (player == null || amount <= 0f) return;
        var data = PowerService.data(player);
        set(player, data, value(data) + amount);
        spent(player);
    }

    /** Stamina's own recovery rate relative to its base, never below 1. */
    private static float fillRate(Player player) {
        float base = (float) BalanceConfig.regenPerSecond();
        // Regen twice the configured base doubles every bank() credit. Slower regen never cuts
        // income below the unscaled amount.
        return base > 0f ? Math.max(1f, StaminaSystem.regenPerSecond(player) / base) : 1f;
    }

    /** Spends what the meter holds and returns what it could give. */
    public static float spend(ServerPlayer player, float amount) {
        if (player == null || amount <= 0f) return 0f;
        var data = PowerService.data(player);
        // A low meter gives a partial spend. With 3 held and 5 asked, 3 is taken and returned, so
        // callers must use the return value.
        float take = Math.min(amount, value(data));
        if (take <= 0f) return 0f;
        set(player, data, value(data) - take);
        spent(player);
        return take;
    }

    /** Flags the meter dirty for the next sync. */
    public static void spent(ServerPlayer player) {
        if (player != null) DIRTY.add(player.getUUID());
    }

    public static void forget(ServerPlayer player) {
        if (player != null) {
            DIRTY.remove(player.getUUID());
            LANDING.remove(player.getUUID());
        }
    }

    // ---- The pour -----------------------------------------------------------------------------

    /** One tick of the pour: one tick of charge, capped at the allowance.
     * @return the new pour so far (unchanged when the meter is dry). */
    public static float pourTick(ServerPlayer player, float poured) {
        return pourTick(player, poured, POUR_CAP);
    }

    /** Against an explicit cap, never above POUR_CAP. Plays the capped cue when the pour first reaches it. */
    public static float pourTick(ServerPlayer player, float poured, float cap) {
        float limit = Math.min(cap, POUR_CAP);
        // POUR_PER_TICK is 1, so a full 60-cap pour takes 60 ticks. The final tick takes only what
        // remains below the limit.
        float take = Math.min(POUR_PER_TICK, limit - poured);
        if (take <= 0f) return poured;
        float next = poured + spend(player, take);
        // The cue fires only on the tick that crosses the limit. POUR_EPS absorbs float rounding
        // so a pour ending at 59.99995 still counts as capped.
        if (next >= limit - POUR_EPS && poured < limit - POUR_EPS) {
            KineticFx.pourCapped(player);
        }
        return next;
    }

    /** The pour so far as a fraction of POUR_CAP. */
    public static float pourFraction(float poured) {
        return Math.min(1f, poured / POUR_CAP);
    }

    /** A pour's charge as a fraction of the current meter. */
    public static float markOf(ServerPlayer player, float amount) {
        float max = max(player);
        // The result is not clamped above 1. For example, 60 against a max of 100 gives 0.6.
        return max > 0f ? Math.max(0f, amount) / max : 0f;
    }

    private static final float POUR_EPS = 1e-4f;

    /** Scales a base amount through {@link MasteryScaling}, then by the bought release bonus. */
    public static float empowered(ServerPlayer player, float base) {
        return (float) empowered(player, (double) base);
    }

    public static double empowered(ServerPlayer player, double base) {
        return MasteryScaling.scaled(base, player) * (1.0 + releaseBonus(PowerService.data(player)));
    }

    /**
     * {@link #empowered} grown further by how full the bank is: a full bank adds half again, so 2.0 at mastery
     * multiplier 1 and a full bank gives 3.0.
     */
    public static double amplify(ServerPlayer player, double base) {
        return empowered(player, base) * (1.0 + 0.5 * fraction(player, PowerService.data(player)));
    }

    /** Baseline plus a bonus grown by progression and the release bonus; the baseline itself is not scaled. */
    public static double boosted(ServerPlayer player, double baseline, double bonus) {
        double growth = 1.0 + MasteryScaling.progressionBonus(player)
                + releaseBonus(PowerService.data(player));
        // Baseline 2, bonus 1, progression 0.5 and release level 4 (+0.2) give 2 + 1 * 1.7 = 3.7.
        return baseline + bonus * growth;
    }

    /** Damage through {@link MasteryScaling} with the release bonus. */
    public static float empoweredDamage(ServerPlayer player, float base, String abilityKey) {
        return MasteryScaling.scaledDamage(base, player, abilityKey,
                new float[]{releaseBonus(PowerService.data(player))});
    }

    /** The double form of {@link #empoweredDamage(ServerPlayer, float, String)}. */
    public static double empoweredDamage(ServerPlayer player, double base, String abilityKey) {
        return MasteryScaling.scaledDamage(base, player, abilityKey, releaseBonus(PowerService.data(player)));
    }

    // ---- The income -------------------------------------------------------------------------

    /** Called every tick. Banks income from moving and landing, then syncs a dirty meter on the interval. */
    public static void tick(ServerPlayer player, PowerData data) {
        float before = value(data);

        travelDeposit(player, data);
        landingDeposit(player, data);

        if (Math.abs(value(data) - before) > SYNC_EPS) DIRTY.add(player.getUUID());

        // A sync happens at most once every SYNC_INTERVAL ticks. remove() both tests and clears
        // the flag, so each dirty meter syncs once.
        if (player.tickCount % SYNC_INTERVAL == 0 && DIRTY.remove(player.getUUID())) PowerService.sync(player);
    }

    private static void travelDeposit(ServerPlayer player, PowerData data) {
        // Riding pays nothing.
        if (player.isPassenger()) return;
        double expected = expectedSprintStride(player);
        float step = (float) player.getKnownMovement().horizontalDistance();
        if (step <= MOVING_EPS || step > Stride.cap(expected)) return; // standing, or faster than any stride
        // The default 4 per second pays 0.2 per tick at a run and 0.1 per tick at a walk, before
        // fill-rate scaling.
        float perTick = (float) (SPRINT_PER_SECOND.get() / TICKS_PER_SECOND);
        bank(player, data, Stride.isRun(step, expected) ? perTick : perTick * WALK_FACTOR);
    }

    private static void landingDeposit(ServerPlayer player, PowerData data) {
        // One array per player is reused every tick until forget() drops it.
        float[] scratch = LANDING.computeIfAbsent(player.getUUID(), id -> new float[2]);
        boolean onGround = player.onGround();
        boolean wasAirborne = scratch[SCRATCH_AIRBORNE] > 0.5f;
        float previousFall = scratch[SCRATCH_FALL];
        // A 6-block fall pays 6 * 2.5 = 15 before scaling, then is capped at LANDING_MAX. Falls
        // under 3 blocks pay nothing.
        if (onGround && wasAirborne && previousFall >= LANDING_MIN_FALL) {
            bankCapped(player, data, (float) (previousFall * LANDING_PER_BLOCK.get()), LANDING_MAX);
            KineticFx.landing(player, previousFall);
        }
        scratch[SCRATCH_AIRBORNE] = onGround ? 0f : 1f;
        // The distance is saved each tick so the landing check reads the previous tick's value.
        // The clamp at 100 bounds what is stored.
        scratch[SCRATCH_FALL] = (float) Math.min(player.fallDistance, 100.0);
    }

    /** Banks charge when a threat's hit could knock the player back. */
    public static void hitTaken(ServerPlayer player, DamageSource source, float amount) {
        if (source == null || amount <= 0f) return;
        if (!Foes.threat(source, player)) return;
        if (source.is(DamageTypeTags.NO_KNOCKBACK)) return;
        // Full knockback resistance: the hit moved nothing.
        if (player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 1.0) return;
        bank(player, PowerService.data(player), (float) HIT_DEPOSIT.get());
        KineticFx.bankFlash(player);
    }

    /** The sprint pace the bank pays full for, read live: movement speed times the stride factor. */
    private static double expectedSprintStride(ServerPlayer player) {
        // A movement speed of 0.1 expects 0.28 blocks per tick.
        return player.getAttributeValue(Attributes.MOVEMENT_SPEED) * SPRINT_STRIDE_PER_SPEED;
    }

}
