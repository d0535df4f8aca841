package com.fensaro.awakened.client.render;

import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The owner view-hide rule, keyed by the vanilla {@code Entity.getId()} of a VFX
 * entity's owner.
 *
 * <p><b>Default: nothing is hidden.</b> A different rule can be installed through
 * {@link #set}.</p>
 *
 * <p>{@link #ownerDim} gives the factor by which an owner's own VFX fade in
 * first-person (0 → nothing, 1 → no effect).</p>
 */
public final class VfxOwnerHide {

    /**
     * The field is volatile so a rule installed by set on one thread is seen by threads calling
     * hidden. The default hides no id.
     */
    private static volatile IntPredicate predicate = id -> false;

    private VfxOwnerHide() {
    }

    /** Replace the hide rule. */
    public static void set(IntPredicate rule) {
        predicate = rule;
    }

    public static boolean hidden(int ownerEntityId) {
        return predicate.test(ownerEntityId);
    }

    /**
     * The owner's own VFX dim factor. Returns 1 (no effect) for a record with no
     * owner binding ({@code ownerId < 0}), for a caster other than the local player,
     * for any record already at full intensity ({@code dim >= 1}), or whenever
     * the camera isn't first-person.
     */
    public static float ownerDim(int ownerEntityId, float dim) {
        // This check runs before the player lookup, so an unowned record, or one at full
        // intensity, never touches the client instance.
        if (dim >= 1.0F || ownerEntityId < 0) {
            return 1.0F;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;

        // A null local player returns 1.
        if (me == null || me.getId() != ownerEntityId || !mc.options.getCameraType().isFirstPerson()) {
            return 1.0F;
        }

        // Only dim below 1 reaches here. Negatives clamp to 0, so -0.2 gives 0 and 0.4 stays 0.4.
        // A NaN dim passes through as NaN.
        return Math.max(0.0F, dim);
    }
}
