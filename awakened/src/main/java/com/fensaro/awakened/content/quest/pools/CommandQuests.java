/*
 * Registers the command power's quest board. Every chained builder passes the shared POWER key,
 * sets one requirement, mastery and xp amounts and a QuestRewards reward, then calls register().
 * Held-kill, counter, crowd and bind feats come alongside trigger, kill and place requirements.
 * The second goal follows the first through after(), which names the id "command_5".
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
 * The Command board: starter trials, held-kill and counter reps, raider and caster hunts, crowd
 * work, then goals.
 */
public final class CommandQuests {
    /**
     * This power key goes to power() on every quest of the board, so changing it here moves all of
     * them together.
     */
    private static final String POWER = "command";

    /**
     * Private constructor: only the static register() method is meant to be used.
     */
    private CommandQuests() {}

    /**
     * The reward pattern matches the other boards: fixed items at tier I, COMMON to RARE unbiased
     * relic rolls at tier II, and RARE to EPIC rolls favoring the top at tier III.
     */
    public static void register() {
        // --- Starter trials ---
        Quest.trial("command_1", QuestTier.I).power(POWER)
                .trigger(QuestTrigger.TRAVEL_DISTANCE, 4_000).mastery(55).xp(110)
                .reward(QuestRewards.item(() -> Items.EMERALD, 3)).register();
        Quest.trial("command_2", QuestTier.I).power(POWER)
                .trigger(QuestTrigger.DEFEAT_ENEMIES, 15).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("command_3", QuestTier.I).power(POWER)
                .trigger(QuestTrigger.MINE_BLOCKS, 256).mastery(55).xp(110)
                .reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // The command_held_kill feat appears at three counts, 5, 20 and 60, and each one is gated
        // by needsMastery(2).
        Quest.trial("command_4", QuestTier.I).power(POWER)
                .feat("command_held_kill", 5).needsMastery(2).mastery(65).xp(130)
                .reward(QuestRewards.item(() -> Items.GOLDEN_CARROT, 6)).register();
        // --- Reps (tier II) ---
        Quest.trial("command_6", QuestTier.II).power(POWER)
                .trigger(QuestTrigger.LAND_HITS, 60).needsMastery(2).mastery(105).xp(220)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("command_7", QuestTier.II).power(POWER)
                .feat("command_held_kill", 20).needsMastery(2).mastery(115).xp(250)
                .reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // The counter feat needs mastery 5, a higher gate than the held-kill trials.
        Quest.trial("command_8", QuestTier.II).power(POWER)
                .feat("command_counter", 10).needsMastery(5).mastery(115).xp(250)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // --- Hunts and places ---
        Quest.trial("command_9", QuestTier.II).power(POWER)
                .kill("minecraft:witch", 8).mastery(110).xp(240)
                .reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // The structure/ prefix makes the place requirement name a structure id. The biome/ prefix
        // on the other boards names a biome instead.
        Quest.trial("command_10", QuestTier.II).power(POWER)
                .place("structure/minecraft:pillager_outpost").mastery(100).xp(220)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // --- Tier III: crowd work and the caster hunt ---
        Quest.trial("command_11", QuestTier.III).power(POWER)
                .feat("command_crowd", 8).needsMastery(8).mastery(175).xp(420)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("command_12", QuestTier.III).power(POWER)
                .kill("minecraft:evoker", 5).mastery(170).xp(400)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("command_13", QuestTier.III).power(POWER)
                .place("structure/minecraft:mansion").mastery(150).xp(360)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // The 60 held kills here are the largest count of this feat on the board. This trial pays
        // a single catalyst, labeled by the item name alone.
        Quest.trial("command_14", QuestTier.III).power(POWER)
                .feat("command_held_kill", 60).needsMastery(2).mastery(180).xp(420)
                .reward(QuestRewards.catalyst()).register();
        // Goals: mastery 9, then a first bind.
        Quest.goal("command_5", QuestTier.III).power(POWER)
                .trigger(QuestTrigger.REACH_MASTERY, 9).xp(350)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // after("command_5") must match the first goal's id string. The ids 5 and 15 are
        // independent of board position.
        Quest.goal("command_15", QuestTier.III).power(POWER)
                .feat("command_bind", 1).xp(300).after("command_5")
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
