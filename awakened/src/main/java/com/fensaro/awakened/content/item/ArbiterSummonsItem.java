/*
 * Handles a right-click that reveals a structure on a map, doing work only on the server. reveal
 * puts the held stack on cooldown, searches for the nearest structure in the tag, and either
 * reports failure with an action-bar message and sound or builds a map through map and lore. It
 * returns null on failure and on the client, which use reads as "keep the hand as is"; otherwise
 * use swaps the returned stack into the hand.
 */
package com.fensaro.awakened.content.item;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Arbiter's Summons: finds the nearest structure in the {@code on_arbiter_maps} tag and hands you
 * a filled map marking it, named in dark purple with two lore lines.
 */
public final class ArbiterSummonsItem extends Item {

    private static final TagKey<Structure> DESTINATION = TagKey.create(Registries.STRUCTURE,
            AwId.of("on_arbiter_maps"));

    private static final int SEARCH_RADIUS = 10; // chunks
    /**
     * With false, the search may return structures that are already known, so repeated uses near
     * the same spot can point to the same place.
     */
    private static final boolean SKIP_EXISTING_CHUNKS = false;
    private static final byte MAP_ZOOM = 1;
    /**
     * 20 * 5 = 100 ticks, five seconds at 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 20 * 5;

    public ArbiterSummonsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack result = reveal(level, player, hand);
        return result == null
                ? InteractionResult.SUCCESS
                : InteractionResult.SUCCESS.heldItemTransformedTo(result);
    }

    /**
     * Returns the map result to swap in, or null if nothing was found (the caller should
     * just return SUCCESS without transforming anything). Server-side only; on the client
     * this always returns null.
     */
    private static ItemStack reveal(Level level, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
            return null;
        }

        ItemStack held = sp.getItemInHand(hand);
        // The cooldown is set before the search, so a failed search still costs the full cooldown.
        sp.getCooldowns().addCooldown(held, COOLDOWN_TICKS);

        BlockPos target = server.findNearestMapStructure(DESTINATION, sp.blockPosition(),
                SEARCH_RADIUS, SKIP_EXISTING_CHUNKS);
        // A null target means no tagged structure was found within the search radius.
        if (target == null) {
            // The true flag shows the message on the action bar instead of in chat.
            sp.displayClientMessage(
                    Component.translatable("awakened.arbiter_summons.none")
                            .withStyle(ChatFormatting.GRAY),
                    true);
            Fx.sound(server, sp.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7f, 0.7f);
            return null;
        }

        // The usage stat is only awarded when a structure was found.
        sp.awardStat(Stats.ITEM_USED.get(held.getItem()));
        Fx.sound(server, sp.position(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        // The summons stack shrinks by one; if that empties it, the map is returned to replace it,
        // otherwise the map goes into the inventory and the shrunken stack stays in hand.
        return ItemUtils.createFilledResult(held, sp, map(server, target), false);
    }

    private static ItemStack map(ServerLevel level, BlockPos target) {
        // The map is centred on the target's X and Z at zoom 1, with position tracking turned on.
        ItemStack map = MapItem.create(level, target.getX(), target.getZ(), MAP_ZOOM, true, true);
        // Fills the biome preview so the map shows terrain before anyone explores it.
        MapItem.renderBiomePreviewMap(level, map);
        MapItemSavedData.addTargetDecoration(map, target, "+", MapDecorationTypes.RED_X);

        // Custom item names render italic by default, so italics are turned off here.
        map.set(DataComponents.ITEM_NAME,
                Component.translatable("item.awakened.arbiter_summons")
                        .withStyle(s -> s.withColor(ChatFormatting.DARK_PURPLE).withItalic(false)));
        map.set(DataComponents.LORE, new ItemLore(List.of(
                lore("item.awakened.arbiter_summons.map_lore_1"),
                lore("item.awakened.arbiter_summons.map_lore_2"))));
        return map;
    }

    private static Component lore(String key) {
        return Component.translatable(key)
                .withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(true));
    }
}
