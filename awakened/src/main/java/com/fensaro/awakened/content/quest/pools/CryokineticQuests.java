/*
 * Registers the cryokinetic quest pool: ten trials followed by two goals. Each quest is one
 * builder chain that names the power, sets a single objective, xp and a reward, and ends in
 * register(). Trials also set a mastery(...) value, which goals do not. needsMastery holds back
 * the quests whose objective depends on the signature learned at mastery 5.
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
 * Quest pool for CRYOKINETIC.
 */
public final class CryokineticQuests {
    private CryokineticQuests() {}

    /**
     * cryo_shatter comes from Frozen Solid, the signature, learned at mastery 5; every quest that
     * needs it is gated there. after() names cryokinetic_11 by its id string.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("cryokinetic_1", QuestTier.I).power("cryokinetic").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.SNOWBALL, 16)).register();
        Quest.trial("cryokinetic_2", QuestTier.I).power("cryokinetic").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("cryokinetic_3", QuestTier.I).power("cryokinetic").obtain("minecraft:packed_ice", 16)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.BLUE_ICE, 4)).register();
        Quest.trial("cryokinetic_4", QuestTier.I).power("cryokinetic").kill("minecraft:stray", 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // Signature uses only exist once the signature is learned, so this trial is gated at
        // mastery 5 in the same way as the shatter feats.
        Quest.trial("cryokinetic_5", QuestTier.II).power("cryokinetic").trigger(QuestTrigger.USE_SIGNATURE, 20)
                .needsMastery(5).mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // The feat is matched by its id string, so cryo_shatter has to be spelled exactly as the
        // feat Frozen Solid reports.
        Quest.trial("cryokinetic_6", QuestTier.II).power("cryokinetic").feat("cryo_shatter", 5)
                .needsMastery(5).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("cryokinetic_7", QuestTier.II).power("cryokinetic").place("biome/minecraft:ice_spikes")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("cryokinetic_8", QuestTier.II).power("cryokinetic").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("cryokinetic_9", QuestTier.III).power("cryokinetic").kill("minecraft:blaze", 12)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // The same feat as cryokinetic_6, but at four times the count (20 against 5), moved up to
        // tier III and paid with a catalyst.
        Quest.trial("cryokinetic_10", QuestTier.III).power("cryokinetic").feat("cryo_shatter", 20)
                .needsMastery(5).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("cryokinetic_11", QuestTier.II).power("cryokinetic").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Asks for 10 shatters, between the two trial counts. after() points at the mastery 5 goal
        // just above by a plain string, so renaming cryokinetic_11 means editing this literal as
        // well.
        Quest.goal("cryokinetic_12", QuestTier.III).power("cryokinetic").feat("cryo_shatter", 10)
                .xp(400).after("cryokinetic_11").reward(QuestRewards.catalyst()).register();
    }
}
