/*
 * Keeps a sun power value per player in PowerData and turns it into attributes, effects and
 * particles. update is the per-tick driver: it reads exposure from the time of day or a nearby
 * personal sun, multiplies it by ascension from held steps and the sun axe, eases the stored power
 * toward that target, and then applies modifiers, effects and glow from the new value. Static maps
 * keyed by player UUID remember the last modifier key, the lent bonus health and the last grounded
 * headroom, so unchanged values are not rewritten; clear strips the buffs and drops those entries.
 * Steps, power, personal sun expiry and position, and the zenith day are all stored as float vars.
 */
package com.fensaro.awakened.content.sun;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Headroom;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.SolarHealthFxPayload;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sun power: strength, size and buffs that follow real or personal sunlight, raised further by
 * ascension steps and the sun axe.
 */
public final class Solar {
    /** Power level of full natural daylight. */
    public static final float NORMAL_DAY = 1.0F;
    /**
     * Power at which growth reaches the full MAX_SCALE_BONUS; three fifths of it (1.2) is also
     * where emitGlow adds flames.
     */
    public static final float THE_ONE = 2.0F;
    /**
     * Upper clamp for normalized and ascensionMark; exposure 1 with four steps and the axe gives a
     * target of 1 × (1 + 0.3 + 1.0) = 2.3, exactly this cap.
     */
    public static final float MAX_POWER = 2.3F;
    /**
     * Power at or above this counts as isOne, earns resistance amplifier 2 and credits the zenith
     * feat.
     */
    public static final float ONE_THRESHOLD = 1.7F;
    public static final float GROWTH_START = NORMAL_DAY;
    /** Full growth reaches double size. */
    public static final float MAX_SCALE_BONUS = 1.0F;
    /** Growth is quantised to steps of this size. */
    private static final double SIZE_STEP = 0.1;
    /**
     * Minimum exposure inside a personal sun's range; the same 0.8 is the day curve's plateau and
     * the power below which the player shrinks.
     */
    private static final float PSUN_FLOOR = 4F / 5;
    /**
     * Horizontal radius in blocks of a personal sun; height is not checked.
     */
    private static final double PSUN_RANGE = 18.0;
    private static final float MIDDAY_PLATEAU = PSUN_FLOOR;
    /**
     * Ascension added per held step, so four steps add 1.0.
     */
    public static final float STEP = 0.25F;
    public static final int MAX_STEPS = 4;
    /** Ascension granted by holding a sun axe. */
    private static final float AXE_BASE = 0.3F;
    /**
     * Stamina drained per held step on each update call while exposed.
     */
    private static final float DRAIN_PER_STEP = 0.14F;
    /**
     * Per-tick change of stored power: rising at 0.06 takes about 17 ticks from 0 to 1.0, and
     * falling at 0.04 takes 25 ticks back.
     */
    private static final float RISE = 0.060F;
    private static final float FALL = 0.040F;
    /**
     * Bonus max health per unit of power before adjustMaxHealth rounds it to whole hearts.
     */
    private static final double HEALTH_PER_POWER = 6.0;
    private static final double SPEED_PER_POWER = 0.18;
    /**
     * Power above which movement speed starts to rise.
     */
    private static final float SPEED_FROM = 0.60F;

    private static final double ATTACK_PER_POWER = 4.0;
    /**
     * Extra attack while holding the axe at power 1 or more, scaled down linearly below power 1.
     */
    private static final double AXE_ATTACK = 8.0;
    private static final double REACH_PER_SIZE = 2.0;
    /**
     * Below this power the player shrinks, down to −0.2 scale at power 0.
     */
    private static final float SHRINK_AT_ZERO = PSUN_FLOOR;
    /**
     * Below this power the glow stops and a night attack penalty of up to NIGHT_ATTACK applies.
     */
    private static final float WEAK_BELOW = 0.25F;
    private static final double NIGHT_ATTACK = 2.0;
    private static final float RESIST_FROM = 0.60F;
    /**
     * PowerData var keys; every value, including tick counts and coordinates, is stored as a
     * float.
     */
    private static final String K_POWER = "sun_power";
    private static final String K_STEPS = "sun_steps";
    private static final String K_PSUN = "sun_psun_until";
    private static final String K_PSX = "sun_psun_x",
            K_PSY = "sun_psun_y",
            K_PSZ = "sun_psun_z";
    private static final String K_ONE_DAY = "sun_one_day";
    /**
     * Stored zenith day before the feat has ever been credited; no real day index is negative, so
     * it never matches.
     */
    private static final float NO_DAY = -1F;
    private static final long DAY_TICKS = 24000L;

    private Solar() {}
    private static final Identifier SCALE_ID = id("sun_scale");
    private static final Identifier SPEED_ID = id("sun_speed");
    private static final Identifier ATTACK_ID = id("sun_attack");
    private static final Identifier REACH_ID = id("sun_reach");
    private static final Identifier BLOCK_REACH_ID = id("sun_block_reach");
    private static final Identifier HEALTH_ID = id("sun_health");
    /**
     * Last combined key applyAttributes wrote per player, used to skip rewriting modifiers that
     * would not change.
     */
    private static final Map<UUID, Float> LAST_APPLIED = new ConcurrentHashMap<>();
    /**
     * Bonus health currently lent per player, so each change moves current health by only the
     * difference.
     */
    private static final Map<UUID, Integer> LAST_HP = new ConcurrentHashMap<>();
    /**
     * Last grounded headroom reading per player, reused while airborne.
     */
    private static final Map<UUID, Float> LAST_CEILING = new ConcurrentHashMap<>();
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("awakened", path);
    }

    // ---------------------------------------------------------------- Reading power

    public static float level(PowerData data) {
        return data.var(K_POWER, 0F);
    }

    /** Power relative to a normal day, clamped to {@link #MAX_POWER}. */
    public static float normalized(PowerData data) {
        return Mth.clamp(level(data) / NORMAL_DAY, 0F, MAX_POWER);
    }

    public static boolean isOne(PowerData data) {
        return level(data) >= ONE_THRESHOLD;
    }

    public static int steps(PowerData data) {
        return Math.round(data.var(K_STEPS, 0f));
    }

    // ---------------------------------------------------------------- Scaling values by power
    public static float scale(PowerData data, float dim, float bright) {
        // Linear in power without clamping: at power 0 this is dim, and at power 2 it is dim + 2 ×
        // (bright − dim), beyond bright.
        return dim + (bright - dim) * level(data);
    }

    public static float scale(ServerPlayer player, float dim, float bright) {
        return scale(PowerService.data(player), dim, bright);
    }

    /**
     * The part of current power contributed by held steps, using the same active/(1 + ascension)
     * split that update's target uses. Example: two steps with the axe give active 0.5 and
     * ascension 0.8, so power 1.8 yields 1.8 × 0.5 / 1.8 = 0.5.
     */
    public static float ascensionMark(ServerPlayer player, PowerData data) {
        float active = steps(data) * STEP;
        float ascension = (hasAxe(player) ? AXE_BASE : 0F) + active;
        // With no steps and no axe, none of the power comes from ascension.
        if (ascension <= 0F) return 0f;
        float activeShare = level(data) * (active / (1F + ascension));
        return Mth.clamp(activeShare / NORMAL_DAY, 0F, MAX_POWER);
    }

    // ---------------------------------------------------------------- Personal sun
    public static boolean personalSun(ServerPlayer player, PowerData data) {
        // Active while game time is before the stored expiry tick; the default 0 means there is no
        // personal sun.
        return player.level().getGameTime() < (long) data.var(K_PSUN, 0F);
    }

    public static boolean personalSunOnYou(ServerPlayer player, PowerData data) {
        if (!personalSun(player, data)) return false;
        Vec3 sun = personalSunPos(data);
        double dx = player.getX() - sun.x, dz = player.getZ() - sun.z;
        // Compares squared horizontal distance with the squared radius, so no square root is
        // needed.
        return dx * dx + dz * dz <= PSUN_RANGE * PSUN_RANGE;
    }

    public static Vec3 personalSunPos(PowerData data) {
        return new Vec3(data.var(K_PSX, 0F), data.var(K_PSY, 0F), data.var(K_PSZ, 0F));
    }

    public static boolean hasAxe(Player player) {
        return isAxe(player.getMainHandItem()) || isAxe(player.getOffhandItem());
    }

    /** Whether the player's power is the sun. */
    public static boolean hasSunPower(ServerPlayer player) {
        return "sun".equals(PowerService.data(player).powerId());
    }

    private static boolean isAxe(ItemStack stack) {
        // If the SUN_AXE holder is null, every stack reads as not the axe.
        return AwakenedItems.SUN_AXE != null && stack.is((Item) AwakenedItems.SUN_AXE.get());
    }

    public static double attackBonus(float power, boolean axe) {
        // Example: power 1 with the axe gives 4 + 8 − 0 = 12; power 0 without it gives 0 + 0 − 2 =
        // −2.
        return ATTACK_PER_POWER * Math.max(0F, power) + (axe ? axeAttack(power) : 0) - nightPenalty(power);
    }

    private static double nightPenalty(float power) {
        if (power >= WEAK_BELOW) return 0;
        // Falls linearly from 2 at power 0 to 0 at WEAK_BELOW; power 0.1 costs 2 × (1 − 0.4) =
        // 1.2.
        return NIGHT_ATTACK * (1.0 - Math.max(0F, power) / WEAK_BELOW);
    }

    private static double axeAttack(float power) {
        return AXE_ATTACK * Mth.clamp(power / NORMAL_DAY, 0F, 1f);
    }

    public static void ascend(PowerData data, int delta) {
        // Steps stay within 0..MAX_STEPS whatever the delta.
        data.setVar(K_STEPS, Mth.clamp(steps(data) + delta, 0, MAX_STEPS));
    }

    public static void lightPersonalSun(ServerPlayer player, PowerData data, int durationTicks, Vec3 pos) {
        // Expiry is an absolute game tick, which personalSun compares against the current time.
        data.setVar(K_PSUN, player.level().getGameTime() + durationTicks);
        data.setVar(K_PSX, (float) pos.x);
        data.setVar(K_PSY, (float) pos.y);
        data.setVar(K_PSZ, (float) pos.z);
    }

    public static void extinguishPersonalSun(PowerData data) {
        // A zero expiry is always in the past, so the personal sun ends at once; its stored
        // position is left as it was.
        data.setVar(K_PSUN, 0F);
    }

    // ---------------------------------------------------------------- per-tick update.
    public static void update(ServerPlayer player, PowerData data) {
        if (!player.isAlive()) return;
        float exposure = exposure(player, data);
        int steps = steps(data);
        // With no usable light, all held steps are dropped at once, so ascension cannot be kept in
        // darkness.
        if (exposure <= 0.02F && steps > 0) {
            steps = 0;
            data.setVar(K_STEPS, 0F);
        }
        float active = steps * STEP;
        float ascension = (hasAxe(player) ? AXE_BASE : 0F) + active;
        // Example: exposure 0.8 with two steps and no axe gives a target of 0.8 × 1.5 = 1.2.
        float target = exposure * (1F + ascension);

        // Eases toward the target by a fixed rate per call instead of jumping, so buffs change
        // gradually.
        float cur = approach(level(data), target, level(data) < target ? RISE : FALL);
        // Snaps tiny leftovers to zero so the stored value settles.
        if (cur < 0.001F) cur = 0F;
        data.setVar(K_POWER, cur);

        // Uses the eased power, so a high target credits the feat only once the stored value
        // actually reaches 1.7.
        creditZenith(player, data, cur);

        if (steps > 0 && exposure > 0.02F && !data.infiniteStamina()) {
            // Held steps drain stamina; running dry drops all of them.
            float left = StaminaSystem.drainSustained(data, player.level().getGameTime(), steps * DRAIN_PER_STEP);
            // Only the stored steps are reset; the local count has already fed this tick's target.
            if (left <= 0F) data.setVar(K_STEPS, 0F);
        }

        // All three read the same eased power.
        applyAttributes(player, cur);
        applyEffects(player, cur);
        emitGlow(player, cur);
    }

    private static float approach(float from, float to, float rate) {
        // Moves by at most rate and never overshoots the target.
        return from < to ? Math.min(to, from + rate) : Math.max(to, from - rate);
    }

    /**
     * Credits the zenith feat at most once per in-game day, whenever power reaches
     * {@link #ONE_THRESHOLD}.
     */
    private static void creditZenith(ServerPlayer player, PowerData data, float power) {
        if (power < ONE_THRESHOLD) return;
        // Day index comes from total game time, so changing the time of day does not start a new
        // day.
        long day = player.level().getGameTime() / DAY_TICKS;
        // Float comparison against the stored day index.
        if (data.var(K_ONE_DAY, NO_DAY) == day) return;
        data.setVar(K_ONE_DAY, (float) day);
        QuestSystem.feat(player, "sun_zenith");
    }
    /** Sunlight from the time of day alone; zero in dimensions without sky light. */
    public static float realAmbient(ServerPlayer player) {
        Level level = player.level();
        if (!level.dimensionType().hasSkyLight()) return 0F;
        return dayCurve(level);
    }

    private static float dayCurve(Level level) {
        // Position in the day cycle, in [0,1); the sine is positive only in the first half (day
        // times 0 to 12000).
        float frac = (level.getDayTime() % DAY_TICKS) / (float) DAY_TICKS;
        float h = (float) Math.sin(frac * Math.PI * 2.0);
        if (h <= 0F) return 0F;
        // Rises at 1.6 times the sine and caps at 0.8 once the sine reaches 0.5.
        float day = Math.min(MIDDAY_PLATEAU, h * 1.6F);
        // Adds up to 0.2 more as the sine goes from 0.85 to 1, so only near noon reaches 1.0.
        // Example: day time 6000 gives sine 1, so 0.8 + 0.2 = 1.0; day time 1000 gives sine about
        // 0.26, so about 0.41 + 0.
        float noonBump = (1F - MIDDAY_PLATEAU) * Mth.clamp((h - 0.85F) / 0.15F, 0F, 1F);
        return Mth.clamp(day + noonBump, 0F, 1F);
    }

    public static float openSunlight(ServerPlayer player) {
        float day = realAmbient(player);
        if (day <= 0F) return 0F;
        Level level = player.level();
        // Sky light is sampled at the block above the feet.
        BlockPos pos = player.blockPosition().above();
        float skyAccess = level.getBrightness(LightLayer.SKY, pos) / 15F;
        // Thunder is checked first because thundering weather also counts as raining.
        float weather = level.isThundering() ? 0.35F : level.isRaining() ? 0.7F : 1F;
        // Example: noon rain under open sky gives 1.0 × 0.7 × 1.0 = 0.7.
        return Mth.clamp(day * weather * skyAccess, 0F, 1F);
    }

    public static float exposure(ServerPlayer player, PowerData data) {
        float real = realAmbient(player);
        // A personal sun in range lifts exposure to at least 0.8 but never lowers real daylight.
        return personalSunOnYou(player, data) ? Math.max(real, PSUN_FLOOR) : real;
    }

    // ---------------------------------------------------------------- Effects
    private static void applyAttributes(ServerPlayer player, float power) {
        boolean axe = hasAxe(player);
        double grow = growth(player, power);
        float q = Math.round(power * 10F) / 10F;
        // Packs the power rounded to tenths, the axe flag (+2000) and the growth step (100 per
        // tenth) into one float; a change in any of them rewrites every modifier and the health
        // bonus. Example: power 1.54 with the axe and growth 0.5 gives 1.5 + 2000 + 500 = 2501.5.
        float key = q + (axe ? 2000F : 0F) + (float) Math.round(grow * 10.0) * 100F;
        Float last = LAST_APPLIED.get(player.getUUID());
        if (last != null && last == key) return;
        LAST_APPLIED.put(player.getUUID(), key);

        // Example: power 1.0 gives (1.0 − 0.6) × 0.18 = 0.072, a 7.2% multiplied speed gain.
        double speed = Math.max(0F, power - SPEED_FROM) * SPEED_PER_POWER;
        setModifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        setModifier(player, Attributes.SCALE, SCALE_ID, grow, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID, attackBonus(power, axe), AttributeModifier.Operation.ADD_VALUE);

        // Reach follows positive growth only, so shrinking does not cut it.
        double reach = Math.max(0, grow) * REACH_PER_SIZE;
        setModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH_ID, reach, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, reach, AttributeModifier.Operation.ADD_VALUE);
        adjustMaxHealth(player, power);
    }

    /** Growth, with the ceiling backstop so it can never scale you into the roof. */
    private static double growth(ServerPlayer player, float power) {
        if (power < SHRINK_AT_ZERO) {
            // Negative and linear below 0.8: power 0 gives −0.2 and power 0.4 gives −0.1. From 0.8
            // up to 1.0 the result is 0.
            return -(1F - SHRINK_AT_ZERO) * (1.0 - power / SHRINK_AT_ZERO);
        }
        // Grows from 0 at power 1 to 1.0 at power 2.
        double grow = Mth.clamp((power - GROWTH_START) / (THE_ONE - GROWTH_START), 0F, 1F) * MAX_SCALE_BONUS;
        if (grow <= 0) return grow;
        // Capped so the scaled player fits under the measured ceiling; a ceiling below 1.0 makes
        // the cap negative, which shrinks the player.
        double capped = Math.min(grow, ceiling(player) - 1.0);
        // Rounded down to tenths; the 1e-6 keeps a value like 0.3 from dropping to 0.2 through
        // float error. Example: power 1.55 with ample headroom gives 0.55, floored to 0.5.
        return Math.floor(capped / SIZE_STEP + 1e-6) * SIZE_STEP;
    }

    /**
     * Standing headroom, measured only while on the ground. Mid-air it reuses the last grounded
     * reading.
     */
    private static double ceiling(ServerPlayer player) {
        if (player.onGround()) {
            // Only grounded readings are stored; 2.0 is passed to Headroom and is also the
            // fallback before any reading exists.
            double measured = Headroom.standingCeiling(player, 2.0);
            LAST_CEILING.put(player.getUUID(), (float) measured);
            return measured;
        }
        Float held = LAST_CEILING.get(player.getUUID());
        return held != null ? held : 2.0;
    }

    /**
     * Grants bonus max health in whole hearts by power, shifting current health by the same amount.
     */
    private static void adjustMaxHealth(ServerPlayer player, float power) {
        // Rounded to an even amount, which is whole hearts: power 1 gives 6, power 2.3 gives
        // round(6.9) × 2 = 14, and negative power gives 0.
        int target = (int) (Math.round(Math.max(0, power) * HEALTH_PER_POWER / 2.0) * 2);
        int last = LAST_HP.getOrDefault(player.getUUID(), 0);
        if (target == last) return;
        int delta = target - last;
        // The client is told before the max health change is applied.
        notifyBenignHealth(player);
        float before = player.getHealth();
        setModifier(player, Attributes.MAX_HEALTH, HEALTH_ID, target, AttributeModifier.Operation.ADD_VALUE);
        // Current health moves by the same delta and is clamped to at least 1, so losing hearts
        // never kills.
        player.setHealth(Mth.clamp(before + delta, 1F, player.getMaxHealth()));
        LAST_HP.put(player.getUUID(), target);
    }

    /** Tell the client its upcoming MAX_HEALTH shift is the sun's own, not a hit — see {@code SolarHealthFxPayload}. */
    private static void notifyBenignHealth(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new SolarHealthFxPayload());
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attr, Identifier id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        // The old modifier is always removed first; an amount near zero leaves no modifier at all.
        if (Math.abs(amount) > 1e-4) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static void applyEffects(ServerPlayer player, float power) {
        // Runs every 40 ticks and grants 60-tick effects, so they overlap by 20 ticks and do not
        // lapse while power holds.
        if (player.tickCount % 40 != 0) return;
        // Resistance amplifier is 2 from power 1.7, 1 from 1.0, 0 from 0.6, and −1 (no effect)
        // below that.
        int amp = power >= ONE_THRESHOLD ? 2 : power >= NORMAL_DAY ? 1 : power >= RESIST_FROM ? 0 : -1;
        if (amp >= 0) {
            // Ambient, with particles and icon hidden.
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, amp, true, false, false));
        }
        if (power >= NORMAL_DAY) player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, true, false, false));
    }

    private static void emitGlow(ServerPlayer player, float power) {
        if (power < WEAK_BELOW) return;
        ServerLevel level = player.level();
        // The interval shrinks with power: (int)(5 − 2p) gives every 3 ticks at power 1 and every
        // tick from power 2, never less than 1.
        if (player.tickCount % Math.max(1, (int) (5f - power * 2f)) != 0) return;
        // Example: power 1 gives 4 motes with a spread of 0.40.
        int count = 1 + Math.round(power * 3f);
        double spread = 0.22 + power * 0.18;
        Fx.burst(level, AwakenedParticles.SUN_MOTE.get(), player.position().add(0, 1, 0), count, spread, 0.01);
        if (power >= THE_ONE * 3 / 5) {
            Fx.burst(level, ParticleTypes.FLAME, player.position().add(0, 1, 0), 1, 0.25, 0);
        }
    }

    /** Strip every sun buff and reset the stored power and steps. */
    public static void clear(ServerPlayer player) {
        // Each modifier is removed by its id; max health is handled separately by dropBonusHearts
        // so that current health can follow it.
        removeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID);
        removeModifier(player, Attributes.SCALE, SCALE_ID);
        removeModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID);
        removeModifier(player, Attributes.ENTITY_INTERACTION_RANGE, REACH_ID);
        removeModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID);
        LAST_APPLIED.remove(player.getUUID());
        LAST_CEILING.remove(player.getUUID());
        dropBonusHearts(player);
        player.removeEffect(MobEffects.RESISTANCE);
        player.removeEffect(MobEffects.FIRE_RESISTANCE);
        // Personal sun and zenith day vars are left as stored.
        PowerData data = PowerService.data(player);
        data.setVar(K_POWER, 0F);
        data.setVar(K_STEPS, 0F);
    }

    /**
     * Shed this power's bonus hearts in one go, pulling current health down by what was lent so the
     * bar stays honest.
     */
    private static void dropBonusHearts(ServerPlayer player) {
        // The entry is removed before the attribute null check, so tracking ends even without a
        // MAX_HEALTH attribute.
        Integer lent = LAST_HP.remove(player.getUUID());
        AttributeInstance hp = player.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null) return;
        // Health is pulled down only when bonus was lent, the modifier is still present and the
        // player is alive.
        boolean owed = lent != null && lent > 0 && hp.hasModifier(HEALTH_ID) && player.isAlive();
        // Signal the client whenever hearts were tracked, not only when health is pulled down.
        if (lent != null && player.connection != null) {
            notifyBenignHealth(player);
        }
        // Health is read before the modifier is removed, so the subtraction starts from the value
        // the player had.
        float before = player.getHealth();
        hp.removeModifier(HEALTH_ID);
        if (owed) {
            // Example: 26 health with 6 lent becomes 20, and never drops below 1.
            player.setHealth(Mth.clamp(before - lent, 1F, player.getMaxHealth()));
        }
    }

    private static void removeModifier(ServerPlayer player, Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }
}
