package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A player's power state: which power they hold, whether they are awakened, the
 * current stamina, the active slot, last-spend time, and per-power mastery,
 * scratch variables, and banked values — all keyed by power id.
 */
public final class PowerData {

    /** The reserved power id meaning "unassigned". */
    public static final String NONE = "";

    /**
     * Every field is optional with a default, so a save missing any key decodes to the same values
     * as a fresh instance. The two synced-value fields are not encoded and start as NaN again
     * after loading.
     */
    public static final MapCodec<PowerData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("powerId", NONE).forGetter(d -> d.powerId),
            Codec.BOOL.optionalFieldOf("awakened", false).forGetter(d -> d.awakened),
            Codec.FLOAT.optionalFieldOf("stamina", 0f).forGetter(d -> d.stamina),
            Codec.INT.optionalFieldOf("activeSlot", 0).forGetter(d -> d.activeSlot),
            Codec.LONG.optionalFieldOf("lastSpendTime", 0L).forGetter(d -> d.lastSpendTime),
            Codec.LONG.optionalFieldOf("lastCatalystUse", 0L).forGetter(d -> d.lastCatalystUse),
            Codec.BOOL.optionalFieldOf("infiniteStamina", false).forGetter(d -> d.infiniteStamina),
            Codec.unboundedMap(Codec.STRING, MasteryData.CODEC)
                    .optionalFieldOf("mastery", Map.of()).forGetter(d -> d.mastery),
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT)
                    .optionalFieldOf("vars", Map.of()).forGetter(d -> d.vars),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("strVars", Map.of()).forGetter(d -> d.strVars),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.FLOAT))
                    .optionalFieldOf("banked", Map.of()).forGetter(d -> d.banked)
    ).apply(i, PowerData::new));

    private String powerId;
    private boolean awakened;
    private float stamina;
    private int activeSlot;
    private long lastSpendTime;
    /** Time of the last catalyst use. */
    private long lastCatalystUse;
    /** Whether stamina is treated as infinite. */
    private boolean infiniteStamina;
    private final Map<String, MasteryData> mastery;
    private final Map<String, Float> vars;
    private final Map<String, String> strVars;
    private final Map<String, Map<String, Float>> banked;

    /** The last stamina value synced to the client, to avoid spamming when unchanged. */
    private float syncedStamina = Float.NaN;
    /** The last "locked" fraction synced to the client. */
    private float syncedLocked = Float.NaN;

    /**
     * Starts with no power, not awakened, zero stamina, slot 0, zero timestamps, infinite stamina
     * off and empty maps.
     */
    public PowerData() {
        this(NONE, false, 0f, 0, 0L, 0L, false, Map.of(), Map.of(), Map.of(), Map.of());
    }

    private PowerData(String powerId, boolean awakened, float stamina, int activeSlot,
                      long lastSpendTime, long lastCatalystUse, boolean infiniteStamina,
                      Map<String, MasteryData> mastery,
                      Map<String, Float> vars, Map<String, String> strVars,
                      Map<String, Map<String, Float>> banked) {
        this.powerId = powerId;
        this.awakened = awakened;
        this.stamina = stamina;
        this.activeSlot = activeSlot;
        this.lastSpendTime = lastSpendTime;
        this.lastCatalystUse = lastCatalystUse;
        this.infiniteStamina = infiniteStamina;
        // The maps are copied into HashMaps so that maps handed in by the codec or by the no-arg
        // constructor can still be modified afterwards.
        this.mastery = new HashMap<>(mastery);
        this.vars = new HashMap<>(vars);
        this.strVars = new HashMap<>(strVars);
        this.banked = new HashMap<>();
        // Each inner map is copied as well, so that setBankedVar can put into a bucket that was
        // decoded.
        banked.forEach((k, v) -> this.banked.put(k, new HashMap<>(v)));
    }

    public String powerId() { return powerId; }

    public boolean hasPower() { return !powerId.equals(NONE); }

    public boolean awakened() { return awakened; }

    public float stamina() { return stamina; }

    public int activeSlot() { return activeSlot; }

    public long lastSpendTime() { return lastSpendTime; }

    /** Whether the infinite-stamina toggle is on. */
    public boolean infiniteStamina() { return infiniteStamina; }

    public void setStamina(float stamina) { this.stamina = stamina; }

    /** True when stamina has changed enough since the last sync to warrant one. */
    public boolean staminaSyncStale() {
        // syncedStamina starts as NaN, so the difference is NaN and the comparison is false. The
        // first check after construction therefore always reports stale. After that, only changes
        // of 0.001 or more count.
        return !(Math.abs(stamina - syncedStamina) < 0.001f);
    }

    /** Records the current stamina as the last-synced value. */
    public void markStaminaSynced() { this.syncedStamina = stamina; }

    /** True when the "locked" fraction has changed enough since the last sync. */
    public boolean lockedSyncStale(float locked) {
        // The same NaN-first rule and 0.001 threshold apply as for stamina.
        return !(Math.abs(locked - syncedLocked) < 0.001f);
    }

    /** Records a "locked" fraction as the last-synced value for change detection. */
    public void markLockedSynced(float locked) { this.syncedLocked = locked; }

    public void setActiveSlot(int activeSlot) { this.activeSlot = activeSlot; }

    public void setLastSpendTime(long lastSpendTime) { this.lastSpendTime = lastSpendTime; }

    /** Time of the last catalyst use. */
    public long lastCatalystUse() { return lastCatalystUse; }

    public void setLastCatalystUse(long time) { this.lastCatalystUse = time; }

    public void setInfiniteStamina(boolean on) { this.infiniteStamina = on; }

    /**
     * Assigns a power to this character, resetting the active slot and vars.
     *
     * @param powerId     the power to assign
     * @param keepMastery if true, the existing mastery for this power is kept;
     *                    if false, mastery and banked values for this power are
     *                    wiped too
     */
    public void assignPower(String powerId, boolean keepMastery) {
        this.powerId = powerId;
        this.awakened = true;
        this.activeSlot = 0;
        this.vars.clear();
        this.strVars.clear();
        // The mastery entry is created even when keepMastery is true, so the new power always has
        // one. Stamina, lastSpendTime and the other powers' mastery are left as they are.
        MasteryData entry = mastery.computeIfAbsent(powerId, k -> new MasteryData());
        if (!keepMastery) {
            entry.reset();
            banked.remove(powerId);
        }
    }

    /** Moves this character to another power id, carrying its mastery and banked values. */
    public boolean migratePowerId(String from, String to) {
        return migratePowerId(from, to, true);
    }

    /**
     * Moves this character to another power id.
     *
     * @param carryMastery whether the banked values and mastery earned under
     *                     {@code from} follow to {@code to}
     * @return true if the id changed, false if {@code from} isn't the current power
     */
    public boolean migratePowerId(String from, String to, boolean carryMastery) {
        // Returns before changing anything unless from is the current power.
        if (!powerId.equals(from)) return false;
        powerId = to;
        if (carryMastery) {
            // On a key clash, putAll lets the values banked under from overwrite those already
            // under to.
            Map<String, Float> keep = banked.remove(from);
            // The target may already carry banked state.
            if (keep != null) banked.computeIfAbsent(to, k -> new HashMap<>()).putAll(keep);
            // On a clash, the further-along mastery wins.
            MasteryData earned = mastery.remove(from);
            // merge passes the existing entry under to as the first argument.
            if (earned != null) mastery.merge(to, earned, PowerData::furtherAlong);
        }
        return true;
    }

    private static MasteryData furtherAlong(MasteryData a, MasteryData b) {
        // A higher level wins outright. When levels are equal, higher progress wins. On a full tie
        // the first argument, the existing target entry, is kept.
        if (a.level() != b.level()) return a.level() > b.level() ? a : b;
        return a.progress() >= b.progress() ? a : b;
    }

    /** Clears the assigned power entirely, returning this character to unassigned. */
    public void clearPower() {
        // Mastery and banked values are kept, so assignPower with keepMastery true restores them.
        // infiniteStamina and the timestamps are also left unchanged.
        this.powerId = NONE;
        this.awakened = false;
        this.activeSlot = 0;
        this.stamina = 0f;
        this.vars.clear();
        this.strVars.clear();
    }

    // ---- Scratch variables ------------------------------------------------

    public float var(String key, float fallback) { return vars.getOrDefault(key, fallback); }

    public void setVar(String key, float value) { vars.put(key, value); }

    /** Whether a scratch variable is present (distinguishes "never set" from zero). */
    public boolean hasVar(String key) { return vars.containsKey(key); }

    /** Removes a scratch variable. */
    public void removeVar(String key) { vars.remove(key); }

    /** Removes every scratch variable whose key starts with the given prefix. */
    public void removeVars(String prefix) { vars.keySet().removeIf(k -> k.startsWith(prefix)); }

    // ---- Banked values (per power) ----------------------------------------

    public float bankedVar(String key, float fallback) {
        // Banked values are looked up under the current powerId. With no power assigned, this
        // reads the NONE bucket.
        Map<String, Float> m = banked.get(powerId);
        return m == null ? fallback : m.getOrDefault(key, fallback);
    }

    public void setBankedVar(String key, float value) {
        // The value is written under the current powerId and creates that bucket if it is missing,
        // even when no power is assigned.
        banked.computeIfAbsent(powerId, k -> new HashMap<>()).put(key, value);
    }

    // ---- String variables -------------------------------------------------

    public String strVar(String key, String fallback) { return strVars.getOrDefault(key, fallback); }

    public void setStrVar(String key, String value) { strVars.put(key, value); }

    // ---- Mastery ----------------------------------------------------------

    public MasteryData currentMastery() {
        // This creates an entry even for NONE, which is why masteryLevel checks hasPower first.
        return mastery.computeIfAbsent(powerId, k -> new MasteryData());
    }

    /** The current power's mastery level, or 0 with no power assigned. */
    public int masteryLevel() {
        return hasPower() ? currentMastery().level() : 0;
    }
}
