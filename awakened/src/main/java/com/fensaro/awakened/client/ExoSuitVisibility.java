package com.fensaro.awakened.client;

import com.fensaro.awakened.content.exosavant.ExoPiece;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared exo-piece visibility predicate. A piece shows when it is built and the
 * slot it is worn in shows it, by the {@link AccessoryVisibility} rules: pieces
 * with an armor slot check that armor slot, the others their curios slot.
 */
public final class ExoSuitVisibility {

    private ExoSuitVisibility() {}

    /** Strips from {@code mask} every built piece whose worn-item slot hides it.
     * A null entity or an empty mask returns the mask unchanged.
     */
    public static int visibleMask(LivingEntity entity, int mask) {
        // Returns the mask unchanged for a null entity or an empty mask.
        if (entity == null || mask == 0) return mask;
        AccessoryVisibility visibility = AccessoryVisibility.of(entity);
        int visible = mask;
        for (ExoPiece piece : ExoPiece.values()) {
            // Only bits belonging to an ExoPiece can be cleared; any other bits pass through
            // unchanged.
            if ((visible & piece.bit()) != 0 && !shows(visibility, piece)) {
                visible &= ~piece.bit();
            }
        }
        return visible;
    }

    /** Convenience: whether the chip shows on this entity. */
    public static boolean showsChip(LivingEntity entity) {
        return entity != null && showsChip(AccessoryVisibility.of(entity));
    }

    public static boolean showsChip(AccessoryVisibility visibility) {
        return shows(visibility, ExoPiece.CHIP);
    }

    /** One piece's verdict by its worn-item slot. */
    private static boolean shows(AccessoryVisibility visibility, ExoPiece piece) {
        // The armor slot takes precedence; the curios slot is consulted only when the piece has no
        // armor slot.
        return piece.armorSlot() != null
                ? !visibility.hidesArmor(piece.armorSlot())
                : visibility.shows(piece.curiosSlot(), piece.item());
    }
}
