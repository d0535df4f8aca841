/*
 * Registers the gamma quest pool: ten trials followed by two goals. Each quest is one builder
 * chain that names the power, sets a single objective, xp and a reward, and ends in register().
 * Trials also set a mastery(...) value, which goals do not. Only the two signature trials, gamma_4
 * and gamma_8, are gated, at mastery 2, where Thunderclap is learned. No objective here is a feat.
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
 * Quest pool for GAMMA.
 */
public final class GammaQuests {
    private GammaQuests() {}

    /**
     * The kit is Thunderclap alone, learned at mastery 2, so the signature trials are gated there;
     * it reports no feats. after() names gamma_11 by its id string.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("gamma_1", QuestTier.I).power("gamma").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("gamma_2", QuestTier.I).power("gamma").trigger(QuestTrigger.DEFEAT_ENEMIES, 18)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("gamma_3", QuestTier.I).power("gamma").obtain("minecraft:cooked_porkchop", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_CARROT, 6)).register();
        // Signature uses depend on Thunderclap, so this trial waits for mastery 2 even though it
        // sits in tier I.
        Quest.trial("gamma_4", QuestTier.I).power("gamma").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .needsMastery(2).mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("gamma_5", QuestTier.II).power("gamma").trigger(QuestTrigger.CLUTCH_SURVIVE, 6)
                .mastery(100).xp(190).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("gamma_6", QuestTier.II).power("gamma").kill("minecraft:ravager", 3)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("gamma_7", QuestTier.II).power("gamma").place("biome/minecraft:badlands")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // The same trigger as gamma_4 with the count raised from 10 to 24, and the same mastery 2
        // gate.
        Quest.trial("gamma_8", QuestTier.II).power("gamma").trigger(QuestTrigger.USE_SIGNATURE, 24)
                .needsMastery(2).mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("gamma_9", QuestTier.III).power("gamma").trigger(QuestTrigger.DEFEAT_BOSS, 1)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Landing hits needs no signature, so this 150-hit tier III trial has no gate; gamma_1
        // asks for the same trigger at 25.
        Quest.trial("gamma_10", QuestTier.III).power("gamma").trigger(QuestTrigger.LAND_HITS, 150)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("gamma_11", QuestTier.II).power("gamma").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Asks for mastery 10 after gamma_11's mastery 5. The link is the string "gamma_11", so
        // renaming that goal means editing this literal as well.
        Quest.goal("gamma_12", QuestTier.III).power("gamma").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).after("gamma_11").reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
