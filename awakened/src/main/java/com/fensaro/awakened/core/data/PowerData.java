/*
 * Stores one player's power state: the assigned power id, the awakening flag, stamina and its
 * timestamps, and the active slot. It also keeps working float and string variables that are
 * emptied on every power change, plus per-power mastery records and banked floats that outlast
 * switching. The map codec saves everything except the two sync markers, which start as NaN in
 * each new instance, so the first stale check after load or creation reports true. assignPower,
 * clearPower and migratePowerId are the only methods that change the power id, and each decides
 * which records survive.
 */
package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

public final class PowerData {
    public static final String NONE = "";

    public static final MapCodec<PowerData> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.STRING.optionalFieldOf("powerId", "").forGetter(d -> d.powerId),
                    Codec.BOOL.optionalFieldOf("awakened", false).forGetter(d -> d.awakened),
                    Codec.FLOAT.optionalFieldOf("stamina", 0.0F).forGetter(d -> d.stamina),
                    Codec.INT.optionalFieldOf("activeSlot", 0).forGetter(d -> d.activeSlot),
                    Codec.LONG.optionalFieldOf("lastSpendTime", 0L).forGetter(d -> d.lastSpendTime),
                    Codec.LONG.optionalFieldOf("lastCatalystUse", 0L).forGetter(d -> d.lastCatalystUse),
                    Codec.BOOL.optionalFieldOf("infiniteStamina", false).forGetter(d -> d.infiniteStamina),
                    Codec.unboundedMap(Codec.STRING, MasteryData.CODEC).optionalFieldOf("mastery", Map.of())
                            .forGetter(d -> d.mastery),
                    Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("vars", Map.of())
                            .forGetter(d -> d.vars),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("strVars", Map.of())
                            .forGetter(d -> d.strVars),
                    Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.FLOAT))
                            .optionalFieldOf("banked", Map.of())
                            .forGetter(d -> d.banked)
            ).apply(instance, PowerData::new));

    private String powerId;
    private boolean awakened;
    private float stamina;
    private int activeSlot;
    private long lastSpendTime;
    private long lastCatalystUse;
    private boolean infiniteStamina;
    private final Map<String, MasteryData> mastery;
    private final Map<String, Float> vars;
    private final Map<String, String> strVars;
    /** Stored values keyed by power id, so each power keeps its own bank when {@link #powerId} switches. */
    private final Map<String, Map<String, Float>> banked;

    /** Last stamina sent to the client; not saved. {@code NaN} makes the first check always report stale. */
    private float syncedStamina = Float.NaN;

    /** Last locked value sent to the client, tracked apart from {@link #syncedStamina} so the two
     *  syncs do not mask each other. */
    private float syncedLocked = Float.NaN;

    public PowerData() {
        this(NONE, false, 0.0F, 0, 0L, 0L, false, Map.of(), Map.of(), Map.of(), Map.of());
    }

    private PowerData(
            String powerId,
            boolean awakened,
            float stamina,
            int activeSlot,
            long lastSpendTime,
            long lastCatalystUse,
            boolean infiniteStamina,
            Map<String, MasteryData> mastery,
            Map<String, Float> vars,
            Map<String, String> strVars,
            Map<String, Map<String, Float>> banked
    ) {
        this.powerId = powerId;
        this.awakened = awakened;
        this.stamina = stamina;
        this.activeSlot = activeSlot;
        this.lastSpendTime = lastSpendTime;
        this.lastCatalystUse = lastCatalystUse;
        this.infiniteStamina = infiniteStamina;
        // Decoded maps, including the Map.of() defaults, can be unmodifiable, so each is copied
        // into a HashMap. The banked inner maps are copied one by one because setBankedVar writes
        // into them.
        this.mastery = new HashMap<>(mastery);
        this.vars = new HashMap<>(vars);
        this.strVars = new HashMap<>(strVars);
        this.banked = new HashMap<>();
        banked.forEach((power, values) -> this.banked.put(power, new HashMap<>(values)));
    }

    public String powerId() {
        return this.powerId;
    }

    public boolean hasPower() {
        return !this.powerId.equals(NONE);
    }

    public boolean awakened() {
        return this.awakened;
    }

    public float stamina() {
        return this.stamina;
    }

    public int activeSlot() {
        return this.activeSlot;
    }

    public long lastSpendTime() {
        return this.lastSpendTime;
    }

    public boolean infiniteStamina() {
        return this.infiniteStamina;
    }

    public void setStamina(float stamina) {
        this.stamina = stamina;
    }

    /** Whether {@link #stamina} has moved since it was last marked as sent. */
    public boolean staminaSyncStale() {
        // Subtracting NaN gives NaN, the comparison is false and the negation reports stale. Once
        // marked, changes under 0.001 are ignored: 10.0 against a synced 10.0005 is not stale.
        return !(Math.abs(this.stamina - this.syncedStamina) < 0.001F);
    }

    public void markStaminaSynced() {
        this.syncedStamina = this.stamina;
    }

    /** Whether {@code locked} differs from the value {@link #markLockedSynced} last recorded. */
    public boolean lockedSyncStale(float locked) {
        // Same NaN and 0.001 tolerance rules as staminaSyncStale, but the caller supplies the
        // current locked value because this class does not store it.
        return !(Math.abs(locked - this.syncedLocked) < 0.001F);
    }

    public void markLockedSynced(float locked) {
        this.syncedLocked = locked;
    }

    public void setActiveSlot(int activeSlot) {
        this.activeSlot = activeSlot;
    }

    public void setLastSpendTime(long time) {
        this.lastSpendTime = time;
    }

    public long lastCatalystUse() {
        return this.lastCatalystUse;
    }

    public void setLastCatalystUse(long time) {
        this.lastCatalystUse = time;
    }

    public void setInfiniteStamina(boolean infiniteStamina) {
        this.infiniteStamina = infiniteStamina;
    }

    public void assignPower(String powerId, boolean keepMastery) {
        this.powerId = powerId;
        this.awakened = true;
        // Stamina and both timestamps are kept; only the slot returns to 0 and the two working
        // variable maps are emptied.
        this.activeSlot = 0;
        this.vars.clear();
        this.strVars.clear();
        // Creates a mastery record the first time a power is assigned; with keepMastery set, an
        // existing record and bank for this id are reused unchanged.
        MasteryData entry = this.mastery.computeIfAbsent(powerId, id -> new MasteryData());
        if (!keepMastery) {
            entry.reset();
            // a fresh start also drops the power's banked values
            this.banked.remove(powerId);
        }
    }

    /**
     * Renames the current power from {@code from} to {@code to}, carrying its mastery and banked values.
     *
     * @return whether the current power was {@code from}
     */
    public boolean migratePowerId(String from, String to) {
        return migratePowerId(from, to, true);
    }

    /**
     * As {@link #migratePowerId(String, String)}, moving the old id's records only when
     * {@code carryMastery} is set.
     */
    public boolean migratePowerId(String from, String to, boolean carryMastery) {
        // Any other current power leaves everything untouched, including the records stored under
        // from.
        if (!this.powerId.equals(from)) return false;
        this.powerId = to;
        // Without carrying, the old id's mastery and bank stay under from, and to keeps only
        // whatever records it already had.
        if (carryMastery) moveRecords(from, to);
        return true;
    }

    /**
     * Works on any pair of ids whatever the current power is, which is why migratePowerId checks
     * the current id before calling it.
     */
    public void moveRecords(String from, String to) {
        // Banked values merge key by key, and moved values overwrite same-named values already
        // under to.
        Map<String, Float> keep = this.banked.remove(from);
        if (keep != null) this.banked.computeIfAbsent(to, id -> new HashMap<>()).putAll(keep);
        // if both ids have mastery, the further-along record stands
        MasteryData earned = this.mastery.remove(from);
        // merge passes the existing record for to first, so an exact tie keeps it. Example: to at
        // level 2 with progress 5 and from at level 2 with progress 8 yields from's record.
        if (earned != null) this.mastery.merge(to, earned, PowerData::furtherAlong);
    }

    private static MasteryData furtherAlong(MasteryData a, MasteryData b) {
        return a.level() != b.level() ? (a.level() > b.level() ? a : b)
                : (a.progress() >= b.progress() ? a : b);
    }

    public void clearPower() {
        this.powerId = NONE;
        this.awakened = false;
        this.activeSlot = 0;
        // Mastery and banked values are kept, so a later assignPower with keepMastery can pick
        // them up again; stamina drops to 0.
        this.stamina = 0.0F;
        this.vars.clear();
        this.strVars.clear();
    }

    public float var(String key, float fallback) {
        return this.vars.getOrDefault(key, fallback);
    }

    public void setVar(String key, float value) {
        this.vars.put(key, value);
    }

    public boolean hasVar(String key) {
        return this.vars.containsKey(key);
    }

    public void removeVar(String key) {
        this.vars.remove(key);
    }

    /** Removes every working variable whose key starts with {@code prefix}. */
    public void removeVars(String prefix) {
        this.vars.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public float bankedVar(String key, float fallback) {
        // Reads the bank of whichever power is current, so the same key can give different values
        // after a switch.
        Map<String, Float> values = this.banked.get(this.powerId);
        return values == null ? fallback : values.getOrDefault(key, fallback);
    }

    public void setBankedVar(String key, float value) {
        // Writes into the current power's bank and creates it on first use; with no power
        // assigned, the value is stored under the NONE id.
        this.banked.computeIfAbsent(this.powerId, id -> new HashMap<>()).put(key, value);
    }

    public String strVar(String key, String fallback) {
        return this.strVars.getOrDefault(key, fallback);
    }

    public void setStrVar(String key, String value) {
        this.strVars.put(key, value);
    }

    public MasteryData currentMastery() {
        // Inserts an empty record for the current id when none exists, even if no power is
        // assigned.
        return this.mastery.computeIfAbsent(this.powerId, id -> new MasteryData());
    }

    public int masteryLevel() {
        // The hasPower guard keeps this read from inserting a record under NONE.
        return hasPower() ? currentMastery().level() : 0;
    }

    public int masteryLevelOf(String id) {
        MasteryData entry = this.mastery.get(id);
        // A plain lookup that never creates a record, unlike currentMastery; an unknown id gives
        // 0.
        return entry != null ? entry.level() : 0;
    }
}
