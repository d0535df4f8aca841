/*
 * Runs only on the server. It puts the item on cooldown, looks for the nearest structure in the
 * DESTINATION tag within SEARCH_RADIUS chunks, and either tells the player nothing was found and
 * keeps the item, or records a use and swaps one item for a map built by map(). use wraps whatever
 * reveal returns, with the held stack standing in for null.
 */
package com.fensaro.awakened.content.item;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Fx;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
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

/** Arbiter's Summons. Right-click and it finds the nearest structure tagged {@link #DESTINATION} and trades itself
 * for a map pinned to that position, with a red X marker and the biome-colored view. */
public final class ArbiterSummonsItem extends Item {

  /** The structure tag the map points at. */
  private static final TagKey<Structure> DESTINATION = TagKey.create(Registries.STRUCTURE,
      AwId.of("on_arbiter_maps"));

  /** Search radius. In chunks not blocks! */
  private static final int SEARCH_RADIUS = 10;

  /** Whether the structure search skips already generated chunks. */
  private static final boolean SKIP_EXISTING_CHUNKS = false;

  /** {@value}, the map's zoom level. */
  private static final byte MAP_ZOOM = 1;

  /** Cooldown after each use, in ticks. */
  private static final int COOLDOWN_TICKS = 100;

  public ArbiterSummonsItem(Item.Properties properties) {
    super(properties);
  }

  @Override
  public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
    ItemStack result = reveal(level, player, hand);
    // sidedSuccess takes isClientSide, so the client gets the same success result while the server
    // does the work.
    return InteractionResultHolder.sidedSuccess(result == null ? player.getItemInHand(hand) : result,
        level.isClientSide());
  }

  /** Finds the destination and returns the stack to hold afterwards, or `null` to keep the held stack unchanged. */
  private static ItemStack reveal(Level level, Player player, InteractionHand hand) {
    // Both the server player and the server level are needed, for the cooldown and for the
    // structure search.
    if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server))
      return null; // client side: the server owns the chart AND the cooldown.

    ItemStack held = sp.getItemInHand(hand);
    // The cooldown applies whether or not the search finds anything.
    sp.getCooldowns().addCooldown(held.getItem(), COOLDOWN_TICKS);

    // The radius is in chunks, and since SKIP_EXISTING_CHUNKS is false, already generated chunks
    // are searched too. A null result means nothing was found.
    BlockPos target = server.findNearestMapStructure(DESTINATION, sp.blockPosition(), SEARCH_RADIUS, SKIP_EXISTING_CHUNKS);
    if (target == null) {
      // Nothing in range: tell the player and keep the item.
      sp.displayClientMessage(Component.translatable("awakened.arbiter_summons.none")
          .withStyle(ChatFormatting.GRAY), true);
      Fx.sound(server, sp.position(), SoundEvents.BEACON_DEACTIVATE,
          net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.7f);
      // null keeps the held stack unchanged, so the item is not used up on a miss.
      return null;
    }

    sp.awardStat(Stats.ITEM_USED.get(held.getItem()));
    Fx.sound(server, sp.position(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);

    // createFilledResult handles a stacked held item — it takes one off the stack and gives the map in its place.
    return ItemUtils.createFilledResult(held, sp, map(server, target), false);
  }

  /** Build the chart: a biome-colored map centered on the target, a red X on the exact block,
   * and an item name and lore. */
  private static ItemStack map(ServerLevel level, BlockPos target) {
    // The map is centered on the target's x and z at zoom level MAP_ZOOM.
    ItemStack map = MapItem.create(level, target.getX(), target.getZ(), MAP_ZOOM, true, true);
    // Fills in the biome colors up front, so the map shows terrain before anyone explores it.
    MapItem.renderBiomePreviewMap(level, map);
    // The marker is placed on the exact target block, not on the map center.
    MapItemSavedData.addTargetDecoration(map, target, "+", MapDecorationTypes.RED_X);
    map.set(DataComponents.ITEM_NAME,
        Component.translatable("item.awakened.arbiter_summons").withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.DARK_PURPLE).withItalic(false)));
    map.set(DataComponents.LORE, new ItemLore(List.of(
        lore("item.awakened.arbiter_summons.map_lore_1"),
        lore("item.awakened.arbiter_summons.map_lore_2"))));
    return map;
  }

  private static Component lore(String key) {
    // Lore lines are gray italic, while the item name above turns italics off.
    return Component.translatable(key).withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.GRAY).withItalic(true));
  }
}
