package com.fensaro.awakened.core.relic;

import com.fensaro.awakened.content.relic.RelicItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;

/**
 * Random relic drops from a rarity band. A tier is drawn first (the lower tiers weigh more, or
 * the higher ones with {@code favorHigh}), then a relic within it; signature relics never roll.
 */
public final class RelicDrops {

    private RelicDrops() {}

    /** A relic id from {@code floor}..{@code ceil}; null when the band holds no relic. */
    @Nullable
    public static String roll(RandomSource random, Rarity floor, Rarity ceil, boolean favorHigh) {
        List<List<String>> tiers = new ArrayList<>();
        for (int r = floor.ordinal(); r <= ceil.ordinal(); r++) tiers.add(new ArrayList<>());
        for (Relic relic : RelicRegistry.all()) {
            int t = relic.rarity().ordinal() - floor.ordinal();
            if (!relic.isSignature() && t >= 0 && t < tiers.size()) tiers.get(t).add(relic.id());
        }
        // Weights n..1 from the bottom (or 1..n with favorHigh); empty tiers weigh nothing.
        int n = tiers.size(), total = 0;
        int[] weight = new int[n];
        for (int t = 0; t < n; t++) {
            weight[t] = tiers.get(t).isEmpty() ? 0 : favorHigh ? t + 1 : n - t;
            total += weight[t];
        }
        if (total == 0) return null;
        int pick = random.nextInt(total);
        for (int t = 0; t < n; t++) {
            if (pick < weight[t]) {
                List<String> tier = tiers.get(t);
                return tier.get(random.nextInt(tier.size()));
            }
            pick -= weight[t];
        }
        return null;
    }

    /** Rolls a relic and drops it at {@code pos}; null when nothing rolled. */
    @Nullable
    public static ItemEntity dropAt(ServerLevel level, Vec3 pos, RandomSource random, Rarity floor, Rarity ceil,
                                    boolean favorHigh) {
        String id = roll(random, floor, ceil, favorHigh);
        return id == null ? null : drop(level, pos, RelicItem.of(id));
    }

    /** Drops the named (signature) relic at {@code pos}; null for an unknown id. */
    @Nullable
    public static ItemEntity dropSignature(ServerLevel level, Vec3 pos, String relicId) {
        return RelicRegistry.get(relicId) == null ? null : drop(level, pos, RelicItem.of(relicId));
    }

    private static ItemEntity drop(ServerLevel level, Vec3 pos, ItemStack stack) {
        ItemEntity item = new ItemEntity(level, pos.x, pos.y, pos.z, stack);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
        return item;
    }
}
