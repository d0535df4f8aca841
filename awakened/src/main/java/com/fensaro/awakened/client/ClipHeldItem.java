package com.fensaro.awakened.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Shows a different held item while a registered clip plays. Purely client-side; a swap held for the
 * whole clip is just a registration, while a timed swap (ticks) reverts on its own.
 */
public final class ClipHeldItem {

    /**
     * A null clock means the item shows for the whole clip and ticks is unused; otherwise it shows
     * only during the first ticks of the clip.
     */
    private record Entry(Supplier<ItemStack> item, @Nullable ClipClock clock, int ticks) {

        boolean showing(LivingEntity entity) {
            if (clock == null) return true;
            long age = clock.age(entity);
            // The window is [0, ticks): with ticks 10, ages 0 to 9 show the item, and a negative
            // age shows nothing.
            return age >= 0 && age < ticks;
        }
    }

    /**
     * Insertion order decides which clip wins in held() when several play at once. Re-registering
     * a clip replaces its entry but keeps its original position.
     */
    private static final Map<Identifier, Entry> BY_CLIP = new LinkedHashMap<>();

    private ClipHeldItem() {}

    /** Swap to the item for the clip's whole run, until the clip ends. */
    public static void register(Identifier clip, Supplier<ItemStack> item) {
        BY_CLIP.put(clip, new Entry(item, null, 0));
    }

    /** Swap to the item for the first {@code ticks} of the clip, then back. */
    public static void registerFor(Identifier clip, int ticks, Supplier<ItemStack> item) {
        BY_CLIP.put(clip, new Entry(item, new ClipClock(clip), ticks));
    }

    /** The swapped-in item for the entity right now, or {@code null} if none applies. */
    @Nullable
    public static ItemStack held(LivingEntity entity) {
        // Fast path for the common case where no clip has been registered.
        if (BY_CLIP.isEmpty()) return null;
        for (var e : BY_CLIP.entrySet()) {
            if (AwakenedAnimations.isPlaying(entity.getId(), e.getKey()) && e.getValue().showing(entity)) {
                // The supplier is called on every lookup, so the result is not cached here.
                return e.getValue().item().get();
            }
        }
        return null;
    }

    /**
     * The stack to show in {@code arm}: the swapped item in the main hand, empty in the off-hand,
     * otherwise the real item.
     */
    public static ItemStack shown(LivingEntity entity, HumanoidArm arm, ItemStack real) {
        ItemStack held = held(entity);
        if (held == null) return real;
        // The off-hand is emptied so the entity's real off-hand item doesn't show next to the
        // swapped one.
        return arm == entity.getMainArm() ? held : ItemStack.EMPTY;
    }

    /** Re-stamp the held render state from the swapped item. */
    public static void stamp(LivingEntity entity, ArmedEntityRenderState state) {
        ItemStack held = held(entity);
        if (held == null) return;

        ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
        // A left-handed entity gets the swap in its left-hand state and display context.
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        resolver.updateForLiving(right ? state.rightHandItemState : state.leftHandItemState, held,
                right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                entity);
        (right ? state.leftHandItemState : state.rightHandItemState).clear();
        // The other hand's render state was cleared just above. The raw stacks are set to match,
        // so the swapped item is the only one held.
        state.rightHandItemStack = right ? held : ItemStack.EMPTY;
        state.leftHandItemStack = right ? ItemStack.EMPTY : held;
    }
}
