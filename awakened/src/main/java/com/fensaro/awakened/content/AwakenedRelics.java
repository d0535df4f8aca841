/*
 * Fills the relic registry with eleven relics, each an id, a rarity, an RGB colour and a list of
 * stat effects. Ten go through relic, which passes null and false for the two middle Relic
 * arguments. The last is registered directly and passes true there instead. Effects made with the
 * RelicEffect constructor name a Condition; those made with RelicEffect.of pass none.
 */
package com.fensaro.awakened.content;

import static com.fensaro.awakened.core.skill.Stat.ABILITY_POWER;
import static com.fensaro.awakened.core.skill.Stat.MAX_HEALTH;
import static com.fensaro.awakened.core.skill.Stat.MAX_STAMINA;
import static com.fensaro.awakened.core.skill.Stat.STAMINA_REGEN;

import com.fensaro.awakened.core.relic.Condition;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicEffect;
import com.fensaro.awakened.core.relic.RelicRegistry;

import java.util.List;

import net.minecraft.world.item.Rarity;

/**
 * The relic set. Must run before {@link AwakenedItems#register}, which makes one item per relic.
 * Max-health effects stay unconditional: that bonus is only re-applied when the belt changes.
 */
public final class AwakenedRelics {

    private AwakenedRelics() {
    }

    /**
     * Every MAX_HEALTH effect below, including the negative ones, is built with RelicEffect.of and
     * no Condition, as the class note requires.
     */
    public static void registerAll() {
        relic("iron_charm", Rarity.COMMON, 0xB8BEC6, RelicEffect.of(MAX_HEALTH, 2f));
        relic("swift_cells", Rarity.COMMON, 0x7FE0F0, RelicEffect.of(MAX_STAMINA, 10f));
        relic("warding_plate", Rarity.UNCOMMON, 0x9AA7B8, RelicEffect.of(MAX_HEALTH, 4f));
        // Conditional bonuses use the constructor. This one gives 0.12 ability power, but only
        // under WHILE_SPRINTING.
        relic("kinetic_band", Rarity.UNCOMMON, 0x5AB4FF,
                new RelicEffect(ABILITY_POWER, 0.12f, Condition.WHILE_SPRINTING));
        relic("focus_lens", Rarity.UNCOMMON, 0xFFB040, RelicEffect.of(ABILITY_POWER, 0.06f));
        relic("stamina_matrix", Rarity.RARE, 0x40E0A0,
                RelicEffect.of(MAX_STAMINA, 25f), RelicEffect.of(STAMINA_REGEN, 1f));
        relic("flux_conduit", Rarity.RARE, 0xC070FF,
                RelicEffect.of(STAMINA_REGEN, 2f), new RelicEffect(ABILITY_POWER, 0.1f, Condition.WHILE_HEALTHY));
        relic("tide_pearl", Rarity.RARE, 0x3A8FD8,
                new RelicEffect(ABILITY_POWER, 0.2f, Condition.WHILE_IN_WATER), RelicEffect.of(STAMINA_REGEN, 1f));
        // Effects may be negative. This relic trades 4 max health for a 0.35 ability-power bonus
        // that applies only WHEN_WOUNDED.
        relic("berserker_heart", Rarity.EPIC, 0xD02030,
                new RelicEffect(ABILITY_POWER, 0.35f, Condition.WHEN_WOUNDED), RelicEffect.of(MAX_HEALTH, -4f));
        relic("titan_core", Rarity.EPIC, 0xE8D070,
                RelicEffect.of(MAX_HEALTH, 8f), RelicEffect.of(MAX_STAMINA, 20f), RelicEffect.of(STAMINA_REGEN, -1f));
        // The Arbiter's signature drop.
        RelicRegistry.register(new Relic("scales_of_judgment", Rarity.EPIC, 0xF0C850, null, true, List.of(
                RelicEffect.of(ABILITY_POWER, 0.15f), RelicEffect.of(MAX_HEALTH, 6f),
                new RelicEffect(STAMINA_REGEN, 2f, Condition.WHEN_WOUNDED))));
    }

    /**
     * Wraps the varargs in List.of, which makes the list unmodifiable and rejects a null effect.
     * The null and false fill the Relic fields that the signature drop above sets differently.
     */
    private static void relic(String id, Rarity rarity, int color, RelicEffect... effects) {
        RelicRegistry.register(new Relic(id, rarity, color, null, false, List.of(effects)));
    }
}
