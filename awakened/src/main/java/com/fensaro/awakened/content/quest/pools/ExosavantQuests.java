/*
 * Registers the exosavant quest pool: ten trials followed by two goals. Each quest is one builder
 * chain that names the power, sets a single objective, xp and a reward, and ends in register().
 * Trials also set a mastery(...) value, which goals do not. No objective here is a feat. Only
 * exosavant_9 is gated, at mastery 13, where Artillery Barrage is learned.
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
 * Quest pool for EXOSAVANT.
 */
public final class ExosavantQuests {
    private ExosavantQuests() {}

    /**
     * The kit reports no feats. The signature, Artillery Barrage, is learned at mastery 13, which
     * gates exosavant_9 and is the level the last goal asks for.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("exosavant_1", QuestTier.I).power("exosavant").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("exosavant_2", QuestTier.I).power("exosavant").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("exosavant_3", QuestTier.I).power("exosavant").obtain("minecraft:redstone", 64)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // The first of two crafting trials; exosavant_8 raises the count from 10 to 30 at tier II.
        Quest.trial("exosavant_4", QuestTier.I).power("exosavant").trigger(QuestTrigger.CRAFT_ITEMS, 10)
                .mastery(55).xp(100).reward(QuestRewards.item(() -> Items.GUNPOWDER, 8)).register();
        Quest.trial("exosavant_5", QuestTier.II).power("exosavant").kill("minecraft:pillager", 15)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("exosavant_6", QuestTier.II).power("exosavant").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("exosavant_7", QuestTier.II).power("exosavant").place("structure/minecraft:trial_chambers")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("exosavant_8", QuestTier.II).power("exosavant").trigger(QuestTrigger.CRAFT_ITEMS, 30)
                .mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // The only gated quest in this pool: signature uses depend on Artillery Barrage, so
        // needsMastery(13) matches the level at which it is learned.
        Quest.trial("exosavant_9", QuestTier.III).power("exosavant").trigger(QuestTrigger.USE_SIGNATURE, 20)
                .needsMastery(13).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();
        // A single boss defeat is enough; this trial carries no mastery gate.
        Quest.trial("exosavant_10", QuestTier.III).power("exosavant").trigger(QuestTrigger.DEFEAT_BOSS, 1)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // --- GOAL ---
        Quest.goal("exosavant_11", QuestTier.II).power("exosavant").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Asks for mastery 13, the signature's level, and follows exosavant_11 through its id
        // string, so that literal must track any rename of the goal above.
        Quest.goal("exosavant_12", QuestTier.III).power("exosavant").trigger(QuestTrigger.REACH_MASTERY, 13)
                .xp(400).after("exosavant_11").reward(QuestRewards.catalyst()).register();
    }
}
