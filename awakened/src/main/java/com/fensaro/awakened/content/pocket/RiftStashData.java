package com.fensaro.awakened.content.pocket;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** The rift stash: a chest's worth of slots kept on the player, saved with them and kept through death. */
public final class RiftStashData extends SimpleContainer {
    /** Three chest rows. */
    private static final int SIZE = 27;

    /** Every slot in order, empty ones included, so each stack returns to its own slot. */
    public static final MapCodec<RiftStashData> MAP_CODEC = ItemStack.OPTIONAL_CODEC.listOf()
            .optionalFieldOf("items", List.of())
            .xmap(RiftStashData::of, RiftStashData::getItems);

    public RiftStashData() {
        super(SIZE);
    }

    private static RiftStashData of(List<ItemStack> items) {
        RiftStashData stash = new RiftStashData();
        // A longer saved list (from a bigger stash) keeps only what fits.
        for (int i = 0; i < Math.min(SIZE, items.size()); i++) {
            stash.setItem(i, items.get(i));
        }
        return stash;
    }
}
