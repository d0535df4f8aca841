/*
 * Builds the hydrokinetic power's quest pool. register() runs one fluent chain per quest: id and
 * tier, the "hydrokinetic" power, a single objective (trigger count, kill count, place, obtained
 * item or feat count), then mastery, XP and reward, and it ends each chain with register(). The
 * class holds no state, so the only ordering need is that register() runs before anything looks
 * these quests up.
 */
package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Hydrokinetic quest pool — the trials and goals offered to the hydrokinetic power.
 */
public final class HydrokineticQuests {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private HydrokineticQuests() {}

    public static void register() {
        // ============================================================ TIER 1
        Quest.trial("hydrokinetic_1", QuestTier.I)
                .power("hydrokinetic").trigger(QuestTrigger.LAND_HITS, 25).mastery(55)
                .xp(90).reward(QuestRewards.item(() -> Items.WATER_BUCKET, 2)).register();

        Quest.trial("hydrokinetic_2", QuestTier.I)
                .power("hydrokinetic").trigger(QuestTrigger.DEFEAT_ENEMIES, 18).mastery(60)
                .xp(120).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();

        // Place objectives take a prefixed key: "biome/" before a biome id, or "structure/" before
        // a structure id, as with the monument in tier III.
        Quest.trial("hydrokinetic_3", QuestTier.I)
                .power("hydrokinetic").place("biome/minecraft:river").mastery(50)
                .xp(100).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 8)).register();

        // Obtain counts an item by its registry id, here this mod's own canteen, with one needed.
        Quest.trial("hydrokinetic_6", QuestTier.I)
                .power("hydrokinetic").obtain("awakened:water_canteen", 1).mastery(50)
                .xp(100).reward(QuestRewards.item(() -> Items.PRISMARINE_SHARD, 4)).register();

        // ============================================================ TIER 2
        Quest.trial("hydrokinetic_4", QuestTier.II)
                .power("hydrokinetic").trigger(QuestTrigger.LAND_HITS, 60).mastery(105)
                .xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // AwakenedItems.ADAMANTIUM_INGOT is passed without a lambda, unlike the vanilla items, so
        // it must already be of the type that QuestRewards.item's first parameter takes.
        Quest.trial("hydrokinetic_7", QuestTier.II)
                .power("hydrokinetic").trigger(QuestTrigger.USE_SIGNATURE, 24).mastery(100)
                .xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();

        // Tier II relic bands span COMMON to RARE with the flag false. Tier III bands span RARE to
        // EPIC with the flag true.
        Quest.trial("hydrokinetic_8", QuestTier.II)
                .power("hydrokinetic").kill("minecraft:skeleton", 25).mastery(110)
                .xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        Quest.trial("hydrokinetic_9", QuestTier.II)
                .power("hydrokinetic").place("biome/minecraft:warm_ocean").mastery(100)
                .xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();

        // hydro feats
        Quest.trial("hydrokinetic_10", QuestTier.II)
                .power("hydrokinetic").feat("hydro_skewer", 4).mastery(120)
                .xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // needs mastery level 7
        Quest.trial("hydrokinetic_11", QuestTier.II)
                .power("hydrokinetic").feat("hydro_drown_hold", 5).needsMastery(7).mastery(120)
                .xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // ============================================================ TIER 3 (high mastery)
        Quest.trial("hydrokinetic_12", QuestTier.III)
                .power("hydrokinetic").place("structure/minecraft:monument").mastery(150)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        Quest.trial("hydrokinetic_13", QuestTier.III)
                .power("hydrokinetic").kill("minecraft:guardian", 15).mastery(170)
                .xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // The top trial reuses the hydro_skewer feat from hydrokinetic_10 with a count of 15
        // instead of 4, and pays a catalyst rather than a relic band.
        Quest.trial("hydrokinetic_14", QuestTier.III)
                .power("hydrokinetic").feat("hydro_skewer", 15).mastery(180)
                .xp(420).reward(QuestRewards.catalyst()).register();

        // ============================================================ Goals
        Quest.goal("hydrokinetic_5", QuestTier.III)
                .power("hydrokinetic").trigger(QuestTrigger.REACH_MASTERY, 9).xp(350)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // unlocked after hydrokinetic_5
        Quest.goal("hydrokinetic_15", QuestTier.III)
                .power("hydrokinetic").feat("hydro_wave_rout", 3).xp(400).after("hydrokinetic_5")
                .reward(QuestRewards.catalyst()).register();

    }
}
