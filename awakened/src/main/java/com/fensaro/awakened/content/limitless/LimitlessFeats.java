/*
 * Grants quest feats from Limitless hits. Only targets that Foes.countsAsKill accepts for the
 * caster are counted. The purple count is not stored here: the caller passes in the count so far
 * and keeps the returned total.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Quest feats granted by Limitless techniques. */
public final class LimitlessFeats {

    /** The red combo hits three foes at once. */
    public static final String RED_COMBO = "limitless_red_combo";

    /** A purple cast strikes three foes in total. */
    public static final String PURPLE_CROWD = "limitless_purple_crowd";

    private LimitlessFeats() {
    }

    /** The red combo has landed: check whether three foes answered it. */
    public static void comboLanded(final ServerPlayer caster, final Collection<LivingEntity> hit) {
        // The test is at least three, so a hit on four foes also qualifies.
        if (threats(caster, hit) >= 3) QuestSystem.feat(caster, RED_COMBO);
    }

    /**
     * Add the foes among {@code struck} to the cast's running count and grant
     * the feat when the count first reaches three. Returns the new count.
     */
    public static int purpleStruck(final ServerPlayer caster, final int before, final Collection<LivingEntity> struck) {
        // For example, with before 2 and one foe struck, after is 3 and the feat is granted. A
        // later call with before 3 does not pass the before < 3 test, so it grants nothing.
        final int after = before + threats(caster, struck);
        if (before < 3 && after >= 3) QuestSystem.feat(caster, PURPLE_CROWD);
        return after;
    }

    /**
     * Every entry is checked, so a body that appears twice in the collection counts twice.
     */
    private static int threats(final ServerPlayer caster, final Collection<LivingEntity> hit) {
        int n = 0;
        for (final LivingEntity body : hit) if (Foes.countsAsKill(caster, body)) n++;
        return n;
    }
}
