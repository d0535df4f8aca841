package com.fensaro.awakened.core.quest;

import com.fensaro.awakened.core.curios.CuriosSlots;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Live checks for quest targets: whether the player is at a place, and how many of an item they carry.
 */
public final class QuestPlaces {
    /**
     * Caches keys by their full kind/id string, so the kind prefix keeps biome and structure keys
     * with the same id apart.
     */
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private QuestPlaces() {
    }

    /**
     * Is the player standing where {@code target} points? Targets name the place's kind then its id —
     * {@code structure/awakened:dungeon/deep}, {@code biome/minecraft:jungle},
     * {@code dimension/awakened:shadow_realm}. A malformed or unknown target is not a place.
     */
    public static boolean atPlace(ServerPlayer player, String target) {
        int slash = target.indexOf('/');
        // Rejects a target with no slash, an empty kind ("/x") or an empty id ("biome/"). Only the
        // first slash splits the target, so "structure/awakened:dungeon/deep" gives kind
        // "structure" and id "awakened:dungeon/deep".
        if (slash <= 0 || slash == target.length() - 1) return false;
        String kind = target.substring(0, slash);
        Identifier id = Identifier.tryParse(target.substring(slash + 1));
        if (id == null) return false;
        return switch (kind) {
            case "structure" -> inStructure(player, id);
            case "biome" -> player.level().getBiome(player.blockPosition()).is(key(target, Registries.BIOME, id));
            // Dimension keys are built on every call and never enter the cache.
            case "dimension" -> player.level().dimension().equals(ResourceKey.create(Registries.DIMENSION, id));
            default -> false;
        };
    }

    private static boolean inStructure(ServerPlayer player, Identifier id) {
        // The cache key is rebuilt in the same "structure/" + id form as the target string, so
        // atPlace and this path share one entry.
        ResourceKey<Structure> key = key("structure/" + id, Registries.STRUCTURE, id);
        return player.level().structureManager().getStructureWithPieceAt(player.blockPosition(), holder -> holder.is(key)).isValid();
    }

    /** ResourceKeys cached by {@code cacheKey}, so repeated checks reuse the same key. */
    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> key(String cacheKey, ResourceKey<Registry<T>> registry, Identifier id) {
        // The unchecked cast holds because each kind prefix is only ever paired with one registry.
        return (ResourceKey<T>) KEYS.computeIfAbsent(cacheKey, k -> ResourceKey.create(registry, id));
    }

    /**
     * Counts the item across the inventory and worn curios. Matched by registry id, never display name, so a renamed
     * stack still counts as what it is.
     */
    public static int countItem(ServerPlayer player, String itemId) {
        int found = 0;
        Inventory inv = player.getInventory();
        // Stack counts are summed, so two stacks of 64 count as 128.
        for (int i = 0; i < inv.getContainerSize(); i++) found += matching(inv.getItem(i), itemId);
        for (ItemStack stack : CuriosSlots.worn(player)) found += matching(stack, itemId);
        return found;
    }

    private static int matching(ItemStack stack, String itemId) {
        if (stack.isEmpty()) return 0;
        // Compares the full namespaced id, e.g. "minecraft:diamond". A target given without its
        // namespace never matches.
        return itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) ? stack.getCount() : 0;
    }
}
