package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Quest pool for SUN.
 */
public final class SunQuests {
    /**
     * Holds only the static register(), so it is never instantiated.
     */
    private SunQuests() {}

    /**
     * sun_zenith is credited at most once a day, so its counts are days at full power. after()
     * names sun_11 by its id string.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("sun_1", QuestTier.I).power("sun").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("sun_2", QuestTier.I).power("sun").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("sun_3", QuestTier.I).power("sun").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        Quest.trial("sun_4", QuestTier.I).power("sun").obtain("minecraft:sunflower", 8)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        // Tier II trials pay relic bands ranged COMMON to RARE with the flag false, while the tier
        // III bands in sun_9 and sun_12 range RARE to EPIC with it true.
        Quest.trial("sun_5", QuestTier.II).power("sun").feat("sun_zenith", 3)
                .mastery(115).xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // place() takes one target and no count; the biome id carries a "biome/" prefix.
        Quest.trial("sun_6", QuestTier.II).power("sun").place("biome/minecraft:desert")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("sun_7", QuestTier.II).power("sun").kill("minecraft:husk", 20)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("sun_8", QuestTier.II).power("sun").trigger(QuestTrigger.USE_SIGNATURE, 24)
                .mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("sun_9", QuestTier.III).power("sun").obtain("awakened:sun_axe", 1)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for the same feat as sun_5 at ten instead of three, and pays a catalyst rather than
        // a band.
        Quest.trial("sun_10", QuestTier.III).power("sun").feat("sun_zenith", 10)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("sun_11", QuestTier.II).power("sun").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Doubles sun_11's mastery target to 10, and after("sun_11") gates it behind that goal;
        // unlike the trials, neither goal sets a mastery value.
        Quest.goal("sun_12", QuestTier.III).power("sun").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).after("sun_11").reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
