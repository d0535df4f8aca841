/*
 * Keeps an Exo-Savant's suit parts through death. On drops, matching part items are moved from the
 * death drops into a copy of the player's ExoGear, which is written back. On respawn, each stored
 * part goes to its empty armor slot or into the inventory, and then the stored gear is cleared.
 */
package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.ItemGrant;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.ExoGear;

import java.util.Iterator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * An Exo-Savant's suit parts don't scatter on death: they are pulled from the drops into the
 * player's {@link ExoGear} (kept across death) and handed back on respawn, armor parts straight
 * into their empty armor slots.
 */
public final class ExoGearDrops {
    private ExoGearDrops() {}

    public static void register(IEventBus bus) {
        bus.addListener(ExoGearDrops::onDrops);
        bus.addListener(ExoGearDrops::onRespawn);
    }

    private static void onDrops(LivingDropsEvent event) {
        // Only players whose power id is exosavant are handled; other players' drops are left
        // alone.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !"exosavant".equals(PowerService.data(player).powerId())) return;
        ExoGear gear = ExoGear.get(player).copy();
        boolean kept = false;
        Iterator<ItemEntity> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack stack = it.next().getItem();
            for (ExoPiece piece : ExoPiece.values()) {
                int slot = piece.ordinal();
                // A drop fills only an empty slot of the first matching piece. A second copy of
                // the same part stays in the drops.
                if (stack.is(piece.item()) && gear.get(slot).isEmpty()) {
                    gear.with(slot, stack);
                    it.remove();
                    kept = true;
                    break;
                }
            }
        }
        // Writes only when a part was taken, so deaths without parts leave the stored gear alone.
        if (kept) ExoGear.write(player, gear);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ExoGear gear = ExoGear.get(player);
        if (gear.isEmpty()) return;
        for (ExoPiece piece : ExoPiece.values()) {
            ItemStack stack = gear.get(piece.ordinal()).copy();
            if (stack.isEmpty()) continue;
            // Curios parts have no armor slot, and an armor slot may already be filled; in both
            // cases the part is handed out with ItemGrant instead.
            if (piece.armorSlot() != null && player.getItemBySlot(piece.armorSlot()).isEmpty()) {
                player.setItemSlot(piece.armorSlot(), stack);
            } else {
                ItemGrant.to(player, stack);
            }
        }
        // Cleared after handing out, so a later respawn does not hand out the parts a second time.
        ExoGear.clear(player);
    }
}
