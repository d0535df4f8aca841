package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.RegistryNames;
import com.fensaro.awakened.core.data.AwakenedAttachments;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.Vec3;

/**
 * Rules for the Summoning soul economy: trophies and dormant types, bank caps and minion limits by mastery, raise
 * costs, the quick-wheel picks, and the harvest rule that drops a {@link SoulOrbEntity}.
 *
 * <p>Mastery growth: bank cap {@value #BASE_CAP} + {@value #CAP_PER_LEVEL}/level up to {@value #MAX_CAP};
 * concurrent minions +1/level up to {@value #FAST_GROWTH_LEVEL}, then +2/level.
 */
public final class SummonSouls {

    private SummonSouls() {}

    /** Types catalogued as trophies. */
    private static final java.util.Set<net.minecraft.world.entity.EntityType<?>> TROPHY_TYPES = java.util.Set.of(
            net.minecraft.world.entity.EntityType.ENDER_DRAGON);

    /** Bank cap before per-level growth. */
    private static final int BASE_CAP = 6;

    /** +cap per Summoning mastery level. */
    private static final int CAP_PER_LEVEL = 10;

    /** Ceiling on the bank cap. */
    public static final int MAX_CAP = 100;

    /** Up to this level the minion limit grows by one per level; past it, by two. */
    private static final int FAST_GROWTH_LEVEL = 6;

    /**
     * Raise cost bounds. The cost is proportional to the type's default max health and clamped to
     * [{@value #SUMMON_COST_MIN}, {@value #SUMMON_COST_MAX}]; types with no known health cost the minimum.
     */
    private static final int SUMMON_COST_MIN = 2;

    private static final int SUMMON_COST_MAX = 24;

    /** Charge cost per point of max HP before the clamp. */
    private static final double SUMMON_COST_PER_HEALTH = 0.06D;

    /**
     * Default quick-wheel layout: {@code QUICK_SLOTS} soul slots, of which {@code QUICK_RECENT_SLOTS} prefer recently
     * used souls; the rest fill by most-used, then any other raisable soul.
     */
    public static final int QUICK_SLOTS = 5;

    public static final int QUICK_RECENT_SLOTS = 2;

    // ---- Trophies ----

    /** True for trophy types. */
    public static boolean isTrophy(String soulType) {
        EntityType<?> type = type(soulType);
        // A type id that doesn't resolve is never a trophy.
        return type != null && TROPHY_TYPES.contains(type);
    }

    /** True if the soul type id resolves to no entity type. */
    public static boolean isDormant(String soulType) {
        return type(soulType) == null;
    }

    // ---- Caps + souls ----

    public static int cap(ServerPlayer player) {
        // This resolves through capForLevel using the player's current mastery.
        return capForLevel(AwakenedAttachments.get(player).masteryLevel());
    }

    /** Max raised at once at this summoner's mastery. */
    public static int maxMinions(ServerPlayer player) {
        return maxMinionsForLevel(AwakenedAttachments.get(player).masteryLevel());
    }

    /**
     * Max raised at once for a raw mastery level: +1/level up to {@link #FAST_GROWTH_LEVEL}, then +2/level. Mastery
     * below 1 counts as 1.
     */
    public static int maxMinionsForLevel(int masteryLevel) {
        // Examples: level 0 gives 1, level 6 gives 6, and level 10 gives 6 + 4*2 = 14.
        int level = Math.max(1, masteryLevel);
        if (level <= FAST_GROWTH_LEVEL) return level;
        return FAST_GROWTH_LEVEL + (level - FAST_GROWTH_LEVEL) * 2;
    }

    public static int capForLevel(int masteryLevel) {
        // Examples: level 3 gives 6 + 30 = 36, and level 10 gives 106, capped to 100. There is no
        // floor, so negative mastery goes below 6.
        return Math.min(MAX_CAP, BASE_CAP + masteryLevel * CAP_PER_LEVEL);
    }

    /** Raise cost by soul type id. */
    public static int summonCost(String soulType) {
        return summonCost(type(soulType));
    }

    /**
     * Raise cost: HP-proportional, rounded, clamped to [{@link #SUMMON_COST_MIN}, {@link #SUMMON_COST_MAX}]. Unknown
     * health → {@link #SUMMON_COST_MIN}.
     */
    public static int summonCost(EntityType<?> type) {
        // The minimum is the base, so 0 HP, an unknown type or a null type costs 2. Examples: 20
        // HP gives 3.2, rounded to 3; 500 HP gives 32, clamped to 24.
        int cost = (int) Math.round(SUMMON_COST_MIN + SUMMON_COST_PER_HEALTH * defaultMaxHealth(type));
        return Mth.clamp(cost, SUMMON_COST_MIN, SUMMON_COST_MAX);
    }

    /** Display string for the cost range. */
    public static String costRangeLabel() {
        return SUMMON_COST_MIN + "-" + SUMMON_COST_MAX;
    }

    /** True for a max-cost soul. */
    public static boolean isApex(String soulType) {
        // A cost of 24 needs 2 + 0.06*HP >= 23.5, which means a default max health of about 358 or
        // more.
        return summonCost(soulType) >= SUMMON_COST_MAX;
    }

    /** The type's default max health, or {@code 0} if unknown. */
    private static double defaultMaxHealth(EntityType<?> type) {
        // EntityType<?> carries no LivingEntity bound, so the cast is unchecked; hasSupplier guards it.
        if (type != null && DefaultAttributes.hasSupplier(type)) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
            AttributeSupplier attrs = DefaultAttributes.getSupplier(living);
            // A living type whose supplier lacks MAX_HEALTH is treated as 0 HP, so it costs the
            // minimum.
            return attrs.hasAttribute(Attributes.MAX_HEALTH) ? attrs.getBaseValue(Attributes.MAX_HEALTH) : 0.0D;
        }
        return 0.0D;
    }

    // ---- Quick-summon picks ----

    /**
     * The default quick-summon set: up to {@code slots} distinct soul types, filled recents-first, then most-used,
     * then any other raisable soul. Each pick has stock and a spawnable type. Returned in bank order.
     */
    public static List<String> quickPicks(SoulData souls, int slots, int recentSlots) {
        // The LinkedHashSet drops duplicates when a soul qualifies in more than one pass.
        java.util.Set<String> picked = new java.util.LinkedHashSet<>();
        // Recents can never claim more than the total slot count.
        recentSlots = Math.min(recentSlots, slots);
        // 1) Most recent raisable souls.
        for (String type : souls.recent()) {
            // This break caps the recents pass at recentSlots picks even if more recent souls are
            // raisable.
            if (picked.size() >= recentSlots) break;
            if (raisableNow(souls, type)) picked.add(type);
        }
        // 2) Most-used: fill the remaining slots by the most-used raisable souls.
        List<String> byUse = new java.util.ArrayList<>(souls.souls().keySet());
        // Never-used souls are left to pass 3.
        byUse.removeIf(
                type -> picked.contains(type) || !raisableNow(souls, type) || souls.useCount(type) <= 0);
        // List.sort is stable, so souls with equal use counts keep their bank order.
        byUse.sort(java.util.Comparator.comparingInt(souls::useCount).reversed());
        fill(picked, byUse, souls, slots);
        // 3) Anything still open, in bank order.
        fill(picked, souls.souls().keySet(), souls, slots);
        List<String> wheel = new java.util.ArrayList<>();
        // The result is re-ordered by bank order, not by how each soul was picked.
        for (String type : souls.souls().keySet()) if (picked.contains(type)) wheel.add(type);
        return wheel;
    }

    /** Append raisable candidates to {@code picked} until it reaches {@code slots}. */
    private static void fill(
            java.util.Set<String> picked, java.util.Collection<String> candidates, SoulData souls, int slots) {
        for (String type : candidates) {
            if (picked.size() >= slots) return;
            if (raisableNow(souls, type)) picked.add(type);
        }
    }

    /** Has stock and a spawnable type. */
    private static boolean raisableNow(SoulData souls, String type) {
        // A soul needs stock above zero and an id that resolves to an entity type.
        return souls.count(type) > 0 && !isDormant(type);
    }

    // ---- Registry resolution ----

    /** Stable type id for attributing kills. */
    public static String typeId(LivingEntity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /** Shared registry lookup via {@link RegistryNames#entityType}; null if the id names no entity type. */
    public static EntityType<?> type(String soulType) {
        return RegistryNames.entityType(soulType);
    }

    /** Display name for a soul type. */
    public static Component displayName(String soulType) {
        return RegistryNames.entityName(soulType);
    }

    // ---- Harvest ----

    /** A victim worth harvesting: a {@link Mob} that isn't a raised minion. */
    public static boolean harvestable(LivingEntity victim) {
        // Raised minions never yield souls, so killing your own summons gives nothing.
        return victim instanceof Mob && !SummonAttachments.minion(victim).isMinion();
    }

    /** Drop a {@link SoulOrbEntity} for a freshly-killed victim. */
    public static void dropSoul(ServerLevel level, LivingEntity victim, UUID owner) {
        // If the online owner's bank is locked or this type is blacklisted, drop nothing; an offline owner isn't checked.
        ServerPlayer ownerPlayer =
                level.getServer().getPlayerList().getPlayer(owner);
        String type = SummonSouls.typeId(victim);
        // Only an online owner's lock and blacklist are checked; for an offline owner the orb
        // always drops.
        if (ownerPlayer != null) {
            SoulData data = SummonAttachments.souls(ownerPlayer);
            if (data.bankLocked() || data.isBlacklisted(type)) return;
        }
        SoulOrbEntity orb = new SoulOrbEntity(AwakenedEntities.SOUL_ORB.get(), level);
        // The orb spawns at the victim's mid-height and gets a small upward pop.
        Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        orb.setPos(at.x, at.y, at.z);
        orb.setDeltaMovement(0, 0.2, 0);
        orb.configure(owner, type);
        level.addFreshEntity(orb);
    }
}
