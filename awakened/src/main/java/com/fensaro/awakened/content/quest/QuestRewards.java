package com.fensaro.awakened.content.quest;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.relic.RelicItem;
import com.fensaro.awakened.core.ItemGrant;
import com.fensaro.awakened.core.quest.QuestReward;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicDrops;
import com.fensaro.awakened.core.relic.RelicRegistry;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;

/** Common {@link QuestReward} shapes, each with a preview stack and a label. */
public final class QuestRewards {

    /**
     * Static factory holder only; every reward shape is built through the methods below.
     */
    private QuestRewards() {}

    /** A plain {@code count}-sized item reward. */
    public static QuestReward item(Supplier<? extends ItemLike> item, int count) {
        // The lambda builds a new stack on each call, so preview, label and grant never share one
        // mutable stack.
        return stack(() -> new ItemStack(item.get(), count));
    }

    /**
     * preview, label and grant each call the supplier again, so a supplier that returns one shared
     * stack hands that same object to all three.
     */
    public static QuestReward stack(Supplier<ItemStack> stack) {
        return new QuestReward() {
            @Override public ItemStack preview() { return stack.get(); }

            @Override public Component label() {
                ItemStack s = stack.get();
                // A count of 1 shows the bare name. Larger counts use the counted label, e.g. 16
                // feathers pass 16 and the feather name.
                return s.getCount() > 1
                        ? Component.translatable("awakened.quest.reward_item_n", s.getCount(), s.getHoverName())
                        : s.getHoverName();
            }

            @Override public boolean grant(ServerPlayer player) {
                ItemStack s = stack.get();
                // An empty stack grants nothing and reports false.
                if (s.isEmpty()) return false;
                ItemGrant.to(player, s);
                return true;
            }
        };
    }

    /** A specific relic by registry id. */
    public static QuestReward relic(String relicId) {
        return new QuestReward() {
            @Override public ItemStack preview() { return RelicItem.of(relicId); }

            @Override public Component label() {
                Relic relic = RelicRegistry.get(relicId);
                // An id with no registry entry falls back to the generic relic label.
                return relic != null ? relic.displayName() : Component.translatable("awakened.quest.reward_relic");
            }

            @Override public boolean grant(ServerPlayer player) {
                RelicItem.give(player, relicId);
                return true;
            }
        };
    }

    /**
     * A relic rolled per player from the drop pool within the given rarity band, so each winner
     * can receive a different relic off the same quest.
     *
     * @param favorHigh bias the draw toward the top of the band
     */
    public static QuestReward relicBand(Rarity floor, Rarity ceil, boolean favorHigh) {
        return new QuestReward() {
            // The relic is only chosen at grant time, so the preview and label stay generic.
            @Override public ItemStack preview() { return new ItemStack(AwakenedItems.RELIC.get()); }

            @Override public Component label() { return Component.translatable("awakened.quest.reward_relic"); }

            @Override public boolean grant(ServerPlayer player) {
                // Rolled on each grant with that player's random, so winners may get different
                // relics. A null id grants nothing and reports false.
                String id = RelicDrops.roll(player.getRandom(), floor, ceil, favorHigh);
                if (id == null) return false;
                RelicItem.give(player, id);
                return true;
            }
        };
    }

    /** A single catalyst item. */
    public static QuestReward catalyst() {
        return item(AwakenedItems.CATALYST, 1);
    }
}
