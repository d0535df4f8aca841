package com.fensaro.awakened.core.quest;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * An item quest reward, paid when the quest completes and claimed once in
 * {@link com.fensaro.awakened.core.data.QuestData}.
 */
public interface QuestReward {
    /** What the reward shows before anyone has earned it. */
    ItemStack preview();

    /** How the reward reads on a line. */
    Component label();

    /**
     * Deposit the reward. Returns {@code true} once it is paid.
     */
    boolean grant(ServerPlayer player);
}
