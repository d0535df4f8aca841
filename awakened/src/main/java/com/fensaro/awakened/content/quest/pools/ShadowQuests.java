/*
 * Declares the shadow power's quest pool: ten trials, shadow_1 to shadow_10, and two goals. Each
 * is one fluent Quest chain that binds the "shadow" power, sets one objective, adds xp and a
 * reward, and ends in register(). Trials carry mastery(), and goals carry none. Both goals are
 * REACH_MASTERY milestones, at 5 and then 10. The first sits at tier II and gives the
 * COMMON-to-RARE band, while the second gives the RARE-to-EPIC band.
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
 * Quest pool for SHADOW.
 */
public final class ShadowQuests {
    private ShadowQuests() {}

    /**
     * shadow_choke_kill comes from Shadow Squeeze (mastery 3) and shadow_ambush from Shadow Meld
     * (mastery 5). after() names shadow_11 by its id string.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("shadow_1", QuestTier.I).power("shadow").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("shadow_2", QuestTier.I).power("shadow").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("shadow_3", QuestTier.I).power("shadow").trigger(QuestTrigger.SURVIVE_NIGHTS, 2)
                .mastery(55).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("shadow_4", QuestTier.I).power("shadow").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // Gate 3 is Shadow Squeeze's level, for 5 shadow_choke_kill feats.
        Quest.trial("shadow_5", QuestTier.II).power("shadow").feat("shadow_choke_kill", 5)
                .needsMastery(3).mastery(115).xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Gate 5 is Shadow Meld's level. It is also the target of goal shadow_11, and shadow_10
        // reuses it.
        Quest.trial("shadow_6", QuestTier.II).power("shadow").feat("shadow_ambush", 6)
                .needsMastery(5).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("shadow_7", QuestTier.II).power("shadow").place("biome/minecraft:dark_forest")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // 10 enderman kills. The reward is adamantium, passed directly to QuestRewards.item
        // instead of through a lambda.
        Quest.trial("shadow_8", QuestTier.II).power("shadow").kill("minecraft:enderman", 10)
                .mastery(115).xp(250).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // A tier III place trial with mastery(150), lower than shadow_10's 180. It has the biome/
        // prefix and no gate.
        Quest.trial("shadow_9", QuestTier.III).power("shadow").place("biome/minecraft:deep_dark")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // shadow_ambush again, with 20 against shadow_6's 6, under the same gate of 5.
        Quest.trial("shadow_10", QuestTier.III).power("shadow").feat("shadow_ambush", 20)
                .needsMastery(5).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("shadow_11", QuestTier.II).power("shadow").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Milestone 10 follows shadow_11's milestone 5 through after().
        Quest.goal("shadow_12", QuestTier.III).power("shadow").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).after("shadow_11").reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
