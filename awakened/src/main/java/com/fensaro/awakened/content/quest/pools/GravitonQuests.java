package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Quest pool for GRAVITON.
 */
public final class GravitonQuests {
    private GravitonQuests() {}

    /**
     * Feat gates follow the unlock level of the ability that reports each feat: graviton_crush
     * (Heavy Hand, 0), graviton_chain (Gravity Well, 3), graviton_drop (Weightless, 5) and
     * graviton_collapse (Event Horizon, 10).
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("graviton_1", QuestTier.I).power("graviton").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("graviton_2", QuestTier.I).power("graviton").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("graviton_3", QuestTier.I).power("graviton").feat("graviton_crush", 5)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("graviton_4", QuestTier.I).power("graviton").obtain("minecraft:obsidian", 16)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.ENDER_PEARL, 4)).register();
        // needsMastery(3) copies Gravity Well's unlock level. If that level moves, change this
        // gate and the other feat gates in this method together.
        Quest.trial("graviton_5", QuestTier.II).power("graviton").feat("graviton_chain", 4)
                .needsMastery(3).mastery(115).xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("graviton_6", QuestTier.II).power("graviton").feat("graviton_drop", 6)
                .needsMastery(5).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // QuestRewards.item takes a no-argument function, so vanilla Items fields are wrapped in
        // lambdas while AwakenedItems.ADAMANTIUM_INGOT is passed as it is.
        Quest.trial("graviton_7", QuestTier.II).power("graviton").kill("minecraft:ghast", 3)
                .mastery(110).xp(240).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("graviton_8", QuestTier.II).power("graviton").place("biome/minecraft:jagged_peaks")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // Gate 10 is the same level goal graviton_11 asks for with REACH_MASTERY, so this trial
        // and both goals depend on one mastery value.
        Quest.trial("graviton_9", QuestTier.III).power("graviton").feat("graviton_collapse", 3)
                .needsMastery(10).mastery(175).xp(410).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Reuses graviton_3's feat with a count of 30 instead of 5, and stays ungated like
        // graviton_3.
        Quest.trial("graviton_10", QuestTier.III).power("graviton").feat("graviton_crush", 30)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("graviton_11", QuestTier.III).power("graviton").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for a single graviton_collapse. after() takes graviton_11's plain id string, so
        // renaming that goal means editing this string as well.
        Quest.goal("graviton_12", QuestTier.III).power("graviton").feat("graviton_collapse", 1)
                .xp(400).after("graviton_11").reward(QuestRewards.catalyst()).register();
    }
}
