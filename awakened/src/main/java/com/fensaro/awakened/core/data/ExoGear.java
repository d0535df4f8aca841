/*
 * Holds six item stacks for the Exo Suit, saved by a map codec with one optional key per slot.
 * get(Player) returns the attached instance itself, while write stores a deep copy and clear
 * replaces it with an all-empty holder. Slot indices follow KEYS, and an index outside 0 to 5
 * throws ArrayIndexOutOfBoundsException.
 */
package com.fensaro.awakened.core.data;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Exo Suit's gear slots: gauntlets, boots, chestplate, leggings, helmet and chip, indexed in
 * that order. Mutable holder attached directly on the player.
 */
public final class ExoGear {
    public static final int SIZE = 6;

    private static final String[] KEYS = {"gauntlets", "boots", "chestplate", "leggings", "helmet", "chip"};

    // Per-slot optional codec (absent key -> EMPTY). Reordering or renaming KEYS changes the saved format.
    public static final MapCodec<ExoGear> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
        .group(ItemStack.OPTIONAL_CODEC.optionalFieldOf(KEYS[0], ItemStack.EMPTY).forGetter(g -> g.get(0)),
               ItemStack.OPTIONAL_CODEC.optionalFieldOf(KEYS[1], ItemStack.EMPTY).forGetter(g -> g.get(1)),
               ItemStack.OPTIONAL_CODEC.optionalFieldOf(KEYS[2], ItemStack.EMPTY).forGetter(g -> g.get(2)),
               ItemStack.OPTIONAL_CODEC.optionalFieldOf(KEYS[3], ItemStack.EMPTY).forGetter(g -> g.get(3)),
               ItemStack.OPTIONAL_CODEC.optionalFieldOf(KEYS[4], ItemStack.EMPTY).forGetter(g -> g.get(4)),
               ItemStack.OPTIONAL_CODEC.optionalFieldOf(KEYS[5], ItemStack.EMPTY).forGetter(g -> g.get(5)))
        .apply(instance, ExoGear::of));

    private final ItemStack[] slots;

    /**
     * Slots start as ItemStack.EMPTY rather than null, because isEmpty and copy call methods on
     * each element.
     */
    public ExoGear() {
        slots = new ItemStack[SIZE];
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    private ExoGear(ItemStack[] slots) {
        this.slots = slots;
    }

    /**
     * Argument order matches KEYS, so s0 is gauntlets and s5 is chip.
     */
    private static ExoGear of(ItemStack s0, ItemStack s1, ItemStack s2, ItemStack s3, ItemStack s4, ItemStack s5) {
        return new ExoGear(new ItemStack[] {s0, s1, s2, s3, s4, s5});
    }

    public ItemStack get(int index) {
        return slots[index];
    }

    /** Returns {@code this} for chaining at the call site. */
    public ExoGear with(int index, ItemStack stack) {
        // The copy keeps later changes to the caller's stack out of the slot.
        slots[index] = stack.copy();
        return this;
    }

    public boolean isEmpty() {
        for (ItemStack s : slots) if (!s.isEmpty()) return false;
        return true;
    }

    /**
     * Copies each stack into a new array, so the result shares no stacks with this holder.
     */
    public ExoGear copy() {
        ItemStack[] copy = new ItemStack[SIZE];
        for (int i = 0; i < SIZE; i++) copy[i] = slots[i].copy();
        return new ExoGear(copy);
    }

    public static ExoGear get(Player player) {
        return player.getData(AwakenedAttachments.EXO_GEAR);
    }

    /**
     * Storing a copy means later edits to the caller's gear do not reach the attachment.
     */
    public static void write(ServerPlayer player, ExoGear gear) {
        player.setData(AwakenedAttachments.EXO_GEAR, gear.copy());
    }

    public static void clear(ServerPlayer player) {
        player.setData(AwakenedAttachments.EXO_GEAR, new ExoGear());
    }
}
