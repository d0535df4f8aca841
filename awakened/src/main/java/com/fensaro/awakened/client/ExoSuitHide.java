package com.fensaro.awakened.client;

import com.fensaro.awakened.content.exosavant.ExoPiece;

import net.minecraft.client.model.geom.ModelPart;
import net.neoforged.bus.api.IEventBus;

/**
 * Hides the player model parts that built exo pieces fully cover, so the body
 * doesn't show through the suit. Leggings + boots cover the legs, gauntlets the
 * arms, the chestplate the body and the helmet the hat layer; the head itself is
 * never hidden.
 */
public final class ExoSuitHide {

    /** Assembly progress from which the pieces count as covering the body. */
    public static final float COVERED_MIN_ASSEMBLY = 0.97f;

    private ExoSuitHide() {}

    /**
     * Registers no listener.
     */
    public static void register(IEventBus gameBus) {
        // Nothing to register; hiding happens through hideCovered().
    }

    /** Hides the covered parts. {@code suited} gates the hiding; {@code mask}
     * is the built piece mask. */
    public static void hideCovered(ModelPart head, ModelPart hat, ModelPart body,
                                   ModelPart leftArm, ModelPart rightArm,
                                   ModelPart leftLeg, ModelPart rightLeg,
                                   boolean suited, int mask) {
        // This method only ever sets parts invisible; nothing here sets visible back to true.
        if (!suited) return;
        if (headCovered(mask)) head.visible = false;
        if (hatCovered(mask)) hat.visible = false;
        if (bodyCovered(mask)) body.visible = false;
        if (armsCovered(mask)) {
            leftArm.visible = false;
            rightArm.visible = false;
        }
        if (legsCovered(mask)) {
            leftLeg.visible = false;
            rightLeg.visible = false;
        }
    }

    /** The head is never hidden. */
    public static boolean headCovered(int mask) {
        // Returns false whatever the mask holds.
        return false;
    }

    public static boolean hatCovered(int mask) {
        return (mask & ExoPiece.HELMET.bit()) != 0;
    }

    public static boolean bodyCovered(int mask) {
        return (mask & ExoPiece.CHESTPLATE.bit()) != 0;
    }

    public static boolean armsCovered(int mask) {
        return (mask & ExoPiece.GAUNTLETS.bit()) != 0;
    }

    public static boolean legsCovered(int mask) {
        // The legs need both the leggings and the boots bits; either one alone leaves the legs
        // visible.
        int legs = ExoPiece.LEGGINGS.bit() | ExoPiece.BOOTS.bit();
        return (mask & legs) == legs;
    }
}
