/*
 * Writes a pair of fall attribute modifiers on a player: a large safe-fall-distance addition and a
 * fall-damage multiplier that drives the total to zero. Both go through Attrs.set under ids the
 * caller passes, and a false flag writes both at 0 instead. The mastery path grants immunity from
 * level 5 and uses its own fixed id pair.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Attribute writes for the Kinetic kit's fall immunity. */
final class KineticAttrs {
    /** Add-value safe-fall bonus while immune. */
    private static final double SAFE_FALL_IMMUNE = 1024.0;
    /** Multiplied-total bonus; -1 scales fall damage to zero. */
    private static final double FALL_MULTIPLIER_IMMUNE = -1.0;
    /** Mastery level that mutes fall damage on its own. */
    static final int FALL_IMMUNE_MASTERY = 5;

    private static final Identifier PASSIVE_SAFE_ID = AwId.of("kinetic_capacitor_safe_fall");
    private static final Identifier PASSIVE_MULT_ID = AwId.of("kinetic_capacitor_fall");

    private KineticAttrs() {}

    static void passiveFallImmunity(ServerPlayer player, int masteryLevel) {
        // Mastery 4 gives false, so both modifiers are written at 0; 5 and above gives 1024 and
        // -1.
        fallImmune(player, PASSIVE_SAFE_ID, PASSIVE_MULT_ID, masteryLevel >= FALL_IMMUNE_MASTERY);
    }

    /**
     * Taking the ids as arguments lets each caller keep its own modifier pair.
     */
    static void fallImmune(ServerPlayer player, Identifier safeId, Identifier multiplierId, boolean immune) {
        Attrs.set(player, Attributes.SAFE_FALL_DISTANCE, safeId, immune ? SAFE_FALL_IMMUNE : 0,
                AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL multiplies the total by (1 + amount), so -1 gives zero damage and 0
        // leaves it unchanged.
        Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, multiplierId,
                immune ? FALL_MULTIPLIER_IMMUNE : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
