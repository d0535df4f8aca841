/*
 * Registers the geokinetic quest pool: ten trials followed by two goals. Each quest is one builder
 * chain that names the power, sets a single objective, xp and a reward, and ends in register().
 * Trials also set a mastery(...) value, which goals do not. The two geo_crush trials are held back
 * by needsMastery(7), the level at which Great Maul is learned.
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
 * Quest pool for GEOKINETIC.
 */
public final class EarthQuests {
    private EarthQuests() {}

    /**
     * geo_crush comes from Great Maul, learned at mastery 7: its trials are gated there and its
     * goal waits on geokinetic_11, the mastery 7 goal.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("geokinetic_1", QuestTier.I).power("geokinetic").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("geokinetic_2", QuestTier.I).power("geokinetic").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // The first of two block-mining trials; geokinetic_6 asks for the same trigger at 1500
        // blocks, almost four times this 400.
        Quest.trial("geokinetic_3", QuestTier.I).power("geokinetic").trigger(QuestTrigger.MINE_BLOCKS, 400)
                .mastery(55).xp(100).reward(QuestRewards.item(() -> Items.COAL, 16)).register();
        Quest.trial("geokinetic_4", QuestTier.I).power("geokinetic").obtain("minecraft:cobbled_deepslate", 64)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        // Gated at mastery 7 because geo_crush is only reported once Great Maul is known; the feat
        // id has to match that report exactly.
        Quest.trial("geokinetic_5", QuestTier.II).power("geokinetic").feat("geo_crush", 5)
                .needsMastery(7).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("geokinetic_6", QuestTier.II).power("geokinetic").trigger(QuestTrigger.MINE_BLOCKS, 1500)
                .mastery(110).xp(240).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("geokinetic_7", QuestTier.II).power("geokinetic").place("biome/minecraft:dripstone_caves")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("geokinetic_8", QuestTier.II).power("geokinetic").kill("minecraft:silverfish", 20)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("geokinetic_9", QuestTier.III).power("geokinetic").place("biome/minecraft:deep_dark")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // The same feat as geokinetic_5 at four times the count (20 against 5), at tier III with a
        // catalyst reward.
        Quest.trial("geokinetic_10", QuestTier.III).power("geokinetic").feat("geo_crush", 20)
                .needsMastery(7).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("geokinetic_11", QuestTier.III).power("geokinetic").trigger(QuestTrigger.REACH_MASTERY, 7)
                .xp(350).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // after() names geokinetic_11 as a string, so this crush goal follows the mastery 7 goal;
        // renaming that id means editing this literal too.
        Quest.goal("geokinetic_12", QuestTier.III).power("geokinetic").feat("geo_crush", 10)
                .xp(400).after("geokinetic_11").reward(QuestRewards.catalyst()).register();
    }
}
